package com.obrorex.app.omiStudio.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.StartTestAccess;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.ui.common.LogoManager;
import com.obrorex.app.omiStudio.ui.main.MainActivity;
import com.obrorex.app.omiStudio.ui.moment.MMainActivity;
import com.obrorex.app.omiStudio.ui.moment.integratedCutter.IntegratedCutterActivity;
import com.obrorex.app.omiStudio.ui.moment.pick.MPickActivity;
import com.obrorex.app.omiStudio.ui.moment.preview.EditLogoActivity;
import com.obrorex.app.omiStudio.ui.moment.preview.PreviewActivity;
import com.obrorex.app.omiStudio.ui.moment.preview.SelectMusicActivity;
import com.obrorex.app.omiStudio.ui.moment.preview.SoundSelectManager;
import com.obrorex.app.omiStudio.ui.moment.preview.textEditor.TextEditorActivity;
import com.obrorex.app.omiStudio.ui.moment.transfer.TransferActivity;
import com.obrorex.app.omiStudio.ui.moment.videoViewer.MVideoViewerActivity;
import com.obrorex.app.omiStudio.ui.play.FishEyeVideoPlayerActivity;
import com.obrorex.app.omiStudio.ui.play.ShareActivity;
import com.obrorex.app.omiStudio.ui.play.SquareVideoPlayerActivity;
import com.obrorex.support._360.videoGenerator._360Text;
import com.obrorex.ui.rangeseekbar.RangeSeekBar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.camera.StandInCamera;

/** Moment video, from the app's start: home grid cell 3 -> the camera album -> pick, preview, transfer. */
@RunWith(RobolectricTestRunner.class)
public class MomentVideoTest {
    static StandInCamera camera;
    static File card;

