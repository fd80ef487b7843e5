// Stand-in for the 360 camera device: HTTP commands (80), notify socket (3333), photo-mode JPEG live view (8192), RTSP live view (554, RtspServer).
package standin.camera;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

/**
 * Replies follow the app's parsers: every command answers {@code <Function><Cmd>N</Cmd><Status>s</Status>...}.
 * Status values are the app's enum numbers (mode 0 photo, 1 record, 2 playback, 3 timelapse; status 0
 * standby, 1 recording, 2 lifelog; battery 0 full .. 5 charging; SD 0 removed, 1 OK, 2 error).
 * Refusals use Status -1 (bad parameter), -2 (busy: recording, lifelog or wrong mode), -3 (no SD card),
 * -256 (unknown command).
 */
public class StandInCamera {
    public static final int HTTP_PORT = 80, NOTIFY_PORT = 3333, LIVE_PORT = 8192;
    /** The camera settings 6008 lists and 6010 resets, with their defaults and allowed codes. */
    static final int[] SETTING_IDS = {2005, 6013, 6014, 6003, 6004, 6005, 2004, 6006, 6025, 6019};
    static final Map<Integer, int[]> ALLOWED = new HashMap<Integer, int[]>();
    static final Map<Integer, Integer> DEFAULTS = new LinkedHashMap<Integer, Integer>();
    static {
        int[][] t = {{2005, 6, 0, 1, 3, 4, 6, 8, 9, 11, 12}, {6013, 0, 0, 1, 2, 3, 4, 5}, {6014, 0, 0, 1, 2},
                {6003, 0, 0, 1, 2}, {6004, 0, 0, 1, 2}, {6005, 0, 0, 1, 2}, {2004, 0, 0, 1}, {6006, 0, 0, 1, 2, 3, 4},
                {6025, 0, 0, 1, 2, 3, 4, 5}, {6019, 0, 0, 1}, {3007, 1, 0, 1, 2}, {6009, 1, 0, 1}};
        for (int[] r : t) {
            DEFAULTS.put(r[0], r[1]);
            ALLOWED.put(r[0], Arrays.copyOfRange(r, 2, r.length));
        }
    }
    static final String DEF_SSID = "CAM360-0001", DEF_PASS = "12345678";

    final MediaCard card;
    final String host;
    final Map<Integer, Integer> settings = new HashMap<Integer, Integer>(DEFAULTS);
    final Map<Integer, Integer> failures = new HashMap<Integer, Integer>();
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Battery, SD card status, card speed and the space figures stay at these values unless a test
     * calls a setter. Nothing here measures them or lets them change on their own.
     */
    int mode = 1, status = 0, battery = 0, sdStatus = 1, cardSpeed = 10, recSeconds, fwUpdates, liveView = 1;
    long totalSpace = 32L << 30, clockOffset, recStart;
    boolean quaternions;
    String ssid = DEF_SSID, password = DEF_PASS, mac = "02:36:0C:00:00:01", fwVersion = "SI360_190301";
    String lensCircle = "10080-10080-10080", pendingDate;

    final List<ServerSocket> servers = new ArrayList<ServerSocket>();
    final Set<Socket> open = ConcurrentHashMap.newKeySet();
    final List<OutputStream> notifyClients = new CopyOnWriteArrayList<OutputStream>();
    ExecutorService pool;
    RtspServer rtsp;
    ScheduledExecutorService ticker;
    volatile boolean running;
    double angle;

