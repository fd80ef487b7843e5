package com.obrorex.app.omiStudio;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * The host's media player under Robolectric (android.media.MediaPlayer is ShadowMediaPlayer, which plays by the
 * clock): each source's duration is what ffprobe reads from the real file or stream; a source ffprobe cannot open
 * fails in setDataSource with an IOException, as on a device.
 */
final class HostMediaPlayer {
    static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(HostMediaPlayer::probe);
    }

    static ShadowMediaPlayer.MediaInfo probe(DataSource ds) {
        String src = "?";
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            src = (String) f.get(ds);
            if (src.startsWith("file:")) src = new java.net.URI(src).getPath(); // a file Uri opens its path, as on a device
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                    src).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            }
            if (p.waitFor() == 0)
                return new ShadowMediaPlayer.MediaInfo((int) (Double.parseDouble(out.toString().trim()) * 1000), 0);
        } catch (Exception e) {
            // reported below as a source that cannot be opened
        }
        return HostMediaPlayer.<RuntimeException>sneaky(new IOException("Prepare failed: " + src));
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> ShadowMediaPlayer.MediaInfo sneaky(Throwable t) throws E {
        throw (E) t;
    }
}
