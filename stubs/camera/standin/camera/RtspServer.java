// Stand-in for the 360 camera device: its RTSP live view (port 554, rtsp://<camera>/xxxx.mp4), served from a sample video.
package standin.camera;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/**
 * A small RTSP server: OPTIONS, DESCRIBE, SETUP (RTP over the RTSP connection, interleaved 0-1),
 * PLAY, GET_PARAMETER and TEARDOWN. On PLAY, Debian's ffmpeg sends the sample H.264 video as RTP
 * (in real time, looped) to a local UDP port; each packet is relayed to the client as
 * "$ channel length packet". The session description is ffmpeg's own for that sample.
 */
final class RtspServer {
    static final int PORT = 554;
    final String host;
    ServerSocket server;
    final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
    volatile boolean running;
    /** Senders still running when the JVM ends are ended with it. */
    static final Set<Process> senders = Collections.synchronizedSet(new HashSet<Process>());
    static {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                synchronized (senders) {
                    for (Process p : senders) p.destroyForcibly();
                }
            }
        });
    }

    RtspServer(String host) { this.host = host; }

    void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), PORT), 10);
        running = true;
        daemon(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Socket s = server.accept();
                        clients.add(s);
                        daemon(new Runnable() {
                            public void run() { session(s); }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    void stop() {
        running = false;
        StandInCamera.close(server);
        synchronized (clients) {
            for (Socket s : clients) StandInCamera.reset(s);
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "standin-camera-rtsp");
        t.setDaemon(true);
        t.start();
    }

    /** The live sample (800x800, 5 fps, keyframe every second) and ffmpeg's session description of it. */
    static synchronized String sample() throws IOException {
        File mp4 = new File(MediaCard.SAMPLES, "rtsp_live.mp4"), sdp = new File(MediaCard.SAMPLES, "rtsp_live.sdp");
        if (!sdp.isFile()) {
            MediaCard.ensureSamples();
            MediaCard.ff(MediaCard.SAMPLES, "-framerate", "5", "-i", "live_%02d.jpg", "-c:v", "libx264", "-preset",
                    "ultrafast", "-g", "5", "-pix_fmt", "yuv420p", "-movflags", "+faststart", "rtsp_tmp.mp4");
            MediaCard.ff(MediaCard.SAMPLES, "-i", "rtsp_tmp.mp4", "-an", "-c:v", "copy", "-frames:v", "1", "-f", "rtp",
                    "-sdp_file", "rtsp_tmp.sdp", "rtp://127.0.0.1:9");
            new File(MediaCard.SAMPLES, "rtsp_tmp.mp4").renameTo(mp4);
            new File(MediaCard.SAMPLES, "rtsp_tmp.sdp").renameTo(sdp);
        }
        StringBuilder sb = new StringBuilder();
        for (String l : new String(Files.readAllBytes(sdp.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
            if (l.isEmpty() || l.startsWith("SDP:")) continue;
            sb.append(l).append("\r\n");
            if (l.startsWith("m=")) sb.append("a=control:streamid=0\r\n");
        }
        return sb.toString();
    }

    void session(Socket s) {
        Process ffmpeg = null;
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String session = Long.toHexString(System.nanoTime());
            while (running) {
                List<String> head = new ArrayList<String>();
                String l;
                while ((l = line(in)) != null && !l.isEmpty()) head.add(l);
                if (l == null) return;
                if (head.isEmpty()) continue;
                String method = head.get(0).split(" ")[0], url = head.get(0).split(" ").length > 1 ? head.get(0).split(" ")[1] : "";
                String cseq = header(head, "CSeq"), transport = header(head, "Transport");
                int length = header(head, "Content-Length") == null ? 0 : Integer.parseInt(header(head, "Content-Length").trim());
                for (int i = 0; i < length; i++) in.read();
                String extra = "", body = "";
                int code = 200;
                if (method.equals("OPTIONS")) {
                    extra = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN\r\n";
                } else if (method.equals("DESCRIBE")) {
                    // Any URL gets the same session description, built from the one sample video,
                    // rather than one for the camera's own live picture.
                    body = sample();
                    extra = "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\n";
                } else if (method.equals("SETUP")) {
                    if (transport == null || !transport.contains("TCP")) code = 461;
                    else extra = "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: " + session + "\r\n";
                } else if (method.equals("PLAY")) {
                    extra = "Session: " + session + "\r\n";
                } else if (method.equals("TEARDOWN")) {
                    reply(out, 200, cseq, "", "");
                    return;
                } else if (!method.equals("GET_PARAMETER")) {
                    code = 405;
                }
                reply(out, code, cseq, extra, body);
                if (method.equals("PLAY") && ffmpeg == null) ffmpeg = relay(out);
            }
        } catch (IOException e) {
            // client gone
        } finally {
            if (ffmpeg != null) {
                ffmpeg.destroyForcibly();
                senders.remove(ffmpeg);
            }
            StandInCamera.close(s);
            clients.remove(s);
        }
    }

    /** Starts ffmpeg sending RTP to a local port and relays its packets on the RTSP connection. */
    Process relay(final OutputStream out) throws IOException {
        sample();
        final DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The stream is the stored sample, sent at its own frame rate and looped without end, so
        // the picture repeats every few seconds instead of showing what the lenses see.
        final Process p = new ProcessBuilder(MediaCard.FFMPEG, "-v", "error", "-nostdin", "-re", "-stream_loop", "-1",
                "-i", new File(MediaCard.SAMPLES, "rtsp_live.mp4").getPath(), "-an", "-c:v", "copy", "-f", "rtp",
                "rtp://127.0.0.1:" + udp.getLocalPort() + "?rtcpport=" + udp.getLocalPort())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        senders.add(p);
        daemon(new Runnable() {
            public void run() {
                byte[] buf = new byte[65536];
                DatagramPacket pk = new DatagramPacket(buf, buf.length);
                try {
                    udp.setSoTimeout(500);
                    while (p.isAlive()) {
                        try {
                            udp.receive(pk);
                        } catch (SocketTimeoutException e) {
                            continue;
                        }
                        int len = pk.getLength();
                        // RTCP (payload types 200-204) goes on channel 1, RTP on channel 0.
                        int channel = len > 1 && (buf[1] & 0xff) >= 200 && (buf[1] & 0xff) <= 204 ? 1 : 0;
                        synchronized (out) {
                            out.write(new byte[]{'$', (byte) channel, (byte) (len >> 8), (byte) len});
                            out.write(buf, 0, len);
                            out.flush();
                        }
                    }
                } catch (IOException e) {
                    p.destroyForcibly();
                } finally {
                    udp.close();
                }
            }
        });
        return p;
    }

    static void reply(OutputStream out, int code, String cseq, String extra, String body) throws IOException {
        String reason = code == 200 ? "OK" : code == 461 ? "Unsupported Transport" : "Method Not Allowed";
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String h = "RTSP/1.0 " + code + " " + reason + "\r\nCSeq: " + cseq + "\r\n" + extra
                + (b.length > 0 ? "Content-Length: " + b.length + "\r\n" : "") + "\r\n";
        synchronized (out) {
            out.write(h.getBytes(StandardCharsets.US_ASCII));
            out.write(b);
            out.flush();
        }
    }

    static String header(List<String> head, String name) {
        for (String h : head) {
            int c = h.indexOf(':');
            if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase(name)) return h.substring(c + 1).trim();
        }
        return null;
    }

    /** One line without its CR LF; interleaved data from the client ('$' frames: RTCP reports) is skipped. */
    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '$' && b.size() == 0) {
                in.read();
                int len = (in.read() << 8) | in.read();
                for (int i = 0; i < len; i++) in.read();
                continue;
            }
            if (c == '\n') return b.toString("UTF-8").replace("\r", "");
            b.write(c);
        }
        return null;
    }
}
