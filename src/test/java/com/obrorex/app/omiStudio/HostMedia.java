/*
 * Makes Robolectric's media shadows answer from real files on the host by running ffprobe and
 * ffmpeg as child processes. It also supplies a content provider that plays the media index. run
 * is the one process helper, and probe builds on it to give width, height and duration; the
 * Retriever, Extractor and Player shadows all use probe. Each shadow registers what it learned
 * with its Robolectric base class before calling the base setDataSource. Retriever's content-Uri
 * form gets the file path from the provider's _data column, and Store gives each path it sees an
 * id equal to its one-based position in a list.
 */
package com.obrorex.app.omiStudio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's part under Robolectric for media files on disk: what the phone's media framework
 * (MediaMetadataRetriever, MediaPlayer) reports about a file (by its path, or its file or media index Uri),
 * read with ffprobe, and its frames,
 * decoded with ffmpeg (the shadows are named in robolectric.properties); and its media index.
 */
public final class HostMedia {
    /**
     * Holds only static members and nested classes, so it is never instantiated.
     */
    private HostMedia() {
    }

    /** Runs a command and returns its standard output. */
    static byte[] run(String... cmd) throws IOException {
        // Standard input comes from /dev/null so ffmpeg never waits on the terminal. Standard
        // error is discarded, so only standard output is captured and a full error pipe cannot
        // stall the child.
        Process p = new ProcessBuilder(cmd).redirectInput(new File("/dev/null"))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[65536];
            // Standard output is drained to the end before waitFor; a child blocked on a full
            // output pipe would otherwise never exit.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        try {
            // A non-zero exit turns into an IOException that names the whole command, and any
            // output already read is dropped.
            if (p.waitFor() != 0) throw new IOException(cmd[0] + " failed: " + String.join(" ", cmd));
        } catch (InterruptedException e) {
            // An interrupt is wrapped so callers handle a single exception type.
            throw new IOException(e);
        }
        return out.toByteArray();
    }

    /** {width, height, duration ms} of the first video stream, or null when there is none. */
    static long[] probe(String path) {
        // A null path, or one that is not a regular file, gets null without starting a process;
        // the path of a content Uri fails here for the same reason.
        if (path == null || !new File(path).isFile()) return null;
        try {
            // With nw=1:nk=1, ffprobe prints bare values one per line: the stream's width and
            // height, then the format duration. For example, "1920\n1080\n3.000000" becomes {1920,
            // 1080, 3000}.
            String[] v = new String(run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height:format=duration", "-of", "default=nw=1:nk=1", "file:" + path)).trim().split("\\s+");
            // A file with no video stream prints only its duration, so fewer than three values
            // means null; the callers rely on this to tell a sound from a video.
            if (v.length < 3) return null;
            // The duration in seconds is rounded to milliseconds. A duration of "N/A" throws
            // NumberFormatException, which also yields null.
            return new long[] {Long.parseLong(v[0]), Long.parseLong(v[1]), Math.round(Double.parseDouble(v[2]) * 1000)};
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * Registers metadata in the base shadow's table, keyed by path, then lets the base shadow take
     * the source.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        /**
         * The last path set, which getFrameAtTime decodes from.
         */
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            this.path = path;
            // A video file gets width, height, duration and the has-video flag.
            long[] info = probe(path);
            if (info != null) {
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, Long.toString(info[0]));
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, Long.toString(info[1]));
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(info[2]));
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            } else if (path != null && new File(path).isFile()) { // a sound: its duration
                try {
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(Math.round(1000 * Double.parseDouble(
                            new String(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", "file:" + path)).trim()))));
                } catch (IOException | NumberFormatException e) {
                }
            }
            // The base data source is set last, after all metadata for this path is registered.
            super.setDataSource(path);
        }

        /** A file Uri is read at its path, a content Uri at the path the media index gives for it (_data). */
        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) {
            // A file Uri's path is used as it is.
            String path = uri.getPath();
            if ("content".equals(uri.getScheme())) {
                // The query goes through the resolver to Store, which answers an id Uri with a
                // one-column row holding the path.
                try (Cursor c = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
                    // A null cursor or an empty one leaves path null, which setDataSource(String)
                    // treats as having no metadata.
                    path = c != null && c.moveToFirst() ? c.getString(0) : null;
                }
            }
            // Both Uri forms end in the String form, so they share the same probing.
            setDataSource(path);
        }

        /** The frame at timeUs (negative: the first frame), decoded by ffmpeg. */
        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            // A null path or a file without a video stream has no frame.
            if (probe(path) == null) return null;
            try {
                // -ss before -i seeks the input. A negative timeUs is clamped to 0, which gives
                // the first frame, and Locale.ROOT keeps a dot as the decimal mark; for example,
                // 1500000 µs becomes "1.500000". One frame is piped out as PNG.
                byte[] png = run("ffmpeg", "-v", "error", "-ss", String.format(Locale.ROOT, "%.6f", Math.max(0, timeUs) / 1e6),
                        "-i", "file:" + path, "-frames:v", "1", "-f", "image2pipe", "-c:v", "png", "pipe:1");
                // The PNG bytes become the returned Bitmap; a failed ffmpeg run returns null
                // instead.
                return BitmapFactory.decodeByteArray(png, 0, png.length);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** MediaExtractor on a file: its first video track as ffprobe reads it (H.264 is "video/avc"). */
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        /**
         * Adds at most one track, for the first video stream, before the base shadow takes the
         * path.
         */
        @Implementation
        @Override
        protected void setDataSource(String path) {
            long[] info = probe(path);
            if (info != null) {
                // If the codec query fails, the codec stays empty and the MIME type becomes
                // "video/".
                String codec = "";
                try {
                    codec = new String(run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                            "stream=codec_name", "-of", "default=nw=1:nk=1", "file:" + path)).trim();
                } catch (IOException e) {
                }
                // Only h264 is renamed; any other codec name is appended as it is, so "hevc" gives
                // "video/hevc".
                String mime = "h264".equals(codec) ? "video/avc" : "video/" + codec;
                // The track carries no sample data, only its format with the probed width and
                // height.
                addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat(mime, (int) info[0], (int) info[1]), new byte[0]);
            }
            super.setDataSource(path);
        }
    }

    /**
     * The video size comes from the probe taken in setDataSource; the duration is handed to the
     * base shadow.
     */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        /**
         * Null until a source is set, and also when probing fails; the size getters then answer 0.
         */
        private long[] info;

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) throws IOException {
            // The Uri's path is probed directly, so only a file Uri (or a path-like one) yields
            // info.
            info = probe(uri.getPath());
            // The duration is the probed milliseconds, with a preparation delay of 0.
            if (info != null) addMediaInfo(DataSource.toDataSource(context, uri), new MediaInfo((int) info[2], 0));
            super.setDataSource(context, uri);
        }

        @Implementation
        @Override
        protected int getVideoWidth() {
            return info == null ? 0 : (int) info[0];
        }

        @Implementation
        @Override
        protected int getVideoHeight() {
            return info == null ? 0 : (int) info[1];
        }
    }

    /** The media index (MediaStore, authority "media"): a file is found by its path (_data) under
     * an id; the id's Uri gives its path and opens it; deleting the row deletes the file. */
    public static class Store extends ContentProvider {
        /**
         * The list position plus one is a file's id: ids start at 1, and a path is added only
         * once, so it keeps its id.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns come from the caller's projection. Each row holds a single value, so
            // callers project one column, either _id or _data.
            MatrixCursor c = new MatrixCursor(projection);
            String path = pathOf(uri);
            // Only the exact selection "_data = ?" on an existing file registers the path and
            // answers its id. The first path gives 1, and asking for it again gives 1 again.
            if ("_data = ?".equals(selection) && new File(args[0]).isFile()) {
                if (!paths.contains(args[0])) paths.add(args[0]);
                c.addRow(new Object[] {paths.indexOf(args[0]) + 1L});
            } else if (path != null) {
                c.addRow(new Object[] {path});
            }
            return c;
        }

        /** The path under an id Uri, or null. */
        private String pathOf(Uri uri) {
            String id = uri.getLastPathSegment();
            // Only an all-digit last segment counts: "3" gives index 2, while anything else gives
            // -1 and so null.
            int i = id != null && id.matches("\\d+") ? Integer.parseInt(id) - 1 : -1;
            return i >= 0 && i < paths.size() ? paths.get(i) : null;
        }

        @Override
        public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            String path = pathOf(uri);
            if (path == null) throw new FileNotFoundException(uri.toString());
            // The file opens read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            // Answers 1 only when the id is in range and the file was actually removed from disk.
            // The path stays in the list, so the ids of the other files do not shift.
            int i = (int) ContentUris.parseId(uri) - 1;
            return i >= 0 && i < paths.size() && new File(paths.get(i)).delete() ? 1 : 0;
        }

        /**
         * Type lookup, insert and update are not supported: they answer null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