    public StandInCamera(File mediaFolder) throws IOException {
        mediaFolder.mkdirs();
        card = new MediaCard(mediaFolder);
        host = System.getProperty("camera.ip", "127.0.0.1");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInCamera <media folder> [--seed]   (binds -Dcamera.ip, default 127.0.0.1)");
            System.exit(2);
        }
        StandInCamera c = new StandInCamera(new File(args[0]));
        if (args.length > 1 && args[1].equals("--seed")) c.seed();
        c.start();
        System.out.println("stand-in camera on " + c.host + " ports 80/3333/8192, media " + c.card.root);
        new CountDownLatch(1).await();
    }

    // ---------------- lifecycle ----------------
    public synchronized void start() throws IOException {
        if (running) return;
        MediaCard.ensureSamples();
        ThreadFactory daemons = new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-camera");
                t.setDaemon(true);
                return t;
            }
        };
        try {
            for (int port : new int[]{HTTP_PORT, NOTIFY_PORT, LIVE_PORT}) {
                ServerSocket s = new ServerSocket();
                s.setReuseAddress(true);
                servers.add(s);
                s.bind(new InetSocketAddress(InetAddress.getByName(host), port), 50);
            }
        } catch (IOException e) {
            closeAll();
            throw new IOException("stand-in camera: cannot bind " + host + " (" + e.getMessage() + ")", e);
        }
        try {
            rtsp = new RtspServer(host);
            rtsp.start();
        } catch (IOException e) {
            closeAll();
            throw new IOException("stand-in camera: cannot bind " + host + ":" + RtspServer.PORT + " (" + e.getMessage() + ")", e);
        }
        running = true;
        pool = Executors.newCachedThreadPool(daemons);
        ticker = Executors.newSingleThreadScheduledExecutor(daemons);
        for (final ServerSocket s : servers) {
            pool.execute(new Runnable() {
                public void run() { acceptLoop(s); }
            });
        }
        ticker.scheduleAtFixedRate(new Runnable() {
            public void run() { tickSecond(); }
        }, 1, 1, TimeUnit.SECONDS);
        ticker.scheduleAtFixedRate(new Runnable() {
            public void run() { tickQuaternion(); }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        running = false;
        closeAll();
        if (pool != null) pool.shutdownNow();
        if (ticker != null) ticker.shutdownNow();
        MediaCard.deleteTree(card.cache);
    }

    private void closeAll() {
        if (rtsp != null) rtsp.stop();
        for (ServerSocket s : servers) close(s);
        servers.clear();
        for (Socket s : open) reset(s);
        open.clear();
        notifyClients.clear();
    }

    /** Closes with a reset, so no half-closed connection keeps the port from the next start. */
    static void reset(Socket s) {
        try {
            s.setSoLinger(true, 0);
        } catch (IOException e) {
            // already closed
        }
        close(s);
    }

    static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    void acceptLoop(ServerSocket ss) {
        while (running) {
            try {
                final Socket s = ss.accept();
                open.add(s);
                final int port = ss.getLocalPort();
                pool.execute(new Runnable() {
                    public void run() {
                        try {
                            if (port == HTTP_PORT) serveHttp(s);
                            else if (port == NOTIFY_PORT) serveNotify(s);
                            else serveLive(s);
                        } catch (Exception e) {
                            // client gone
                        } finally {
                            close(s);
                            open.remove(s);
                        }
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---------------- public API for tests ----------------
    public synchronized int getMode() { return mode; }
    public synchronized int getStatus() { return status; }
    public synchronized boolean isRecording() { return status == 1; }
    public synchronized int getRecordSeconds() { return recSeconds; }
    public synchronized Integer getSetting(int cmd) { return settings.get(cmd); }
    public synchronized String getSsid() { return ssid; }
    public synchronized String getPassword() { return password; }
    public synchronized boolean isQuaternionsOn() { return quaternions; }
    public synchronized int getFwUpdateRequests() { return fwUpdates; }
    public synchronized long getClockOffsetMs() { return clockOffset; }
    public File getMediaFolder() { return card.root; }
    /** Every file in the media folder, relative, with '/' (media and AppView side files). */
    public List<String> listFiles() { return card.allFiles(); }
    /** Every command received, as "cmd=N[&par=P][&str=S]" or "GET path". */
    public List<String> getRequests() { synchronized (requests) { return new ArrayList<String>(requests); } }
    public int notifyClientCount() { return notifyClients.size(); }

    /** The command then answers {@code <Status>status</Status>} without acting; status 0 clears it. */
    public synchronized void failCommand(int cmd, int status) {
        if (status == 0) failures.remove(cmd); else failures.put(cmd, status);
    }
    public synchronized void setBattery(int level) { battery = level; }
    public synchronized void setSdStatus(int s) { sdStatus = s; }
    public synchronized void setTotalSpace(long bytes) { totalSpace = bytes; }
    public synchronized void setCardSpeed(int speed) { cardSpeed = speed; }
    public synchronized void setFwVersion(String v) { fwVersion = v; }
    public synchronized void setMac(String m) { mac = m; }
    public synchronized void setLensCircle(String xyr) { lensCircle = xyr; }
    public synchronized void setSetting(int cmd, int value) { settings.put(cmd, value); }
    /** The camera's own buttons: mode key and shutter key (answers as the 6001 / 6015 Status would). */
    public int pressModeButton(int newMode) { return doCommand(6001, newMode, null).status; }
    public int pressShutter() { return doCommand(6015, 0, null).status; }
    public synchronized void stopLifelog() throws IOException { endLifelog(); }
    /** Adds media as the camera would name it: prefix P, LP, V, TL, LV; parts 0 = single video. */
    public List<String> addMedia(String prefix, long timeMs, int parts) throws IOException { return card.add(prefix, timeMs, parts); }
    /** A small album: photo, single video, two-part video, timelapse, lifelog photo and video. */
    public void seed() throws IOException {
        long now = System.currentTimeMillis();
        addMedia("P", now - 3 * 3600000L, 0);
        addMedia("V", now - 2 * 3600000L, 0);
        addMedia("V", now - 3600000L, 2);
        addMedia("TL", now - 1800000L, 0);
        addMedia("LP", now - 1200000L, 0);
        addMedia("LV", now - 600000L, 0);
    }
    /** Pushes one raw notify message, e.g. sendNotify(3020, 21). */
    public void sendNotify(int cmd, int status) { broadcast(res(cmd, status)); }

    // ---------------- commands ----------------
    static final class Reply {
        final int status;
        final String xml;
        Reply(int status, String xml) { this.status = status; this.xml = xml; }
    }

    static String res(int cmd, int status) { return "<Cmd>" + cmd + "</Cmd><Status>" + status + "</Status>"; }
    static String doc(String body) { return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n" + body + "\n</Function>\n"; }
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
    /**
     * There is no clock of its own. Camera time is the host clock shifted by the offset that 3005
     * and 3006 set, so it moves whenever the host clock moves.
     */
    long now() { return System.currentTimeMillis() + clockOffset; }
    long remain() { return sdStatus == 1 ? Math.max(0, totalSpace - card.usedBytes()) : 0; }

    String statusList() {
        long r = remain();
        return res(6001, mode) + res(1003, (int) Math.min(Integer.MAX_VALUE, r / 3000000)) + res(2009,
                (int) Math.min(Integer.MAX_VALUE, r / 1900000)) + res(3019, battery) + res(6002, status);
    }

    String settingList(int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(res(id, settings.get(id)));
        return sb.toString();
    }

    Reply doCommand(int cmd, Integer par, String str) {
        List<String> after = new ArrayList<String>();
        Reply r;
        synchronized (this) {
            try {
                r = command(cmd, par, str, after);
            } catch (IOException e) {
                r = new Reply(-1, doc(res(cmd, -1)));
            }
        }
        // What the command sets off is told after its reply has gone out, as the camera does.
        final List<String> later = after;
        Runnable tell = new Runnable() {
            public void run() {
                for (String msg : later) {
                    if (msg.equals("drop")) dropNotifyClients(); else broadcast(msg);
                }
            }
        };
        if (!after.isEmpty() && ticker != null && running) ticker.schedule(tell, 100, TimeUnit.MILLISECONDS);
        else tell.run();
        return r;
    }

    private Reply ok(int cmd, String extra) { return new Reply(0, doc(res(cmd, 0) + extra)); }
    private Reply err(int cmd, int status) { return new Reply(status, doc(res(cmd, status))); }

    private Reply command(int cmd, Integer par, String str, List<String> after) throws IOException {
        Integer fail = failures.get(cmd);
        if (fail != null) return err(cmd, fail);
        switch (cmd) {
            case 6007: return new Reply(0, doc(statusList()));
            case 6008: return new Reply(0, doc(settingList(SETTING_IDS)));
            case 6011: return new Reply(0, doc(settingList(3007, 6009)));
            case 3014: return new Reply(0, doc(statusList() + settingList(SETTING_IDS) + settingList(3007, 6009)));
            case 3019: return new Reply(0, doc(res(3019, battery)));
            case 6002: return new Reply(0, doc(res(6002, status)));
            case 1003: case 2009: return ok(cmd, "<Value>" + (remain() / (cmd == 1003 ? 3000000 : 1900000)) + "</Value>");
            case 3012: return ok(cmd, "<String>" + esc(fwVersion) + "</String>");
            case 3024: return ok(cmd, "<Value>" + sdStatus + "</Value>");
            case 3017: return ok(cmd, "<String>" + remain() + "/" + (sdStatus == 1 ? totalSpace : 0) + "</String>");
            case 6017: return ok(cmd, "<MAC>" + mac + "</MAC>");
            case 3029: return ok(cmd, "<SSID>" + ssid + "</SSID><PASSPHRASE>" + password + "</PASSPHRASE>");
            case 6030: return ok(cmd, "<SPEED>" + cardSpeed + "</SPEED>");
            case 6022: return ok(cmd, "<VIDEO>" + lensCircle + "</VIDEO>");
            case 3015: return new Reply(0, sdStatus == 1 ? card.listXml() : doc("<FileList></FileList>"));
            case 3005:
                if (str == null || !str.matches("\\d{4}-\\d{2}-\\d{2}")) return err(cmd, -1);
                pendingDate = str;
                return ok(cmd, "");
            case 3006:
                if (str == null || !str.matches("\\d{1,2}:\\d{2}:\\d{2}")) return err(cmd, -1);
                String day = pendingDate != null ? pendingDate : new SimpleDateFormat("yyyy-MM-dd").format(now());
                try {
                    long t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(day + " " + str).getTime();
                    clockOffset = t - System.currentTimeMillis();
                } catch (java.text.ParseException e) {
                    return err(cmd, -1);
                }
                return ok(cmd, "");
            case 6001: case 3001:
                if (par == null || par < 0 || par > (cmd == 6001 ? 3 : 2)) return err(cmd, -1);
                if (status != 0) return err(cmd, -2);
                if (mode != par) {
                    mode = par;
                    after.add(res(3020, 21));
                }
                return ok(cmd, "");
            case 6015: return shutter(after);
            case 6010:
                for (int id : SETTING_IDS) settings.put(id, DEFAULTS.get(id));
                return ok(cmd, "");
            case 3003: case 3004:
                if (str == null || str.isEmpty() || (cmd == 3004 && str.length() < 8)) return err(cmd, -1);
                if (cmd == 3003) ssid = str; else password = str;
                return ok(cmd, "");
            case 3018:
                after.add("drop");
                return ok(cmd, "");
            case 3010:
                if (status != 0) return err(cmd, -2);
                if (sdStatus == 0) return err(cmd, -3);
                card.format();
                sdStatus = 1;
                return ok(cmd, "");
            case 6020:
                if (status != 0) return err(cmd, -2);
                settings.clear();
                settings.putAll(DEFAULTS);
                ssid = DEF_SSID;
                password = DEF_PASS;
                quaternions = false;
                mode = 1;
                after.add("drop");
                return ok(cmd, "");
            case 3013:
                if (mode != 2) return err(cmd, -2);
                // The update is only counted and its clients are dropped. No firmware is
                // installed, and fwVersion stays what setFwVersion last gave it.
                fwUpdates++;
                after.add("drop");
                return ok(cmd, "");
            case 6012:
                if (par == null || (par != 0 && par != 1)) return err(cmd, -1);
                if (par == 0) {
                    if (status == 2) endLifelog();
                    return ok(cmd, "");
                }
                if (status != 0 || mode > 1) return err(cmd, -2);
                if (sdStatus != 1) return err(cmd, -3);
                status = 2;
                recStart = now();
                return ok(cmd, "");
            case 6016:
                quaternions = par != null && par != 0;
                return ok(cmd, "");
            case 2015:
                if (par != null) liveView = par;
                return ok(cmd, "<Value>" + liveView + "</Value>");
            case 4003:
                return card.delete(str) ? ok(cmd, "") : err(cmd, -1);
            default:
                int[] allowed = ALLOWED.get(cmd);
                if (allowed == null) return err(cmd, -256);
                if (par == null) return new Reply(0, doc(res(cmd, settings.get(cmd)) + "<Value>" + settings.get(cmd) + "</Value>"));
                for (int a : allowed) {
                    if (a == par) {
                        settings.put(cmd, par);
                        return ok(cmd, "");
                    }
                }
                return err(cmd, -1);
        }
    }

    private Reply shutter(List<String> after) throws IOException {
        if (status == 2) {
            endLifelog();
            return ok(6015, "");
        }
        if (mode == 2) return err(6015, -2);
        if (sdStatus != 1) return err(6015, -3);
        if (mode == 0) {
            card.add("P", now(), 0);
        } else if (status == 0) {
            status = 1;
            recSeconds = 0;
            recStart = now();
            after.add(res(3020, 1));
        } else {
            status = 0;
            int parts = recSeconds <= 60 ? 0 : (recSeconds + 59) / 60;
            card.add(mode == 3 ? "TL" : "V", recStart, mode == 3 ? 0 : parts);
            after.add(res(3020, 2));
        }
        return ok(6015, "");
    }

    private void endLifelog() throws IOException {
        if (status != 2) return;
        status = 0;
        card.add(mode == 0 ? "LP" : "LV", recStart, 0);
    }

    // ---------------- notify socket ----------------
    /** The app never writes: wait for its end of stream, then forget the client. */
    void serveNotify(Socket s) throws IOException {
        OutputStream o = s.getOutputStream();
        notifyClients.add(o);
        try {
            while (s.getInputStream().read() != -1) {
                // ignored
            }
        } finally {
            notifyClients.remove(o);
        }
    }

    void broadcast(String body) {
        byte[] b = ("<Function>" + body + "</Function>").getBytes(StandardCharsets.UTF_8);
        for (OutputStream o : notifyClients) {
            try {
                synchronized (o) {
                    o.write(b);
                    o.flush();
                }
            } catch (IOException e) {
                notifyClients.remove(o);
            }
        }
    }

    void dropNotifyClients() {
        for (Socket s : open) {
            if (s.getLocalPort() == NOTIFY_PORT || s.getLocalPort() == LIVE_PORT) {
                close(s);
                open.remove(s);
            }
        }
        notifyClients.clear();
    }

    void tickSecond() {
        String msg = null;
        synchronized (this) {
            if (status == 1) msg = res(8002, ++recSeconds);
        }
        if (msg != null) broadcast(msg);
    }

    void tickQuaternion() {
        String msg = null;
        synchronized (this) {
            // The orientation is generated, not sensed: a steady turn about the vertical axis of
            // 0.03 radians every 100 ms while quaternions are on, regardless of how the device is
            // held.
            if (quaternions) msg = "<Cmd>8888</Cmd><String>" + quaternionHex(angle += 0.03) + "</String>";
        }
        if (msg != null) broadcast(msg);
    }

    /** A turn of {@code yaw} radians about the vertical axis as the notify words: w,x,y,z, 1.0 = 40000000. */
    static String quaternionHex(double yaw) {
        double[] q = {Math.cos(yaw / 2), 0, 0, Math.sin(yaw / 2)};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) sb.append(i > 0 ? "," : "").append(String.format("%08X", (int) Math.round(q[i] * (1 << 30))));
        return sb.toString();
    }

    // ---------------- live view (port 8192) ----------------
    void serveLive(Socket s) throws IOException, InterruptedException {
        s.setSoTimeout(5000);
        readHead(new BufferedInputStream(s.getInputStream()));
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n"
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; running && !s.isClosed(); i++) {
            byte[] jpg = MediaCard.liveFrame(i);
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(jpg);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread.sleep(200);
        }
    }

    // ---------------- HTTP (port 80) ----------------
    /** Request line and headers; returns the target (between the first and the last space). */
    static String readHead(InputStream in) throws IOException {
        String first = null;
        while (true) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.write(c);
            String l = line.toString("UTF-8");
            if (first == null) first = l;
            else if (l.isEmpty() || c == -1) break;
            if (c == -1) break;
        }
        int a = first.indexOf(' '), b = first.lastIndexOf(' ');
        return a < 0 ? "" : (b > a && first.substring(b + 1).startsWith("HTTP/")) ? first.substring(a + 1, b) : first.substring(a + 1);
    }

    static String pct(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '%' && i + 2 < raw.length && isHex(raw[i + 1]) && isHex(raw[i + 2])) {
                b.write(Integer.parseInt(new String(raw, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else b.write(raw[i]);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    static boolean isHex(byte c) { return Character.digit((char) c, 16) >= 0; }

    void serveHttp(Socket s) throws IOException {
        s.setSoTimeout(10000);
        String target = readHead(new BufferedInputStream(s.getInputStream()));
        OutputStream out = s.getOutputStream();
        int q = target.indexOf('?');
        String path = pct(q < 0 ? target : target.substring(0, q)), query = q < 0 ? "" : target.substring(q + 1);
        // str= is always last and is not encoded by the app: it takes the rest of the query.
        String str = null;
        int si = query.startsWith("str=") ? 0 : query.indexOf("&str=") + 1;
        if (si > 0 || query.startsWith("str=")) {
            str = pct(query.substring(si + 4));
            query = si > 0 ? query.substring(0, si - 1) : "";
        }
        Integer cmd = null, par = null;
        for (String kv : query.split("&")) {
            try {
                if (kv.startsWith("cmd=")) cmd = Integer.valueOf(kv.substring(4));
                if (kv.startsWith("par=")) par = Integer.valueOf(kv.substring(4));
            } catch (NumberFormatException e) {
                send(out, 200, "text/xml", doc(res(-1, -1)).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        requests.add(cmd == null ? "GET " + path : "cmd=" + cmd + (par != null ? "&par=" + par : "") + (str != null ? "&str=" + str : ""));
        if (cmd != null && (path.equals("/") || path.isEmpty())) {
            send(out, 200, "text/xml", doCommand(cmd, par, str).xml.getBytes(StandardCharsets.UTF_8));
        } else if (cmd != null && (cmd == 4002 || cmd == 4001)) {
            byte[] img = card.image(path, cmd == 4002 ? 640 : 160);
            if (img == null) send(out, 404, "text/html", notFound());
            else send(out, 200, "image/jpeg", img);
        } else {
            File f = card.resolve(path);
            if (f == null || !f.isFile()) {
                send(out, 200, "text/html", notFound());
                return;
            }
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (path.toUpperCase().endsWith(".JPG") ? "image/jpeg"
                    : path.toUpperCase().endsWith(".MP4") ? "video/mp4" : "application/octet-stream")
                    + "\r\nContent-Length: " + f.length() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                in.close();
            }
            out.flush();
        }
    }

    /** The camera's not-found page: exactly 128 bytes, the size the app's download task checks. */
    static byte[] notFound() {
        StringBuilder sb = new StringBuilder("<html><head><title>404 Not Found</title></head><body>"
                + "The requested URL was not found on this server.</body></html>");
        while (sb.length() < 127) sb.append(' ');
        return sb.append('\n').toString().getBytes(StandardCharsets.US_ASCII);
    }

    static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
