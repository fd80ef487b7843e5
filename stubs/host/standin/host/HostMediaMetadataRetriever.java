// Stand-in for the device's media metadata reader behind android.media.MediaMetadataRetriever (a Robolectric shadow):
// for a file path it hands on to Debian's ffprobe (size, duration, title) and ffmpeg (a frame).
package standin.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Values registered through Robolectric's own API win; otherwise a file path is read with ffprobe/ffmpeg. Other
 * sources (content URIs, descriptors) keep Robolectric's behaviour.
 */
@Implements(MediaMetadataRetriever.class)
public class HostMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    private String path;
    private Map<Integer, String> probed;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = new File(path).isFile() ? path : null;
        probed = null;
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        String v = super.extractMetadata(key);
        if (v != null || path == null) return v;
        if (probed == null) probed = probe(path);
        return probed.get(key);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap b = super.getFrameAtTime(timeUs, option);
        if (b != null || path == null) return b;
        byte[] png = run("ffmpeg", "-nostdin", "-v", "error", "-ss", String.valueOf(Math.max(0, timeUs) / 1e6), "-i", path,
                "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-");
        return png == null || png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime() {
        return getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    static Map<Integer, String> probe(String path) {
        Map<Integer, String> m = new HashMap<>();
        byte[] out = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration:format_tags=title", "-of", "default=nw=1", path);
        if (out == null) return m;
        for (String line : new String(out).split("\n")) {
            String[] kv = line.trim().split("=", 2);
            if (kv.length < 2 || kv[1].equals("N/A")) continue;
            if (kv[0].equals("width")) m.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, kv[1]);
            else if (kv[0].equals("height")) m.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, kv[1]);
            else if (kv[0].equals("duration"))
                m.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.round(Double.parseDouble(kv[1]) * 1000)));
            else if (kv[0].equals("TAG:title")) m.put(MediaMetadataRetriever.METADATA_KEY_TITLE, kv[1]);
        }
        return m;
    }

    /** The program's standard output, or null when it fails. */
    static byte[] run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                byte[] b = new byte[65536];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            }
            return p.waitFor() == 0 ? out.toByteArray() : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
}