    /** One camera for the class; each test gets a fresh card and fresh phone storage. */
    @Before
    public void startCamera() throws Exception {
        File sd = Files.createTempDirectory("sdcard").toFile(); // the phone's shared storage
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(sd.getPath());
        org.robolectric.shadows.ShadowEnvironment.setIsExternalStorageEmulated(true);
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 22, 1 << 21, 1 << 21); // 8 GB free
        if (camera == null) {
            card = Files.createTempDirectory("moment-card").toFile();
            camera = new StandInCamera(card);
            camera.start();
        }
        deleteTree(new File(card, "DCIM"));
        camera.addMedia("V", at(10, 10), 0);
        camera.addMedia("P", at(10, 0), 0);
    }

    @AfterClass
    public static void stopCamera() {
        camera.stop();
        deleteTree(card);
        camera = null;
    }

    static void deleteTree(File f) {
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) deleteTree(c);
        f.delete();
    }

    static long at(int hour, int min) {
        Calendar c = Calendar.getInstance();
        c.set(2019, Calendar.MARCH, 1, hour, min, 0);
        return c.getTimeInMillis();
    }

    /** Idles the main looper with short real sleeps until done answers true (or the seconds pass). */
    static boolean idleUntil(Callable<Boolean> done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.call()) return true;
            Thread.sleep(20);
        }
        return done.call();
    }

    /** The activity that a started next, built and set up. */
    static <T extends Activity> T next(Activity a, Class<T> cls) throws Exception {
        final Intent[] i = new Intent[1];
        assertTrue(cls.getName(), idleUntil(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null, 15));
        assertEquals(cls.getName(), i[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, i[0]).setup().get();
    }

    /** StartActivity -> MainActivity -> grid cell 3 -> MomentManager -> MMainActivity with its list loaded. */
    static MMainActivity openAlbum() throws Exception {
        Intent start = StartTestAccess.runSplash();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertTrue(idleUntil(() -> CameraSystem.getCamera().isOnline(), 15));
        ((GridView) main.findViewById(R.id.gridview)).getChildAt(3).performClick();
        MMainActivity album = next(main, MMainActivity.class);
        assertTrue(idleUntil(() -> album.findViewById(R.id.btnDelete).isEnabled(), 10));
        return album;
    }

    /** Taps the visible cell under parent whose time reads hhmm. */
    static void tapCell(View parent, String hhmm) {
        ViewGroup g = (ViewGroup) parent;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            TextView t = c.findViewById(R.id.tvTime);
            if (t != null && c.getVisibility() == View.VISIBLE && hhmm.equals(t.getText().toString())) {
                float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no cell " + hhmm + " in " + StartTestAccess.screen(parent));
    }

    static String ffprobe(String path) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,width,height:format=duration:format_tags=comment:stream_side_data=side_data_type",
                "-of", "compact", path).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) sb.append(l).append('\n');
        }
        p.waitFor();
        return sb.toString();
    }

    static double duration(String probe) {
        int i = probe.indexOf("duration=");
        return Double.parseDouble(probe.substring(i + 9).split("[|\\n]")[0]);
    }

    /** Album -> video viewer (trimmed to 1.0-2.5 s) -> Save -> TransferActivity, "original" -> Start:
     * the cut of the camera's original with its eye samples, then the album plays it in the fish-eye player. */
    @Test
    public void savesTrimmedOriginalWithItsEyeData() throws Exception {
        MMainActivity album = openAlbum();
        tapCell(album.findViewById(R.id.mediaBrowser), "10:10");
        MVideoViewerActivity viewer = next(album, MVideoViewerActivity.class);
        assertTrue(idleUntil(() -> "00:03".equals(((TextView) viewer.findViewById(R.id.tvTotalTime)).getText().toString()), 20));
        RangeSeekBar range = viewer.findViewById(R.id.rangeSeekBar);
        range.setSelectedMinValue(1000);
        range.setSelectedMaxValue(2500);
        viewer.findViewById(R.id.btnSave).performClick();
        TransferActivity transfer = next(viewer, TransferActivity.class);
        assertEquals(View.VISIBLE, transfer.findViewById(R.id.saveOriginal).getVisibility()); // the 2016x2016 test clip decodes
        // "original" is chosen in full: cut and glue, the other options masked, Start shown as ready
        assertEquals(com.obrorex.app.omiStudio.ui.moment.common.GenVideoTimeUtil.VIDEO_SIZE.MERGE,
                org.robolectric.util.ReflectionHelpers.getField(transfer, "videoSize"));
        assertEquals(View.VISIBLE, transfer.findViewById(R.id.disableMask).getVisibility());
        assertEquals(0xFFFFFFFF, ((TextView) transfer.findViewById(R.id.btnStart)).getCurrentTextColor());
        transfer.findViewById(R.id.btnStart).performClick();
        assertTrue(idleUntil(transfer::isFinishing, 60));
        assertEquals(21000002, shadowOf(transfer).getResultCode());
        String out = org.robolectric.util.ReflectionHelpers.getStaticField(MMainActivity.class, "generatedFilePath");
        assertEquals("V_20190301_101000_org.MP4", new File(out).getName());
        String probe = ffprobe(out);
        assertTrue(probe, probe.contains("codec_type=video|width=2016|height=2016") && probe.contains("codec_type=audio"));
        assertEquals(1.5, duration(probe), 0.1);
        String tail = new String(Files.readAllBytes(new File(out).toPath()), "ISO-8859-1");
        assertTrue("eye samples of 1.0-2.5 s, from 0 ms", tail.contains("eye 0,") && tail.contains("\n1500,") && !tail.contains("\n1600,"));
        shadowOf(viewer).receiveResult(new Intent(viewer, TransferActivity.class), 21000002, null);
        assertTrue(viewer.isFinishing());
        shadowOf(album).receiveResult(new Intent(album, MVideoViewerActivity.class), 21000002, null);
        next(album, FishEyeVideoPlayerActivity.class);
    }

    static MMainActivity album; // the album pickVideoAndPreview opened

    /** Album -> Pick (the video; a clip of 4 s or less is kept whole) -> Next -> PreviewActivity, loaded. */
    static PreviewActivity pickVideoAndPreview() throws Exception {
        album = openAlbum();
        album.findViewById(R.id.btnPickMedia).performClick();
        MPickActivity pick = next(album, MPickActivity.class);
        tapCell(pick.findViewById(R.id.mediaSelector), "10:10");
        pick.findViewById(R.id.btnNext).performClick();
        PreviewActivity preview = next(pick, PreviewActivity.class);
        assertTrue(idleUntil(() -> preview.findViewById(R.id.loadingView).getVisibility() == View.GONE, 20));
        return preview;
    }

    /** Preview -> Save -> TransferActivity (its on-phone estimate shows a number), the given buttons -> Start:
     * the transfer screen, started. */
    static TransferActivity startTransfer(PreviewActivity preview, int... buttons) throws Exception {
        preview.findViewById(R.id.btnSave).performClick();
        TransferActivity transfer = next(preview, TransferActivity.class);
        String estimate = ((TextView) transfer.findViewById(R.id.tvExportSqureTimeEstimate)).getText().toString();
        assertTrue(estimate, estimate.matches(".*\\d.*"));
        for (int b : buttons) transfer.findViewById(b).performClick();
        transfer.findViewById(R.id.btnStart).performClick();
        return transfer;
    }

    /** startTransfer, then its end: the generated file's path. */
    static String transfer(PreviewActivity preview, int... buttons) throws Exception {
        TransferActivity transfer = startTransfer(preview, buttons);
        assertTrue("the transfer finishes", idleUntil(transfer::isFinishing, 120));
        assertEquals(21000000, shadowOf(transfer).getResultCode());
        return org.robolectric.util.ReflectionHelpers.getStaticField(MMainActivity.class, "generatedFilePath");
    }

    /** Preview -> Save -> TransferActivity, on the phone at 1080P -> Start: the story's path, after checking its streams. */
    static String renderOnPhone(PreviewActivity preview) throws Exception {
        String out = transfer(preview, R.id.btn1080p);
        assertTrue(out, new File(out).getName().matches("story_20190301_1080P(-\\d+)?\\.MP4")); // -n: a name already taken
        String probe = ffprobe(out);
        assertTrue(probe, probe.contains("codec_type=video|width=1920|height=1080|side_data|side_data_type=Spherical Mapping"));
        assertTrue(probe, probe.contains("codec_type=audio"));
        assertTrue(probe, probe.contains("tag:comment=P: "));
        assertEquals(3.0, duration(probe), 0.15);
        return out;
    }

    /** The story with the default mixed music, rendered on the phone. */
    @Test
    public void picksPreviewsAndRendersStoryOnPhone() throws Exception {
        PreviewActivity preview = pickVideoAndPreview();
        assertTrue(camera.getRequests().contains("GET /DCIM/MOVIE/AppView/V_20190301_101000_PRE.MP4"));
        // Export -> Video crop, closed while the originals download: the preview gets its clip back
        preview.findViewById(R.id.btnExport).performClick();
        ReflectionHelpers.setStaticField(AppSystem.class, "_is1024x1024Supported", true); // the encoder probe's answer; it never completes on this host
        preview.findViewById(R.id.layoutVideoCrop).performClick();
        ReflectionHelpers.setStaticField(AppSystem.class, "_is1024x1024Supported", false);
        ReflectionHelpers.<View>getField(preview, "genVideoProgressView").findViewById(R.id.btnClose).performClick();
        Object first = ReflectionHelpers.<com.obrorex.player.AVPlayer>getField(preview, "mAVPlayer").getPlayerItems().get(0);
        assertTrue(ReflectionHelpers.<Boolean>getField(first, "isLoaded"));
        renderOnPhone(preview);
        // once the player is idle, the dewarp pools' threads end
        assertTrue(idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("VideoDewarpPlayerItem")), 5)); // named by the pools' thread factory
    }

    /** Preview -> Edit text -> TextEditorActivity: add "OMI"; the rendered story shows
     * its block, projected onto the sphere, at the place the editor gave it. */
    @Test
    public void textFromTheEditorIsRenderedIntoTheStory() throws Exception {
        PreviewActivity preview = pickVideoAndPreview();
        preview.findViewById(R.id.onEditTextClicked).performClick();
        Intent edit = shadowOf(preview).peekNextStartedActivity();
        TextEditorActivity editor = next(preview, TextEditorActivity.class);
        // the host's GL surface gets its size (here GL views never draw, so the system's call is made by hand)
        ((com.obrorex.app.omiStudio.ui.util.GL360Render) org.robolectric.util.ReflectionHelpers.getField(editor, "gl360Render"))
                .onSurfaceChanged(null, 1080, 720);
        editor.findViewById(R.id.btnAddText).performClick();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText("OMI");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // the placed text follows a sideways drag, and one back
        View placed = org.robolectric.util.ReflectionHelpers.getField(editor, "editingTextView");
        int left = ((ViewGroup.MarginLayoutParams) placed.getLayoutParams()).leftMargin;
        drag(placed, 10, 60);
        assertEquals(left + 50, ((ViewGroup.MarginLayoutParams) placed.getLayoutParams()).leftMargin);
        drag(placed, 60, 10);
        assertEquals(left, ((ViewGroup.MarginLayoutParams) placed.getLayoutParams()).leftMargin);
        editor.findViewById(R.id.btnEditTextDone).performClick();
        editor.findViewById(R.id.btnBack).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(preview).receiveResult(edit, Activity.RESULT_CANCELED, null);
        assertEquals(1, TextEditorActivity.texts.size());
        String out = renderOnPhone(preview);
        _360Text t = TextEditorActivity.texts.get(0);
        android.graphics.Bitmap block = t.getTextBlock();
        assertTrue(block != null && block.getWidth() > 20 && block.getWidth() < 1920 && block.getHeight() > 5);
        int x0 = t.workingX - block.getWidth() / 2, y0 = t.workingY - block.getHeight() / 2;
        byte[] rgb = frameRgb(out, 1.5);
        int solid = 0, same = 0; // the block's opaque pixels and those the frame shows in their colour
        for (int y = 0; y < block.getHeight(); y++)
            for (int x = 0; x < block.getWidth(); x++) {
                int c = block.getPixel(x, y), fx = x0 + x, fy = y0 + y;
                if ((c >>> 24) < 250 || fx < 0 || fy < 0 || fx >= 1920 || fy >= 1080) continue;
                solid++;
                int i = (fy * 1920 + fx) * 3;
                if (Math.abs((rgb[i] & 255) - (c >> 16 & 255)) + Math.abs((rgb[i + 1] & 255) - (c >> 8 & 255))
                        + Math.abs((rgb[i + 2] & 255) - (c & 255)) < 90) same++;
            }
        assertTrue(solid + " " + same, solid > 50 && same > solid * 0.8);
    }

    /** Preview -> Title on: the preview plays the title card, the clip and the end page (9 s) and stops on the end
     * page; the story rendered on the phone is the plain story framed by them: the white title over the dimmed
     * first frame, the same clip, then the black end page. */
    @Test
    public void titleAndEndPageFrameTheStory() throws Exception {
        PreviewActivity preview = pickVideoAndPreview();
        String plain = renderOnPhone(preview);
        TextView now = preview.findViewById(R.id.tvCurrentTime), total = preview.findViewById(R.id.tvTotalTime);
        preview.findViewById(R.id.btnTitleOnOff).performClick();
        assertTrue(total.getText().toString(), idleUntil(() -> "00:09".equals(total.getText().toString()), 30));
        preview.findViewById(R.id.btnPlay).performClick();
        assertTrue(now.getText().toString(), idleUntil(() -> "00:09".equals(now.getText().toString())
                && preview.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE, 30)); // played to its end
        Object gl = org.robolectric.util.ReflectionHelpers.getField(preview, "gl360Render");
        int[] shown = stats(((java.nio.ByteBuffer) org.robolectric.util.ReflectionHelpers.getField(gl, "rawDataBufferRGB")).array(), 4);
        String out = transfer(preview, R.id.btn1080p);
        assertEquals(9.0, duration(ffprobe(out)), 0.15);
        int[] head = stats(frameRgb(plain, 0), 3), title = stats(frameRgb(out, 1.5), 3), end = stats(frameRgb(out, 8.5), 3);
        byte[] a = frameRgb(out, 4.5), b = frameRgb(plain, 1.5);
        for (int i = 0; i < a.length; i++) a[i] = (byte) Math.abs((a[i] & 255) - (b[i] & 255));
        int[] clip = stats(a, 3);
        String m = java.util.Arrays.toString(shown) + java.util.Arrays.toString(head) + java.util.Arrays.toString(title)
                + java.util.Arrays.toString(end) + java.util.Arrays.toString(clip);
        assertTrue("preview's last frame: the end page " + m, shown[1] > shown[3] * 0.8 && shown[2] > 20);
        assertTrue("title " + m, title[0] < head[0] * 0.6 && title[2] > head[2] + 500);
        assertTrue("clip " + m, clip[0] < 5);
        assertTrue("end page " + m, end[1] > end[3] * 0.9 && end[2] > 100);
    }

    /** A frame's mean byte, its counts of dark (< 30) and bright (> 220) pixels, and its pixel count. */
    static int[] stats(byte[] px, int bytesPerPixel) {
        long sum = 0;
        int dark = 0, bright = 0, n = px.length / bytesPerPixel;
        for (int i = 0; i < n * bytesPerPixel; i += bytesPerPixel) {
            int r = px[i] & 255, g = px[i + 1] & 255, b = px[i + 2] & 255;
            sum += r + g + b;
            if (r < 30 && g < 30 && b < 30) dark++;
            if (r > 220 && g > 220 && b > 220) bright++;
        }
        return new int[]{(int) (sum / Math.max(1, 3L * n)), dark, bright, n};
    }

    /** Preview -> Save -> TransferActivity, on the phone, square -> Start: the 1024x1024 story; the album plays it in
     * the square player, and Back -> "share?" OK opens the share screen, usable while online (no offline alert). */
    @Test
    public void rendersAndSharesSquareStory() throws Exception {
        // a silent square story, its folder removed while it renders: the failed copy shows as a failure
        PreviewActivity preview = pickVideoAndPreview();
        preview.findViewById(R.id.btnAudio).performClick();
        preview.findViewById(R.id.btnMute).performClick();
        TransferActivity failing = startTransfer(preview, R.id.ivPickTransferDirectly, R.id.ivToggleExportSqure);
        assertTrue(idleUntil(() -> ReflectionHelpers.getField(failing, "generator") != null, 60));
        deleteTree(new File(ReflectionHelpers.<String>getField(ReflectionHelpers.getField(failing, "generator"), "targetPath")).getParentFile());
        TextView state = ReflectionHelpers.<View>getField(failing, "genVideoProgressView").findViewById(R.id.tvGenerateProgress);
        assertTrue(idleUntil(() -> failing.getString(R.string.generateSVideoTransFailed).equals(state.getText().toString()), 120));
        assertFalse(failing.isFinishing());
        preview.findViewById(R.id.btnBack).performClick(); // the story screen left: its sound goes back to the default
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        String out = transfer(pickVideoAndPreview(), R.id.ivPickTransferDirectly, R.id.ivToggleExportSqure);
        assertTrue(out, new File(out).getName().matches("story_20190301_square(-\\d+)?\\.MP4"));
        String probe = ffprobe(out);
        assertTrue(probe, probe.contains("codec_type=video|width=1024|height=1024") && probe.contains("codec_type=audio"));
        assertEquals(3.0, duration(probe), 0.15);
        standin.services.InternetProbe internet = new standin.services.InternetProbe();
        internet.start(standin.services.HttpsStandIn.portOf("omi.internetProbeUrl"));
        try {
            shadowOf(album).receiveResult(new Intent(album, MPickActivity.class), 21000000, null);
            SquareVideoPlayerActivity player = next(album, SquareVideoPlayerActivity.class);
            player.findViewById(R.id.btnBack).performClick();
            shadowOf(album).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShareActivity share = next(album, ShareActivity.class);
            assertTrue(idleUntil(() -> share.findViewById(R.id.loadingView).getVisibility() == View.GONE, 15));
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            internet.stop();
        }
    }

    /** Preview -> cutter: the clip's thumbs dragged to 1.0-2.5 s -> Back: the story rendered on the phone lasts 1.5 s. */
    @Test
    public void cutClipShortensTheStory() throws Exception {
        PreviewActivity preview = pickVideoAndPreview();
        preview.findViewById(R.id.btnIntegratedCutter).performClick();
        IntegratedCutterActivity cutter = next(preview, IntegratedCutterActivity.class);
        android.support.v7.widget.RecyclerView clips = cutter.findViewById(R.id.recycler_view);
        assertTrue(idleUntil(() -> clips.getChildCount() > 0, 10));
        clips.getChildAt(0).findViewById(R.id.imageView).performClick();
        RangeSeekBar range = cutter.findViewById(R.id.rangeSeekBar);
        assertEquals(3000, range.getAbsoluteMaxValue().intValue());
        float w = range.getRangeSeekBarWidth(), t = (range.getWidth() - w) / 2; // a thumb's width on each side
        drag(range, t / 2, t / 2 + w / 3); // the start thumb on to 1.0 s
        drag(range, t * 1.5f + w, t * 1.5f + w - w / 6); // the end thumb back to 2.5 s
        cutter.findViewById(R.id.btnBack).performClick();
        assertTrue(cutter.isFinishing());
        assertEquals("00:02", ((TextView) preview.findViewById(R.id.tvTotalTime)).getText().toString()); // the preview plays the 1.5 s cut
        String probe = ffprobe(transfer(preview, R.id.btn1080p));
        assertTrue(probe, probe.contains("codec_type=video|width=1920|height=1080") && probe.contains("codec_type=audio"));
        assertEquals(1.5, duration(probe), 0.1);
    }

    /** A finger dragged across view from x to x2. */
    public static void drag(View view, float x, float x2) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x2, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Preview -> Audio: music only -> Choose music -> SelectMusicActivity: the last bundled track, its start
     * dragged on to a third; the story's sound is the track from that start, to the sample (its tone is steady, so
     * a start off by a fraction of a second is off in phase). */
    @Test
    public void chosenMusicIsTheStorysSound() throws Exception {
        PreviewActivity preview = pickVideoAndPreview();
        preview.findViewById(R.id.btnAudio).performClick();
        preview.findViewById(R.id.btnMusicOnly).performClick();
        preview.findViewById(R.id.btnChooseMusic).performClick();
        Intent choose = shadowOf(preview).peekNextStartedActivity();
        SelectMusicActivity select = next(preview, SelectMusicActivity.class);
        ViewGroup rows = select.findViewById(R.id.viewDefaultMusic);
        assertTrue(idleUntil(() -> rows.getChildCount() >= 8, 20));
        View row = rows.getChildAt(rows.getChildCount() - 1);
        if (row.findViewById(R.id.btnContent) == null) row = rows.getChildAt(rows.getChildCount() - 2); // the player view follows the chosen row
        row.findViewById(R.id.btnContent).performClick();
        ShadowLooper.idleMainLooper();
        View hit = select.findViewById(R.id.viewTimeRangeLHit), slider = select.findViewById(R.id.layoutSlider);
        long now = SystemClock.uptimeMillis();
        hit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        hit.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, slider.getWidth() / 3f, 0, 0));
        select.findViewById(R.id.onSaveClicked).performClick();
        assertTrue(select.isFinishing());
        double start = SoundSelectManager.getStartTimeMs() / 1000.0;
        assertTrue("start " + start, start > 5 && start < 20);
        shadowOf(preview).receiveResult(choose, 1, null);
        String out = renderOnPhone(preview);
        short[] a = pcm(out, 1), b = pcm(SoundSelectManager.getMusicUri().getPath(), start + 1);
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) { ab += a[i] * b[i]; aa += a[i] * a[i]; bb += b[i] * b[i]; }
        assertTrue("start " + start + ", correlation " + ab / Math.sqrt(aa * bb), ab / Math.sqrt(aa * bb) > 0.9);
    }

    /** Preview -> Edit text -> TextEditorActivity: its seek bar dragged to a third while the seek the editor makes as it
     * opens is on its way (the clip's decoder has taken it); once a frame is queued the main thread runs: the player goes
     * to the dragged time, not to a frame of that earlier seek. Then dragged where the player is and at once (after 0 to
     * 36 ms) to the other third, ten times: each time the player goes there (no seek is lost while the decoder takes the
     * one before). */
    @Test
    public void textEditorSeekBarMovesThePlayer() throws Exception {
        PreviewActivity preview = pickVideoAndPreview();
        preview.findViewById(R.id.onEditTextClicked).performClick();
        TextEditorActivity editor = next(preview, TextEditorActivity.class);
        com.obrorex.player.AVPlayer player = org.robolectric.util.ReflectionHelpers.getField(editor, "mAVPlayer");
        Object clip = player.getPlayerItems().get(0), frames = org.robolectric.util.ReflectionHelpers.getField(clip, "queueVFrameBuffers");
        for (int i = 0; i < 5000 && (double) org.robolectric.util.ReflectionHelpers.getField(clip, "videoSeekTime") >= 0; i++) Thread.sleep(1);
        android.widget.SeekBar seek = editor.findViewById(R.id.seekBar);
        int left = seek.getPaddingLeft();
        float third = (seek.getWidth() - left - seek.getPaddingRight()) / 3f;
        drag(seek, left, left + third); // to 1 s of the 3 s clip
        for (int i = 0; i < 5000 && ((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getField(frames, "queueFrames")).isEmpty(); i++) Thread.sleep(1);
        assertTrue("player at " + player.getCurTime(), idleUntil(() -> Math.abs(player.getCurTime() - 1) < 0.15, 5));
        for (int i = 0, at = 1; i < 10; i++, at = 3 - at) {
            drag(seek, left, left + third * at);
            Thread.sleep(i * 4);
            drag(seek, left, left + third * (3 - at));
            final int to = 3 - at;
            assertTrue(i + ": player at " + player.getCurTime(), idleUntil(() -> Math.abs(player.getCurTime() - to) < 0.15, 5));
        }
    }

    /** Preview -> Audio: music only -> Choose music -> SelectMusicActivity: Select my music -> a track on the phone's storage,
     * picked by its media index Uri: it is listed under my music with its name and length. */
    @Test
    public void phonesOwnTrackIsListed() throws Exception {
        PreviewActivity preview = pickVideoAndPreview();
        preview.findViewById(R.id.btnAudio).performClick();
        preview.findViewById(R.id.btnMusicOnly).performClick();
        preview.findViewById(R.id.btnChooseMusic).performClick();
        SelectMusicActivity select = next(preview, SelectMusicActivity.class);
        select.findViewById(R.id.btnSelectMyMusic).performClick();
        pickPhoneTrack(select, "tone.mp3");
        View row = ((ViewGroup) select.findViewById(R.id.viewMyMusic)).getChildAt(0);
        assertEquals("tone", ((TextView) row.findViewById(R.id.tvMusicName)).getText().toString());
        assertEquals("00:05", ((TextView) row.findViewById(R.id.tvMusicLength)).getText().toString());
    }

    /** A 5 s tone made at path under the phone's Music folder, given to the picker that the activity just started as
     * its media index Uri. */
    public static void pickPhoneTrack(Activity activity, String path) throws Exception {
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File track = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC), path);
        track.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=d=5", track.getPath())
                .redirectInput(new File("/dev/null")).start().waitFor());
        android.net.Uri index = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        android.database.Cursor c = activity.getContentResolver().query(index, new String[] {"_id"}, "_data = ?", new String[] {track.getPath()}, null);
        assertTrue(c.moveToFirst());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.content.ContentUris.withAppendedId(index, c.getLong(0))));
    }

    /** Preview -> title on -> Subtitle: add logo -> a picked red image -> EditLogoActivity: Save. The preview's end
     * page shows the logo, red at its middle, above the credit (the phone render keeps the fixed mark). */
    @Test
    public void addedLogoIsOnTheEndPage() throws Exception {
        PreviewActivity preview = pickVideoAndPreview();
        preview.findViewById(R.id.btnTitleOnOff).performClick();
        TextView total = preview.findViewById(R.id.tvTotalTime);
        assertTrue(idleUntil(() -> "00:09".equals(total.getText().toString()), 30));
        preview.findViewById(R.id.btnSubtitle).performClick();
        ((ViewGroup) preview.findViewById(R.id.logoContentView)).getChildAt(1).performClick(); // "add", after the default logo
        Intent pickImage = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pickImage.getAction());
        File png = new File(preview.getCacheDir(), "red.png");
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(png)) { red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        shadowOf(preview).receiveResult(pickImage, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        Intent editIntent = shadowOf(preview).peekNextStartedActivity();
        EditLogoActivity edit = next(preview, EditLogoActivity.class);
        edit.findViewById(R.id.onSaveClicked).performClick();
        shadowOf(preview).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertTrue(idleUntil(() -> !LogoManager.getCurLogo().isDefaultLogo(), 5));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the animations are made again 1 s later
        assertTrue(idleUntil(() -> org.robolectric.util.ReflectionHelpers.getField(preview, "waitingView") == null, 20));
        int w = com.obrorex.app.omiStudio.AppSystem.getSuggestPreviewDewarpWidth(), h = com.obrorex.app.omiStudio.AppSystem.getSuggestPreviewDewarpHeight();
        String ani = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(preview, "animationFileManager"), "savePath");
        android.graphics.Bitmap end = android.graphics.BitmapFactory.decodeFile(ani + "/EndFirstImg.jpg");
        assertRed(end.getPixel(w / 2, h / 2 - (int) (h * 0.23 + 0.5) / 2 - h / 20));
    }

    static void assertRed(int c) {
        assertTrue(Integer.toHexString(c), (c >> 16 & 255) > 200 && (c >> 8 & 255) < 60 && (c & 255) < 60);
    }

    /** Preview -> Theme: Warm (gammas 0.6, 0.75 and none) -> the story again: where the story rendered before the
     * filter has mid tones, red and green are raised by their gammas and blue stays. */
    @Test
    public void colourFilterTintsTheStory() throws Exception {
        PreviewActivity preview = pickVideoAndPreview();
        byte[] plain = frameRgb(renderOnPhone(preview), 1.5);
        preview.findViewById(R.id.btnTheme).performClick();
        preview.findViewById(R.id.btnFilterWarm).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        byte[] warm = frameRgb(renderOnPhone(preview), 1.5);
        double[] gamma = {0.6, 0.75, 1};
        for (int c = 0; c < 3; c++) {
            double want = 0, got = 0, n = 0;
            for (int i = c; i < plain.length; i += 3) {
                int v = plain[i] & 255;
                if (v < 40 || v > 200) continue; // the test pattern's edges: the saturated areas keep 0 and 255
                want += 255 * Math.pow(v / 255.0, gamma[c]);
                got += warm[i] & 255;
                n++;
            }
            assertEquals("colour " + c, want / n, got / n, c == 2 ? 3 : 10);
        }
    }

    /** The tone of 2 s of a file's sound from sec: its zero crossings per second, mono at 8 kHz. */
    public static double toneHz(String path, int sec) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.valueOf(sec), "-t", "2", "-i", path, "-vn",
                "-ac", "1", "-ar", "8000", "-f", "s16le", "pipe:1").redirectInput(new File("/dev/null"))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        java.nio.ShortBuffer s = java.nio.ByteBuffer.wrap(p.getInputStream().readAllBytes())
                .order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        p.waitFor();
        int z = 0;
        for (int i = 1; i < s.limit(); i++) if ((s.get(i - 1) < 0) != (s.get(i) < 0)) z++;
        return z / 2.0 / (s.limit() / 8000.0);
    }

    /** A tenth of a second of a file's sound from sec, mono at 8 kHz, decoded from the file's start (exact in time). */
    static short[] pcm(String path, double sec) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-ss", String.valueOf(sec), "-t", "0.1", "-vn",
                "-ac", "1", "-ar", "8000", "-f", "s16le", "pipe:1").redirectInput(new File("/dev/null"))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        java.nio.ShortBuffer b = java.nio.ByteBuffer.wrap(p.getInputStream().readAllBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] s = new short[b.limit()];
        b.get(s);
        p.waitFor();
        return s;
    }

    /** One frame of a video as 24-bit RGB, decoded by ffmpeg (turned as its display matrix says, unless told -noautorotate). */
    public static byte[] frameRgb(String path, double sec, String... input) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList("ffmpeg", "-v", "error", "-ss", String.valueOf(sec)));
        java.util.Collections.addAll(cmd, input);
        java.util.Collections.addAll(cmd, "-i", path, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "pipe:1");
        Process p = new ProcessBuilder(cmd).redirectInput(new File("/dev/null"))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] b = p.getInputStream().readAllBytes();
        p.waitFor();
        return b;
    }
}
