// Stand-in for the device's MP4 muxer behind android.media.MediaMuxer (a Robolectric shadow), handing the file on to Debian's ffmpeg.
package standin.host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the H.264 track (Annex B access units at 30 fps, as HostMediaCodec gives them) into
 * "<path>.h264" and, on stop, has ffmpeg copy it into the MP4 at path (with the orientation hint as
 * the rotate tag: Android's hint turns the picture clockwise, ffmpeg's tag counter-clockwise). Tracks of
 * other kinds are counted and their samples dropped.
 */
@Implements(MediaMuxer.class)
public class HostMediaMuxer {
    private String path;
    private File raw;
    private OutputStream out;
    private final List<String> mimes = new ArrayList<>();
    private int rotation;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        this.path = path;
        raw = new File(path + ".h264");
        out = new FileOutputStream(raw);
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        rotation = degrees;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        mimes.add(format.getString(MediaFormat.KEY_MIME));
        return mimes.size() - 1;
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!"video/avc".equals(mimes.get(track)) || out == null) return;
        byte[] b = new byte[info.size];
        ByteBuffer d = data.duplicate();
        d.position(info.offset);
        d.get(b);
        try {
            out.write(b);
        } catch (IOException e) {
            throw new IllegalStateException("muxer: " + e.getMessage());
        }
    }

    @Implementation
    protected void stop() {
        if (out == null) return;
        try {
            out.close();
            out = null;
            Process p = new ProcessBuilder(HostMediaCodec.FFMPEG, "-nostdin", "-y", "-v", "error", "-framerate", "30",
                    "-f", "h264", "-i", "file:" + raw.getPath(), "-c", "copy", "-metadata:s:v:0", "rotate=" + (360 - rotation) % 360,
                    "-f", "mp4", "file:" + path).inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("muxer: ffmpeg failed for " + path);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("muxer: " + e.getMessage());
        } finally {
            raw.delete();
        }
    }

    @Implementation
    protected void release() {
        if (out != null) {
            try { out.close(); } catch (IOException e) { /* dropped with the file */ }
            out = null;
            raw.delete();
        }
    }
}
