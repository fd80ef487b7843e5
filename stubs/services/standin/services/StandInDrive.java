// Stand-in for Google Drive as GoogleDriveUtil uses it (the v3 files API and the OAuth token endpoint), keeping the
// files in a folder on this machine.
package standin.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /o/oauth2/token (refresh_token grant) gives an access token; the other calls need it as "Bearer" (401
 * otherwise), except the resumable session URL, which is the session's own key:
 * POST /drive/v3/files[?uploadType=resumable] {"name"} creates an empty file and answers its id;
 * PATCH /upload/drive/v3/files/{id}?uploadType=media takes the content; ?uploadType=resumable opens a session (its URL
 * in Location); PUT {session} with Content-Range "bytes a-b/total" appends at a: 308 with Range while short, 200 at
 * the end; GET /drive/v3/files/{id}?alt=media gives the content; DELETE /drive/v3/files/{id} answers 204.
 */
public class StandInDrive extends HttpsStandIn {
    public static class DriveFile {
        public String id, name;
        public File data;
    }

    final File dir;
    final Map<String, DriveFile> files = new ConcurrentHashMap<String, DriveFile>();
    final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    final Map<String, String> sessions = new ConcurrentHashMap<String, String>(); // session key -> file id
    int nextId = 1;

    public StandInDrive(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /** Puts a file on the drive (as an upload does) and returns its id. */
    public DriveFile create(String name) throws IOException {
        DriveFile f = new DriveFile();
        synchronized (this) {
            f.id = "gd" + (nextId++) + Long.toHexString(System.nanoTime());
        }
        f.name = name;
        f.data = new File(dir, f.id);
        Files.write(f.data.toPath(), new byte[0]);
        files.put(f.id, f);
        return f;
    }

    public DriveFile file(String id) {
        return files.get(id);
    }

    public boolean delete(String id) {
        DriveFile f = files.remove(id);
        if (f != null) f.data.delete();
        return f != null;
    }

    public List<DriveFile> list() {
        return new ArrayList<DriveFile>(files.values());
    }

    @Override
    protected void addContexts() {
        server.createContext("/o/oauth2/token", this::token);
        server.createContext("/drive/v3/files", ex -> guarded(ex, false));
        server.createContext("/upload/drive/v3/files", ex -> guarded(ex, true));
    }

    void token(HttpExchange ex) throws IOException {
        String form = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<String, String>();
        for (String kv : form.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(kv.substring(0, i), kv.substring(i + 1));
        }
        // Any refresh_token and client_id are accepted, and no client_secret is checked; Google's
        // token endpoint refuses a refresh token it did not issue.
        if (!"POST".equals(ex.getRequestMethod()) || !"refresh_token".equals(p.get("grant_type"))
                || p.get("refresh_token") == null || p.get("client_id") == null) {
            json(ex, 400, "{\"error\": \"invalid_request\"}");
            return;
        }
        String t = "ya29." + UUID.randomUUID();
        tokens.add(t);
        json(ex, 200, "{\"access_token\": \"" + t + "\", \"token_type\": \"Bearer\", \"expires_in\": 3600}");
    }

    void guarded(HttpExchange ex, boolean upload) throws IOException {
        try {
            String q = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            String session = param(q, "upload_id");
            if (upload && "PUT".equals(ex.getRequestMethod()) && session != null && sessions.containsKey(session)) {
                chunk(ex, session);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                json(ex, 401, "{\"error\": {\"code\": 401, \"message\": \"Invalid Credentials\"}}");
                return;
            }
            String path = ex.getRequestURI().getPath();
            String id = path.replaceFirst("^/(upload/)?drive/v3/files/?", "");
            String m = ex.getRequestMethod();
            if (!upload && id.isEmpty() && "POST".equals(m)) {
                // Only the name is taken from the metadata, and parents, mimeType and any other
                // fields are dropped, unlike Drive, which stores them with the file.
                Matcher nm = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                        .matcher(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                DriveFile f = create(nm.find() ? nm.group(1) : "Untitled");
                json(ex, 200, fileJson(f));
                return;
            }
            DriveFile f = files.get(id);
            if (f == null) {
                json(ex, 404, "{\"error\": {\"code\": 404, \"message\": \"File not found: " + id + "\"}}");
            } else if (upload && "PATCH".equals(m) && "media".equals(param(q, "uploadType"))) {
                try (InputStream in = ex.getRequestBody()) {
                    Files.copy(in, f.data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                json(ex, 200, fileJson(f));
            } else if (upload && "PATCH".equals(m) && "resumable".equals(param(q, "uploadType"))) {
                readAll(ex.getRequestBody());
                String key = UUID.randomUUID().toString().replace("-", "");
                sessions.put(key, f.id);
                ex.getResponseHeaders().set("Location", "https://127.0.0.1:" + port() + "/upload/drive/v3/files/" + f.id
                        + "?uploadType=resumable&upload_id=" + key);
                json(ex, 200, "");
            } else if (!upload && "GET".equals(m) && "media".equals(param(q, "alt"))) {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, f.data.length() == 0 ? -1 : f.data.length());
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(f.data.toPath(), out);
                }
            } else if (!upload && "DELETE".equals(m)) {
                delete(id);
                reply(ex, 204, null, null);
            } else {
                json(ex, 400, "{\"error\": {\"code\": 400, \"message\": \"Bad request\"}}");
            }
        } catch (RuntimeException e) {
            json(ex, 500, "{\"error\": {\"code\": 500, \"message\": \"" + e + "\"}}");
        }
    }

    void chunk(HttpExchange ex, String session) throws IOException {
        DriveFile f = files.get(sessions.get(session));
        Matcher r = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        byte[] body = readAll(ex.getRequestBody());
        if (f == null || !r.matches()) {
            json(ex, 400, "{\"error\": {\"code\": 400, \"message\": \"Bad Content-Range\"}}");
            return;
        }
        long a = Long.parseLong(r.group(1)), b = Long.parseLong(r.group(2)), total = Long.parseLong(r.group(3));
        if (a != f.data.length() || b - a + 1 != body.length) { // not where the upload stands: ask for the rest
            resumeAt(ex, f.data.length());
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(f.data, "rw")) {
            raf.seek(a);
            raf.write(body);
        }
        if (b + 1 >= total) {
            sessions.remove(session);
            json(ex, 200, fileJson(f));
        } else {
            resumeAt(ex, b + 1);
        }
    }

    static void resumeAt(HttpExchange ex, long have) throws IOException {
        if (have > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (have - 1));
        reply(ex, 308, null, null);
    }

    static String fileJson(DriveFile f) {
        // mimeType is always application/octet-stream in this stub, while Drive reports the type
        // given in the file's metadata.
        return "{\"kind\": \"drive#file\", \"id\": \"" + f.id + "\", \"name\": \"" + f.name.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\", \"mimeType\": \"application/octet-stream\"}";
    }

    static void json(HttpExchange ex, int code, String body) throws IOException {
        reply(ex, code, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static String param(String query, String key) {
        for (String kv : query.split("&"))
            if (kv.startsWith(key + "=")) return kv.substring(key.length() + 1);
        return null;
    }
}
