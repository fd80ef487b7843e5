// Stand-in for the cloud dewarp service (POST /api, ODCCloudService's binary protocol 100): it hands out job ids,
// takes each submitted job's .tar from the Drive stand-in, renders it with Debian's ffmpeg (v360: fisheye to
// equirectangular), puts the video on the Drive and reports the job's state.
package standin.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Little-endian; strings are UTF-8 ending in 0. Command 0 (u16 0, u16 0, u16 1, u16 version) opens a session (cookie
 * ODCSID) and answers exactly u16 server version + u16 0; every other command except 1 needs a live session, else
 * HTTP 412. Client commands (u16 cmd, u16 flag, u8 client type, string client id, ...): 0x100 gives i32 0, i32 job
 * id, string Drive file name for the upload, string refresh code; 0x101 (job id, Drive id, Drive name) starts the
 * work and answers i32 0 (-1: no such job of this client, or already submitted); 0x102 (flag 0: the jobs not yet
 * fully done, 1: all) answers i32 0, u16 count, count x {i32 id, u8 status, string video Drive id, string name};
 * 0x103 (job id) marks a downloaded job fully done (i32 0, or -1 unless it was waiting for download).
 * Job states: 0 id given, 1 source uploaded, 2 dewarping, 3 waiting for download, 4 fully done, 5 failed.
 * The job .tar holds job.txt (see stubs/native/native-lib.c, V360DewarpJob) and the files it names. The attitude
 * (.eye) files carry no format the service can read: sources are dewarped in the standard attitude.
 */
public class StandInDewarpCloud extends HttpsStandIn {
    public static final int VERSION = 100;

    public static class Job {
        public int id, status;
        public String client, sourceGDID = "", sourceName = "", videoGDID = "", videoName = "", log = "";
        public File dir; // the engine's folder: the job's files taken from the .tar, the video
    }

