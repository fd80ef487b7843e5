// Stand-in for the YouTube Data API v3 upload host (resumable POST/PUT /upload/youtube/v3/videos) and the mobile
// site's channel creation page (/create_channel): keeps each account's channel and the uploaded videos with their
// snippet and status. JSON through org.json (the Android runtime the tests run in).
package standin.services;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.*;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The bearer token names its account ("standin:<account>", as the Google sign-in stand-in issues it). An account
 * without a channel gets 401 (reason youtubeSignupRequired), as YouTube answers; a POST of the channel page's form
 * (field "account") creates the channel and redirects to /channel/<id>. An upload starts with the video resource as
 * JSON and answers the session URL in Location; each PUT carries "Content-Range: bytes a-b/total" and is answered
 * 308 with "Range: bytes=0-b" until the last byte, then 200 with the video resource and its new id.
 */
public class StandInYouTube extends HttpsStandIn {
    public static class Video {
        public String id, account;
        public JSONObject resource;
        public byte[] bytes;
    }

    static class Session {
        String account;
        JSONObject resource;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    /** Account name to channel id. */
    public final Map<String, String> channels = new ConcurrentHashMap<String, String>();
    public final Map<String, Video> videos = new ConcurrentHashMap<String, Video>();
    final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    final AtomicLong next = new AtomicLong(System.nanoTime());
    static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    String newId(int length) {
        Random r = new Random(next.incrementAndGet());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(ID_CHARS.charAt(r.nextInt(ID_CHARS.length())));
        return sb.toString();
    }

    @Override
    protected void addContexts() {
        server.createContext("/upload/youtube/v3/videos", ex -> {
            try {
                upload(ex);
            } catch (Exception e) {
                reply(ex, 400, "application/json", error(400, "badRequest", e.toString()));
            }
        });
        server.createContext("/create_channel", this::createChannel);
    }

    static byte[] error(int code, String reason, String message) {
        JSONObject e = new JSONObject();
        try {
            e.put("error", new JSONObject().put("code", code).put("message", message)
                    .put("errors", new JSONArray().put(new JSONObject().put("reason", reason).put("message", message))));
        } catch (Exception ignored) {
        }
        return e.toString().getBytes(StandardCharsets.UTF_8);
    }

    static Map<String, String> query(String q) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<String, String>();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    void upload(HttpExchange ex) throws Exception {
        byte[] body = readAll("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                ? new java.util.zip.GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody());
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String account = auth != null && auth.startsWith("Bearer standin:") ? auth.substring("Bearer standin:".length()) : null;
        if (account == null) {
            reply(ex, 401, "application/json", error(401, "authError", "Invalid Credentials"));
            return;
        }
        if (!channels.containsKey(account)) {
            reply(ex, 401, "application/json", error(401, "youtubeSignupRequired", "Unauthorized"));
            return;
        }
        if ("POST".equals(ex.getRequestMethod()) && "resumable".equals(q.get("uploadType"))) {
            Session s = new Session();
            s.account = account;
            s.resource = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String id = newId(24);
            sessions.put(id, s);
            String host = ex.getRequestHeaders().getFirst("Host");
            ex.getResponseHeaders().set("Location", "https://" + host + "/upload/youtube/v3/videos?uploadType=resumable&part="
                    + q.get("part") + "&upload_id=" + id);
            reply(ex, 200, null, null);
            return;
        }
        Session s = sessions.get(String.valueOf(q.get("upload_id")));
        if (!"PUT".equals(ex.getRequestMethod()) || s == null || !s.account.equals(account)) {
            reply(ex, 404, "application/json", error(404, "notFound", "No such upload"));
            return;
        }
        // "bytes a-b/total", or "bytes */total" to ask how much has arrived.
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        String[] parts = range.substring("bytes ".length()).split("/");
        long total = Long.parseLong(parts[1]);
        if (!"*".equals(parts[0])) {
            long first = Long.parseLong(parts[0].split("-")[0]);
            if (first != s.received.size()) {
                reply(ex, 400, "application/json", error(400, "badContent", "Expected byte " + s.received.size()));
                return;
            }
            s.received.write(body);
        }
        if (s.received.size() < total) {
            if (s.received.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (s.received.size() - 1));
            reply(ex, 308, null, null);
            return;
        }
        sessions.values().remove(s);
        Video v = new Video();
        v.id = newId(11);
        v.account = account;
        v.bytes = s.received.toByteArray();
        v.resource = s.resource.put("kind", "youtube#video").put("id", v.id);
        v.resource.optJSONObject("snippet").put("channelId", channels.get(account));
        v.resource.optJSONObject("status").put("uploadStatus", "uploaded");
        v.resource.put("statistics", new JSONObject().put("viewCount", "0").put("likeCount", "0").put("commentCount", "0"));
        videos.put(v.id, v);
        reply(ex, 200, "application/json", v.resource.toString().getBytes(StandardCharsets.UTF_8));
    }

    void createChannel(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 200, "text/html", ("<html><form method=\"post\" action=\"/create_channel\">"
                    + "<input name=\"account\" type=\"email\"><button>Create channel</button></form></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String account = query(new String(body, StandardCharsets.UTF_8)).get("account");
        if (account == null || account.isEmpty()) {
            reply(ex, 400, "text/html", "<html>Choose an account</html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String channel = channels.computeIfAbsent(account, a -> "UC" + newId(22));
        ex.getResponseHeaders().set("Location", "/channel/" + channel);
        reply(ex, 303, null, null);
    }

    public static void main(String[] args) throws Exception {
        new StandInYouTube().start(Integer.parseInt(args[0]));
    }
}
