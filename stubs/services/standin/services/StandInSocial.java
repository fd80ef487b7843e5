// Stand-in for the OMI Social service (POST /social/api): the binary protocol 200 of OmiSocialCloudProxy, keeping a
// list of posted videos in memory.
package standin.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Little-endian: u16 command first; strings are UTF-8 ending in 0. Command 0 (protocol check, version 200) opens a
 * session (cookie OSSID) and answers i32 status (0 = OK) + u16 server version; every other command except 1 needs a
 * live session, else HTTP 412. Video lists: 17 (filter, page size) answers the newest first, 20 (filter, last dbId)
 * the newer ones in ascending order; filter 0 means every video type, any other value that type only.
 */
public class StandInSocial extends HttpsStandIn {
    public static final int VERSION = 200;

    public static class Video {
        public int dbId, videoType, videoDuration;
        public String vimeoUrl, fbId, userName, videoTimestamp, title, thumbnailUrl = "";
        public long postDate;
        public boolean valid = true;
    }

    final List<Video> videos = new ArrayList<Video>();
    final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());

    /** Posts a video (as command 16 does) and returns its dbId. */
    public synchronized int post(String vimeoUrl, String fbId, String userName, int type, int duration, String timestamp, String title) {
        Video v = new Video();
        v.dbId = videos.size() + 1;
        v.vimeoUrl = vimeoUrl;
        v.fbId = fbId;
        v.userName = userName;
        v.videoType = type;
        v.videoDuration = duration;
        v.videoTimestamp = timestamp;
        v.title = title;
        v.postDate = System.currentTimeMillis();
        videos.add(v);
        return v.dbId;
    }

    public synchronized int videoCount() {
        return videos.size();
    }

    public synchronized Video video(int dbId) {
        return dbId >= 1 && dbId <= videos.size() ? videos.get(dbId - 1) : null;
    }

    /** Drops every session, as a restarted server would: the next command gets 412. */
    public void dropSessions() {
        sessions.clear();
    }

    @Override
    protected void addContexts() {
        commandApi("/social/api", this::handle);
    }

    void handle(HttpExchange ex, byte[] body) throws IOException {
        Reader in = new Reader(body);
        int cmd = in.u16();
        Writer out = new Writer();
        if (cmd == 0) {
            int version = in.u16();
            String sid = UUID.randomUUID().toString();
            sessions.add(sid);
            ex.getResponseHeaders().add("Set-Cookie", "OSSID=" + sid + "; Path=/social");
            out.i32(version == VERSION ? 0 : 1).u16(VERSION);
        } else if (cmd == 1) {
            in.u16();
            out.str(in.str().startsWith("zh") ? "請更新應用程式" : "Please update the app to use this service.");
        } else if (!hasSession(ex, "OSSID", sessions)) {
            reply(ex, 412, "text/plain", "no session".getBytes(StandardCharsets.UTF_8));
            return;
        } else {
            synchronized (this) {
                switch (cmd) {
                    case 16:
                        String url = in.str(), fb = in.str(), user = in.str();
                        int type = in.i32(), duration = in.i32();
                        String ts = in.str(), title = in.str();
                        post(url, fb, user, type, duration, ts, title);
                        out.i32(0);
                        break;
                    case 17: {
                        int filter = in.i32(), pageSize = in.i32();
                        List<Video> rows = new ArrayList<Video>();
                        for (int i = videos.size() - 1; i >= 0 && rows.size() < pageSize; i--)
                            if (shown(videos.get(i), filter)) rows.add(videos.get(i));
                        rows(out, rows);
                        break;
                    }
                    case 20: {
                        int filter = in.i32(), lastId = in.i32();
                        List<Video> rows = new ArrayList<Video>();
                        for (Video v : videos)
                            if (v.dbId > lastId && shown(v, filter)) rows.add(v);
                        rows(out, rows);
                        break;
                    }
                    case 18:
                    case 19: {
                        Video v = video(in.i32());
                        if (v != null && cmd == 18) v.valid = false;
                        if (v != null && cmd == 19) v.thumbnailUrl = in.str();
                        out.i32(v == null ? -1 : 0);
                        break;
                    }
                    default:
                        reply(ex, 400, "text/plain", ("unknown command " + cmd).getBytes(StandardCharsets.UTF_8));
                        return;
                }
            }
        }
        reply(ex, 200, "application/octet-stream", out.bytes());
    }

    static boolean shown(Video v, int filter) {
        return v.valid && (filter == 0 || v.videoType == filter);
    }

    static void rows(Writer out, List<Video> rows) {
        out.i32(0).i32(rows.size());
        for (Video v : rows)
            out.i32(v.dbId).str(v.vimeoUrl).str(v.fbId).str(v.userName).i32(v.videoType).i32(v.videoDuration)
                    .str(v.videoTimestamp).i32((int) v.postDate).i32((int) (v.postDate >> 32)).str(v.title).str(v.thumbnailUrl);
    }

    static class Reader {
        final ByteBuffer b;

        Reader(byte[] data) {
            b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        }

        int u16() {
            return b.getShort() & 0xFFFF;
        }

        int i32() {
            return b.getInt();
        }

        String str() {
            int start = b.position();
            while (b.get() != 0) { }
            return new String(b.array(), start, b.position() - start - 1, StandardCharsets.UTF_8);
        }
    }

    static class Writer {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();

        Writer u16(int v) {
            o.write(v);
            o.write(v >> 8);
            return this;
        }

        Writer i32(int v) {
            return u16(v).u16(v >> 16);
        }

        Writer str(String s) {
            byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            o.write(b, 0, b.length);
            o.write(0);
            return this;
        }

        byte[] bytes() {
            return o.toByteArray();
        }
    }

    public static void main(String[] args) throws Exception {
        new StandInSocial().start(Integer.parseInt(args[0]));
    }
}