    final StandInDrive drive;
    final File work;
    final List<Job> jobs = new ArrayList<Job>();
    final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
    final ExecutorService engine = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "StandInDewarpCloud engine");
        t.setDaemon(true);
        return t;
    });

    public StandInDewarpCloud(StandInDrive drive, File work) {
        this.drive = drive;
        this.work = work;
        work.mkdirs();
    }

    public synchronized Job job(int id) {
        for (Job j : jobs) if (j.id == id) return j;
        return null;
    }

    public void dropSessions() {
        sessions.clear();
    }

    @Override
    protected void addContexts() {
        commandApi("/api", this::handle);
    }

    void handle(HttpExchange ex, byte[] body) throws IOException {
        StandInSocial.Reader in = new StandInSocial.Reader(body);
        StandInSocial.Writer out = new StandInSocial.Writer();
        int cmd = in.u16();
        if (cmd == 0) {
            in.u16();
            in.u16();
            int version = in.u16();
            String sid = UUID.randomUUID().toString();
            sessions.add(sid);
            ex.getResponseHeaders().add("Set-Cookie", "ODCSID=" + sid + "; Path=/");
            out.u16(VERSION).u16(version == VERSION ? 0 : 1);
        } else if (cmd == 1) {
            in.u16();
            out.str(in.str().startsWith("zh") ? "請更新應用程式" : "Please update the app to use the cloud service.");
        } else if (!hasSession(ex, "ODCSID", sessions)) {
            reply(ex, 412, "text/plain", "no session".getBytes(StandardCharsets.UTF_8));
            return;
        } else if (cmd >= 0x100 && cmd <= 0x103) {
            int flag = in.u16();
            in.b.get(); // client type
            String client = in.str();
            synchronized (this) {
                if (cmd == 0x100) {
                    Job j = new Job();
                    j.id = jobs.size() + 1;
                    j.client = client;
                    j.sourceName = String.format("odc_job_%06d.tar", j.id);
                    jobs.add(j);
                    out.i32(0).i32(j.id).str(j.sourceName).str("");
                } else if (cmd == 0x101) {
                    Job j = job(in.i32());
                    String gdid = in.str(), name = in.str();
                    if (j == null || !j.client.equals(client) || j.status > 0) {
                        out.i32(-1);
                    } else {
                        j.sourceGDID = gdid;
                        j.sourceName = name;
                        j.status = 1;
                        engine.execute(() -> render(j));
                        out.i32(0);
                    }
                } else if (cmd == 0x102) {
                    List<Job> mine = new ArrayList<Job>();
                    for (Job j : jobs)
                        if (j.client.equals(client) && (flag == 1 || j.status != 4)) mine.add(j);
                    out.i32(0).u16(mine.size());
                    for (Job j : mine) {
                        out.i32(j.id);
                        out.o.write(j.status);
                        out.str(j.videoGDID).str(j.videoName);
                    }
                } else {
                    Job j = job(in.i32());
                    if (j == null || !j.client.equals(client) || j.status != 3) {
                        out.i32(-1);
                    } else {
                        j.status = 4;
                        out.i32(0);
                    }
                }
            }
        } else {
            reply(ex, 400, "text/plain", ("unknown command " + cmd).getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 200, "application/octet-stream", out.bytes());
    }

    /** The engine: takes the job from the Drive, renders it, puts the video on the Drive. */
    void render(Job j) {
        synchronized (this) {
            j.status = 2;
        }
        File dir = new File(work, "job" + j.id);
        j.dir = dir;
        int status = 5;
        try {
            StandInDrive.DriveFile src = drive.file(j.sourceGDID);
            if (src == null) throw new IOException("no Drive file " + j.sourceGDID);
            dir.mkdirs();
            untar(src.data, dir);
            Map<String, List<String[]>> job = readJob(new File(dir, "job.txt"));
            String name = job.get("name").get(0)[0];
            File mp4 = new File(dir, name + ".MP4");
            run(dir, ffmpegCommand(job, dir, mp4));
            StandInDrive.DriveFile out = drive.create(name + ".MP4");
            Files.copy(mp4.toPath(), out.data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            drive.delete(j.sourceGDID);
            synchronized (this) {
                j.videoGDID = out.id;
                j.videoName = out.name;
            }
            status = 3;
        } catch (Exception e) {
            j.log += e + "\n";
        }
        synchronized (this) {
            j.status = status;
        }
    }

    static void untar(File tar, File dir) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(tar)))) {
            byte[] hd = new byte[512];
            while (true) {
                in.readFully(hd);
                String name = field(hd, 0, 100);
                if (name.isEmpty()) return;
                long size = Long.parseLong(field(hd, 124, 12).trim(), 8);
                File f = new File(dir, new File(name).getName());
                try (OutputStream o = new FileOutputStream(f)) {
                    byte[] b = new byte[65536];
                    for (long left = size; left > 0; ) {
                        int n = in.read(b, 0, (int) Math.min(b.length, left));
                        if (n < 0) throw new EOFException(name);
                        o.write(b, 0, n);
                        left -= n;
                    }
                }
                in.skipBytes((int) ((512 - size % 512) % 512));
            }
        }
    }

    static String field(byte[] hd, int off, int len) {
        int end = off;
        while (end < off + len && hd[end] != 0) end++;
        return new String(hd, off, end - off, StandardCharsets.UTF_8);
    }

    /** key -> the values of each line with that key (the period keeps its spaces). */
    static Map<String, List<String[]>> readJob(File txt) throws IOException {
        Map<String, List<String[]>> m = new LinkedHashMap<String, List<String[]>>();
        for (String line : Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8)) {
            int i = line.indexOf('=');
            if (i < 0) continue;
            String k = line.substring(0, i), v = line.substring(i + 1);
            m.computeIfAbsent(k, x -> new ArrayList<String[]>()).add(k.equals("period") || k.equals("name") ? new String[]{v} : v.split(" "));
        }
        return m;
    }

    static final double STILL_SECONDS = 3;

    /**
     * Sources dewarped (lens axis up, 240° field) onto the equirect frame (for a square output the 3686x1843 frame,
     * cropped at 1331,307), one after another (a video whose end is negative or not after its start runs to its own end,
     * as the phone render takes it); the colour filter's gammas, the texts between their times at their
     * latitude/longitude, the logo over the blind cap at the bottom; the title before and the end page after, each
     * shown 3 s as the phone render makes them; the sources' audio at the video volume, mixed with the music's cut.
     */
    List<String> ffmpegCommand(Map<String, List<String[]>> job, File dir, File out) {
        String[] size = job.get("size").get(0)[0].split("x");
        int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
        boolean square = w == h;
        int fw = square ? 3686 : w, fh = square ? 1843 : h;
        String crop = square ? ",crop=1024:1024:1331:307" : "";
        List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
        StringBuilder g = new StringBuilder();
        List<String> segments = new ArrayList<String>();
        int input = 0;
        double volume = job.containsKey("volume") ? Double.parseDouble(job.get("volume").get(0)[0]) : 1;
        String still = "fps=30,format=yuv420p,setsar=1";
        String silence = "anullsrc=r=44100:cl=stereo,atrim=duration=";
        String title = value(job, "title", dir), end = value(job, "end", dir);
        if (title != null) {
            cmd.addAll(Arrays.asList("-loop", "1", "-framerate", "30", "-t", "" + STILL_SECONDS, "-i", title));
            g.append(String.format("[%d:v]scale=%d:%d%s,%s[v%d];%s%s[a%d];", input, fw, fh, crop, still, input, silence, STILL_SECONDS, input));
            segments.add("[v" + input + "][a" + input + "]");
            input++;
        }
        StringBuilder main = new StringBuilder();
        int mainCount = 0;
        for (String[] s : job.getOrDefault("source", Collections.<String[]>emptyList())) {
            String dewarp = String.format("v360=input=fisheye:ih_fov=240:iv_fov=240:output=equirect:pitch=-90:w=%d:h=%d,%s", fw, fh, still);
            if (s[0].equals("photo")) {
                double d = Double.parseDouble(s[4]);
                cmd.addAll(Arrays.asList("-loop", "1", "-framerate", "30", "-t", "" + d, "-i", s[1]));
                g.append(String.format("[%d:v]%s[m%d];%s%s[n%d];", input, dewarp, input, silence, d, input));
            } else {
                double a = Double.parseDouble(s[4]), b = Double.parseDouble(s[5]);
                cmd.addAll(Arrays.asList("-ss", "" + a));
                if (b >= 0 && b > a) cmd.addAll(Arrays.asList("-t", "" + (b - a)));
                cmd.addAll(Arrays.asList("-i", s[1]));
                if (s[0].equals("timelapse")) dewarp = "setpts=PTS-STARTPTS," + dewarp;
                g.append(String.format("[%d:v]%s[m%d];[%d:a]volume=%s,aresample=44100,aformat=channel_layouts=stereo[n%d];",
                        input, dewarp, input, input, volume, input));
            }
            main.append("[m").append(input).append("][n").append(input).append("]");
            mainCount++;
            input++;
        }
        g.append(main).append("concat=n=").append(mainCount).append(":v=1:a=1[mv][ma];[mv]");
        String[] color = job.containsKey("color") ? job.get("color").get(0) : new String[]{"0", "0", "0"};
        StringBuilder lut = new StringBuilder();
        for (int c = 0; c < 3; c++) {
            double gm = Double.parseDouble(color[c]);
            if (gm > 0) lut.append(lut.length() == 0 ? "lutrgb=" : ":").append("rgb".charAt(c)).append(String.format("='255*pow(val/255\\,%s)'", gm));
        }
        g.append(lut.length() > 0 ? lut : "null").append("[c0];");
        String last = "c0";
        int layer = 0;
        for (String[] t : job.getOrDefault("text", Collections.<String[]>emptyList())) {
            if (!new File(dir, t[0]).isFile()) continue;
            cmd.addAll(Arrays.asList("-i", t[0]));
            double lat = Double.parseDouble(t[1]), lng = Double.parseDouble(t[2]);
            g.append(String.format("[%s][%d:v]overlay=x=%d-w/2:y=%d-h/2:enable='between(t\\,%s\\,%s)'[c%d];", last, input,
                    (int) ((lng + 180) / 360 * fw), (int) ((90 - lat) / 180 * fh), t[3], t[4], ++layer));
            last = "c" + layer;
            input++;
        }
        String logo = value(job, "logo", dir);
        if (logo != null) {
            cmd.addAll(Arrays.asList("-i", logo));
            g.append(String.format("[%d:v]scale=%d:%d[lg];[%s][lg]overlay=0:%d[c%d];", input, fw, fh / 6, last, fh - fh / 6, ++layer));
            last = "c" + layer;
            input++;
        }
        g.append("[").append(last).append("]null").append(crop).append("[vm];");
        segments.add("[vm][ma]");
        if (end != null) {
            cmd.addAll(Arrays.asList("-loop", "1", "-framerate", "30", "-t", "" + STILL_SECONDS, "-i", end));
            g.append(String.format("[%d:v]scale=%d:%d,%s[v%d];%s%s[a%d];", input, w, h, still, input, silence, STILL_SECONDS, input));
            segments.add("[v" + input + "][a" + input + "]");
            input++;
        }
        for (String s : segments) g.append(s);
        g.append("concat=n=").append(segments.size()).append(":v=1:a=1[ov][oa]");
        String[] music = value(job, "music", dir) != null ? job.get("music").get(0) : null;
        if (music != null) {
            cmd.addAll(Arrays.asList("-ss", music[2], "-t", music[3], "-i", music[0]));
            g.append(String.format(";[%d:a]volume=%s,aresample=44100,aformat=channel_layouts=stereo[mu];[oa][mu]amix=inputs=2:duration=first[om]", input, music[1]));
        }
        cmd.addAll(Arrays.asList("-filter_complex", g.toString(), "-map", "[ov]", "-map", music != null ? "[om]" : "[oa]",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac",
                "-metadata", "comment=" + job.get("period").get(0)[0], "-movflags", "+faststart", out.getPath()));
        return cmd;
    }

    /** The file a setting names, or null when there is none ("-" or left out of the tar). */
    static String value(Map<String, List<String[]>> job, String key, File dir) {
        List<String[]> v = job.get(key);
        return v == null || !new File(dir, v.get(0)[0]).isFile() ? null : v.get(0)[0];
    }

    static void run(File dir, List<String> cmd) throws IOException, InterruptedException {
        File log = new File(dir, "ffmpeg.log");
        Process p = new ProcessBuilder(cmd).directory(dir).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .redirectErrorStream(true).redirectOutput(log).start();
        if (p.waitFor() != 0)
            throw new IOException("ffmpeg failed: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }
}
