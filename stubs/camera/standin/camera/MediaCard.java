// Stand-in for the 360 camera device: its SD card (media folder, file names, side files, samples).
package standin.camera;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The media folder is the card root "A:\". Photos go to DCIM/PHOTO, videos to DCIM/MOVIE. Next
 * to each media file, in the AppView sub folder: {base}.eye (attitude samples, one text line per
 * 100 ms: "ms,w,x,y,z" with the notify socket's hex words) and, for videos, {base}_PRE.MP4 (low
 * resolution proxy). Names: TYPE_yyyyMMdd_HHmmss[_N].EXT with TYPE P, V, TL, LP or LV; a video
 * longer than 60 s is split into parts _1.._N that share part _1's eye file.
 */
final class MediaCard {
    static final Pattern NAME = Pattern.compile("(V|P|TL|LP|LV)_(\\d{8})_(\\d{6})(?:_(\\d+))?\\.(\\w+)",
            Pattern.CASE_INSENSITIVE);
    static final String FFMPEG = new File("/usr/bin/ffmpeg").canExecute() ? "/usr/bin/ffmpeg" : "ffmpeg";
    static final File SAMPLES = new File(System.getProperty("java.io.tmpdir"), "standin-camera-samples-v3");
    static final int LIVE_FRAMES = 10, SAMPLE_SECONDS = 3;

    final File root;
    final File cache;

    MediaCard(File root) throws IOException {
        this.root = root.getCanonicalFile();
        this.cache = Files.createTempDirectory("standin-camera-cache").toFile();
    }

    // ---- samples made with ffmpeg, once per machine ----
    static void requireFfmpeg() {
        try {
            Process p = new ProcessBuilder(FFMPEG, "-version").redirectErrorStream(true).start();
            drain(p);
            if (p.waitFor() == 0) return;
        } catch (Exception e) {
            // reported below
        }
        throw new IllegalStateException("stand-in camera: ffmpeg not found (" + FFMPEG + "); install ffmpeg");
    }

    static synchronized void ensureSamples() throws IOException {
        if (new File(SAMPLES, "done").isFile()) return;
        requireFfmpeg();
        File t = Files.createTempDirectory("standin-camera-samples").toFile();
        String mask = "[1]format=gbrp[m];[0]format=gbrp[v];[v][m]blend=all_mode=multiply:shortest=1";
        ff(t, "-f", "lavfi", "-i", "color=white:s=2016x2016", "-frames:v", "1",
                "-vf", "format=gray,geq=lum='if(lt(hypot(X-W/2,Y-H/2),W/2-8),255,0)'", "mask.png");
        ff(t, "-f", "lavfi", "-i", "testsrc2=s=2016x2016:r=1", "-loop", "1", "-i", "mask.png",
                "-filter_complex", mask, "-frames:v", "1", "-q:v", "3", "photo.jpg");
        ff(t, "-f", "lavfi", "-i", "testsrc2=s=2016x2016:r=25:d=" + SAMPLE_SECONDS, "-loop", "1", "-i", "mask.png",
                "-f", "lavfi", "-i", "sine=f=440:d=" + SAMPLE_SECONDS, "-filter_complex", mask + ",format=yuv420p[o]",
                "-map", "[o]", "-map", "2:a", "-c:v", "libx264", "-preset", "ultrafast", "-crf", "30",
                "-c:a", "aac", "-shortest", "-movflags", "+faststart", "video.mp4");
        ff(t, "-i", "video.mp4", "-vf", "scale=800:800", "-c:v", "libx264", "-preset", "ultrafast",
                "-c:a", "aac", "-movflags", "+faststart", "pre.mp4");
        ff(t, "-f", "lavfi", "-i", "testsrc2=s=800x800:r=5", "-loop", "1", "-i", "mask.png", "-filter_complex",
                "[1]scale=800:800,format=gbrp[m];[0]format=gbrp[v];[v][m]blend=all_mode=multiply:shortest=1",
                "-frames:v", String.valueOf(LIVE_FRAMES), "-q:v", "5", "live_%02d.jpg");
        Files.write(new File(t, "done").toPath(), new byte[0]);
        if (!t.renameTo(SAMPLES) && !new File(SAMPLES, "done").isFile())
            throw new IOException("cannot store samples in " + SAMPLES);
        deleteTree(t);
    }

    static void ff(File dir, String... args) throws IOException {
        List<String> cmd = new ArrayList<String>();
        Collections.addAll(cmd, FFMPEG, "-v", "error", "-y");
        Collections.addAll(cmd, args);
        try {
            Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
            String log = drain(p);
            if (p.waitFor() != 0) throw new IOException("ffmpeg failed: " + cmd + "\n" + log);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    static String drain(Process p) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = p.getInputStream().read(buf)) > 0) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    static byte[] liveFrame(int i) throws IOException {
        return Files.readAllBytes(new File(SAMPLES, String.format("live_%02d.jpg", i % LIVE_FRAMES + 1)).toPath());
    }

    // ---- adding media ----
    static String stamp(long ms) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(ms));
    }

    /** A time stamp no media file uses yet, so every recording keeps its own time. */
    synchronized long freeTime(long ms) {
        List<String> names = new ArrayList<String>();
        for (File f : mediaFiles()) names.add(f.getName());
        ms = ms / 1000 * 1000;
        while (true) {
            String s = "_" + stamp(ms);
            boolean used = false;
            for (String n : names) used |= n.contains(s);
            if (!used) return ms;
            ms += 1000;
        }
    }

    /** Adds a photo ("P" or "LP") or a video ("V", "TL", "LV"; parts 0 = single file). Returns the names. */
    synchronized List<String> add(String prefix, long ms, int parts) throws IOException {
        ensureSamples();
        ms = freeTime(ms);
        String base = prefix.toUpperCase() + "_" + stamp(ms);
        List<String> out = new ArrayList<String>();
        if (prefix.toUpperCase().endsWith("P")) {
            File dir = new File(root, "DCIM/PHOTO");
            File jpg = copy("photo.jpg", new File(dir, base + ".JPG"));
            Files.write(jpg.toPath(), withExif(Files.readAllBytes(jpg.toPath()), ms));
            jpg.setLastModified(ms);
            writeEye(new File(dir, "AppView/" + base + ".eye"), 1);
            out.add(base + ".JPG");
            return out;
        }
        File dir = new File(root, "DCIM/MOVIE");
        for (int i = parts <= 0 ? 0 : 1; i <= Math.max(parts, 0); i++) {
            String b = i == 0 ? base : base + "_" + i;
            copy("video.mp4", new File(dir, b + ".MP4")).setLastModified(ms);
            copy("pre.mp4", new File(dir, "AppView/" + b + "_PRE.MP4"));
            if (i <= 1) writeEye(new File(dir, "AppView/" + b + ".eye"), SAMPLE_SECONDS * 10);
            out.add(b + ".MP4");
        }
        return out;
    }

    static File copy(String sample, File to) throws IOException {
        to.getParentFile().mkdirs();
        Files.copy(new File(SAMPLES, sample).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    /** The JPEG with the Exif APP1 segment a camera writes after SOI: IFD0 points at the Exif IFD, which holds
     * DateTimeOriginal (the shot's local time) and the pixel size (the samples' 2016x2016). */
    static byte[] withExif(byte[] jpg, long ms) {
        ByteBuffer b = ByteBuffer.allocate(jpg.length + 98);
        b.put(jpg, 0, 2).putShort((short) 0xFFE1).putShort((short) 96).put("Exif\0\0II".getBytes(StandardCharsets.US_ASCII));
        b.order(ByteOrder.LITTLE_ENDIAN).putShort((short) 42).putInt(8)
                .putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(0)
                .putShort((short) 3).putShort((short) 0x9003).putShort((short) 2).putInt(20).putInt(68)
                .putShort((short) 0xA002).putShort((short) 4).putInt(1).putInt(2016)
                .putShort((short) 0xA003).putShort((short) 4).putInt(1).putInt(2016).putInt(0)
                .put((new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date(ms)) + "\0").getBytes(StandardCharsets.US_ASCII))
                .put(jpg, 2, jpg.length - 2);
        return b.array();
    }

    static void writeEye(File f, int samples) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < samples; i++) sb.append(i * 100).append(',').append(StandInCamera.quaternionHex(i * 0.03)).append('\n');
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    // ---- listing ----
    /** Media files (not AppView side files) with a camera name, ordered by time then part number. */
    synchronized List<File> mediaFiles() {
        List<File> out = new ArrayList<File>();
        collect(new File(root, "DCIM"), out);
        Collections.sort(out, new Comparator<File>() {
            public int compare(File a, File b) {
                Matcher x = NAME.matcher(a.getName()), y = NAME.matcher(b.getName());
                x.matches();
                y.matches();
                int r = (x.group(2) + x.group(3)).compareTo(y.group(2) + y.group(3));
                if (r != 0) return r;
                return Integer.compare(x.group(4) == null ? 0 : Integer.parseInt(x.group(4)),
                        y.group(4) == null ? 0 : Integer.parseInt(y.group(4)));
            }
        });
        return out;
    }

    private static void collect(File dir, List<File> out) {
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            if (f.isDirectory() && !f.getName().equalsIgnoreCase("AppView")) collect(f, out);
            else if (f.isFile() && NAME.matcher(f.getName()).matches()) out.add(f);
        }
    }

    String cameraPath(File f) {
        return "A:" + f.getAbsolutePath().substring(root.getPath().length()).replace('/', '\\');
    }

    String listXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<FileList>\n");
        SimpleDateFormat tf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        for (File f : mediaFiles()) {
            Matcher m = NAME.matcher(f.getName());
            m.matches();
            String t = m.group(3);
            int secOfDay = Integer.parseInt(t.substring(0, 2)) * 3600 + Integer.parseInt(t.substring(2, 4)) * 60
                    + Integer.parseInt(t.substring(4));
            sb.append("<File>\n<NAME>").append(f.getName()).append("</NAME>\n<FPATH>").append(cameraPath(f))
                    .append("</FPATH>\n<SIZE>").append(f.length()).append("</SIZE>\n<TIMECODE>").append(secOfDay)
                    .append("</TIMECODE>\n<TIME>").append(tf.format(new Date(f.lastModified())))
                    .append("</TIME>\n<ATTR>32</ATTR>\n</File>\n");
        }
        return sb.append("</FileList>\n").toString();
    }

    /** Every file on the card, as paths relative to the root with '/'. */
    List<String> allFiles() {
        List<String> out = new ArrayList<String>();
        walk(root, out);
        Collections.sort(out);
        return out;
    }

    private void walk(File d, List<String> out) {
        File[] fs = d.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            if (f.isDirectory()) walk(f, out);
            else out.add(f.getAbsolutePath().substring(root.getPath().length() + 1));
        }
    }

    long usedBytes() {
        long n = 0;
        for (String s : allFiles()) n += new File(root, s).length();
        return n;
    }

    // ---- paths, delete, format, images ----
    /** A URL path ("/DCIM/...") or camera path ("A:\DCIM\...") to a file inside the card, or null. */
    File resolve(String path) {
        if (path == null) return null;
        if (path.length() > 1 && path.charAt(1) == ':') path = path.substring(2);
        try {
            File f = new File(root, path.replace('\\', '/')).getCanonicalFile();
            return f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes exactly the named file (the app names the side files itself). */
    synchronized boolean delete(String cameraPath) {
        File f = resolve(cameraPath);
        return f != null && f.isFile() && f.delete();
    }

    synchronized void format() throws IOException {
        File[] fs = root.listFiles();
        if (fs != null) for (File f : fs) deleteTree(f);
    }

    static void deleteTree(File f) {
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) deleteTree(c);
        f.delete();
    }

    /** A JPEG of size x size from a photo or a video's first frame; videos' _PRE fall back to the file. */
    byte[] image(String urlPath, int size) throws IOException {
        File src = resolve(urlPath);
        if (src == null || !src.isFile())
            src = resolve(urlPath.replace("/AppView/", "/").replaceFirst("_PRE(\\.\\w+)$", "$1"));
        if (src == null || !src.isFile()) return null;
        File out = new File(cache, Integer.toHexString((src.getPath() + src.length() + src.lastModified()).hashCode())
                + "_" + size + ".jpg");
        synchronized (this) {
            if (!out.isFile()) ff(cache, "-i", src.getPath(), "-frames:v", "1", "-vf", "scale=" + size + ":" + size,
                    "-q:v", "4", out.getName());
        }
        return Files.readAllBytes(out.toPath());
    }
}
