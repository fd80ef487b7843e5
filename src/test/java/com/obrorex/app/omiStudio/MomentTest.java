/*
 * Robolectric tests that drive the app from the splash through the main grid into the camera
 * album, its photo and video viewers and its delete screen, against a StandInCamera that serves a
 * temporary directory as its card. The camera and card are static and shared by every test:
 * @Before starts the camera once and refills DCIM before each test, and @AfterClass stops it and
 * deletes the directory. Camera work completes on other threads, so the tests poll with waitFor,
 * which alternates looper idling with real sleeps. openAlbum must run first in most tests because
 * it brings the camera online and leaves the album with its list loaded.
 */
package com.obrorex.app.omiStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.STCameraCmdManager;
import com.obrorex.app.omiStudio.ui.main.MainActivity;
import com.obrorex.app.omiStudio.ui.moment.MMainActivity;
import com.obrorex.app.omiStudio.ui.moment.MomentMediaCell;
import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.moment.common.CameraMediaBrowser;
import com.obrorex.app.omiStudio.ui.moment.delete.MDeleteActivity;
import com.obrorex.app.omiStudio.ui.moment.photoViewer.MPhotoViewerActivity;
import com.obrorex.app.omiStudio.ui.moment.videoViewer.MVideoViewerActivity;
import com.obrorex.support._360.MediaThumbnailUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.camera.StandInCamera;

/** The camera album: home grid cell 3 -> MomentManager -> MMainActivity and its viewers. */
@RunWith(RobolectricTestRunner.class)
public class MomentTest {
    static StandInCamera camera;
    /**
     * Root of the camera's card; the media tree lives under its DCIM folder, as the paths asserted
     * in the tests show.
     */
    static File card;

    /** One camera for the class (its ports are not free again at once); each test gets a fresh card. */
    @Before
    public void startCamera() throws Exception {
        // Only the first test creates the directory and starts the camera; later tests fall
        // through to the refill below.
        if (camera == null) {
            card = Files.createTempDirectory("moment-card").toFile();
            camera = new StandInCamera(card);
            camera.start();
        }
        // Wipes what earlier tests added or deleted, such as the 10:25 video or BIG.MP4, so each
        // test starts from the same six media; on a missing DCIM the call just returns.
        deleteTree(new File(card, "DCIM"));
        camera.addMedia("V", at(1, 9, 50), 0); // the oldest, a single video, listed last
        camera.addMedia("P", at(1, 10, 0), 0);
        camera.addMedia("V", at(1, 10, 10), 0);
        // The last argument 2 yields two files sharing one timestamp with suffixes _1 and _2,
        // which the album shows as one group; 0 yields a single unsuffixed file, for example at(1,
        // 10, 10) gives V_20190301_101000.MP4.
        camera.addMedia("V", at(1, 10, 20), 2);
        camera.addMedia("P", at(2, 9, 0), 0);
        camera.addMedia("TL", at(2, 9, 30), 0);
    }

    @AfterClass
    public static void stopCamera() {
        camera.stop();
        deleteTree(card);
    }

    /**
     * Depth-first: children are removed before their directory. listFiles returns null for a plain
     * file or a missing path, so those are just deleted, and a failed delete is ignored.
     */
    static void deleteTree(File f) {
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) deleteTree(c);
        f.delete();
    }

    /**
     * Local time in March 2019; the camera names files from it, so at(2, 9, 30) becomes
     * TL_20190302_093000 and the cell shows 09:30.
     */
    static long at(int day, int hour, int min) {
        Calendar c = Calendar.getInstance();
        c.set(2019, Calendar.MARCH, day, hour, min, 0);
        return c.getTimeInMillis();
    }

    /** Idles the main looper with short real sleeps until done answers true (or ~timeout ms). */
    static boolean waitFor(long timeoutMs, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs main-thread work posted up to 50 ms of looper time ahead, while the sleep below
            // gives background threads real time to answer.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.call()) return true;
            Thread.sleep(20);
        }
        // One final check after the deadline, so work that finished during the last sleep still
        // counts.
        return done.call();
    }

    /** StartActivity -> MainActivity -> grid cell 3 ("Editing") -> MMainActivity with its list loaded. */
    MMainActivity openAlbum() throws Exception {
        // runSplash returns the intent that launches MainActivity.
        Intent next = StartTest.runSplash();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        GridView grid = main.findViewById(R.id.gridview);
        // The grid click needs the camera online first, otherwise the album would not start.
        assertTrue(waitFor(15000, () -> CameraSystem.getCamera().isOnline()));
        grid.getChildAt(3).performClick();
        final Intent[] album = new Intent[1];
        // The one-element array lets the lambda keep the intent it consumed from the
        // started-activity queue.
        assertTrue(waitFor(15000, () -> (album[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(MMainActivity.class.getName(), album[0].getComponent().getClassName());
        // The camera's mode must have been switched on the way into the album; the recording test
        // below checks that it stays 1 when the album is refused.
        assertEquals(2, camera.getMode());
        MMainActivity a = Robolectric.buildActivity(MMainActivity.class, album[0]).setup().get();
        // The delete button is enabled only once the media list has loaded, so it serves as the
        // readiness signal.
        assertTrue(waitFor(10000, () -> a.findViewById(R.id.btnDelete).isEnabled()));
        return a;
    }

    static void tap(View parent, View child) {
        // getLeft and getTop are relative to the parent, so this is the child's centre in the
        // parent's coordinates, where the events are dispatched.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart at one spot make a tap; idling then lets the click handler run.
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void albumListsCardByDateWithThumbnails() throws Exception {
        MMainActivity a = openAlbum();
        List<String> days = new ArrayList<>();
        for (SrcDateGroup g : SrcDateGroup.allDateGroups) {
            StringBuilder sb = new StringBuilder();
            for (SrcMedia m : g.mediaList)
                sb.append(m.cameraMedia.getName()).append(m.cameraMedia.isVideo() ? ":v" : ":p")
                        .append(m.cameraMedia.getGroupIndex() >= 0 ? "g " : " ");
            // Each day becomes a string of name, :v or :p, and g when the item belongs to a group.
            days.add(sb.toString().trim());
        }
        // newest day first; the two parts of the long video are one group, the single video none
        assertEquals("[TL_20190302_093000.MP4:v P_20190302_090000.JPG:p, V_20190301_102000_2.MP4:vg "
                + "V_20190301_102000_1.MP4:vg V_20190301_101000.MP4:v P_20190301_100000.JPG:p V_20190301_095000.MP4:v]", days.toString());
        CameraMediaBrowser browser = a.findViewById(R.id.mediaBrowser);
        List<MomentMediaCell> cells = new ArrayList<>();
        // Only visible MomentMediaCell children are taken; hidden cells and other children are
        // skipped.
        for (int i = 0; i < browser.getChildCount(); i++)
            if (browser.getChildAt(i) instanceof MomentMediaCell && browser.getChildAt(i).getVisibility() == View.VISIBLE)
                cells.add((MomentMediaCell) browser.getChildAt(i));
        assertTrue(cells.size() >= 4);
        // thumbnails: the 4002 screennails dewarped to 300x300 flat views shown in the cells
        assertTrue(waitFor(20000, () -> {
            for (MomentMediaCell c : cells) {
                Drawable d = ((ImageView) c.findViewById(R.id.ivThumbnail)).getDrawable();
                // Any cell still without a 300-wide bitmap keeps the wait going.
                if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap().getWidth() != 300) return false;
            }
            return true;
        }));
        Bitmap t = ((BitmapDrawable) ((ImageView) cells.get(0).findViewById(R.id.ivThumbnail)).getDrawable()).getBitmap();
        // Over 50 sampled colours shows a real dewarped picture and not a flat fill.
        assertTrue(colours(t) > 50);
        // At least one thumbnail request per visible cell shows that each thumbnail was fetched
        // from the camera.
        assertTrue(java.util.Collections.frequency(camera.getRequests(), "cmd=4002") >= cells.size());
    }

    /** Taps the album cell whose time reads hhmm and builds the viewer it starts. */
    <T extends Activity> T openCell(MMainActivity a, String hhmm, Class<T> viewer) throws Exception {
        // Returns the first visible cell in child order whose time matches, so a time that appears
        // on both days picks the one on the newer day.
        CameraMediaBrowser browser = a.findViewById(R.id.mediaBrowser);
        for (int i = 0; i < browser.getChildCount(); i++) {
            View c = browser.getChildAt(i);
            if (c instanceof MomentMediaCell && c.getVisibility() == View.VISIBLE
                    && hhmm.equals(((TextView) c.findViewById(R.id.tvTime)).getText().toString())) {
                // A touch through the browser, not performClick, so that the browser's own item
                // handling starts the viewer.
                tap(browser, c);
                Intent next = shadowOf(a).getNextStartedActivity();
                assertEquals(viewer.getName(), next.getComponent().getClassName());
                return Robolectric.buildActivity(viewer, next).setup().get();
            }
        }
        throw new AssertionError("no cell " + hhmm);
    }

    @Test
    public void videoViewerPlaysPausesAndSeeksThePreview() throws Exception {
        MMainActivity a = openAlbum();
        MVideoViewerActivity v = openCell(a, "10:10", MVideoViewerActivity.class);
        TextView total = v.findViewById(R.id.tvTotalTime), cur = v.findViewById(R.id.tvCurrentTime);
        SeekBar seek = v.findViewById(R.id.seekBar);
        // The preview is downloaded and opened once its total time reads 00:03, and both of its
        // side files must have been requested.
        assertTrue(waitFor(20000, () -> "00:03".equals(total.getText().toString())));
        assertTrue(camera.getRequests().contains("GET /DCIM/MOVIE/AppView/V_20190301_101000_PRE.MP4"));
        assertTrue(camera.getRequests().contains("GET /DCIM/MOVIE/AppView/V_20190301_101000.eye"));
        v.findViewById(R.id.btnPlay).performClick();
        assertTrue(waitFor(10000, () -> seek.getProgress() > 1000));
        v.findViewById(R.id.btnPause).performClick();
        // Progress is sampled, then real time and looper time pass again; an unchanged value shows
        // playback really stopped.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int paused = seek.getProgress();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(paused, seek.getProgress());
        seek.setProgress(200);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand
        // to make the viewer seek, as a user drag would.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        v.findViewById(R.id.btnPlay).performClick();
        // After resuming from 200 the progress must lie between the seek point and the paused
        // value, so playback restarted from the seek.
        assertTrue(waitFor(10000, () -> seek.getProgress() > 200 && seek.getProgress() < paused));
        assertEquals("00:00", cur.getText().toString());
        // a crop save closed from its progress view leaves the preview seekable and playable
        org.robolectric.util.ReflectionHelpers.setStaticField(AppSystem.class, "_is1024x1024Supported", true); // the encoder probe's answer; it never completes on this host
        v.findViewById(R.id.videoCropClicked).performClick();
        // Restored right after the click so that no later code or test sees the forced value.
        org.robolectric.util.ReflectionHelpers.setStaticField(AppSystem.class, "_is1024x1024Supported", false);
        v.findViewById(R.id.btnClose).performClick();
        // After the crop view closes, seeking to the start and playing must advance past 1000
        // again.
        seek.setProgress(0);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        v.findViewById(R.id.btnPlay).performClick();
        assertTrue(waitFor(10000, () -> seek.getProgress() > 1000));
        v.onBackPressed();
        assertTrue(v.isFinishing());
    }

    @Test
    public void photoViewerDewarpsTheOriginalAndSavesASnapshot() throws Exception {
        MMainActivity a = openAlbum();
        MPhotoViewerActivity v = openCell(a, "09:00", MPhotoViewerActivity.class);
        // The loading view hides once the original photo is dewarped and shown.
        assertTrue(waitFor(20000, () -> v.findViewById(R.id.loadingView).getVisibility() == View.GONE));
        assertTrue(camera.getRequests().contains("GET /DCIM/PHOTO/P_20190302_090000.JPG"));
        assertTrue(camera.getRequests().contains("GET /DCIM/PHOTO/AppView/P_20190302_090000.eye"));
        v.findViewById(R.id.onSnapshotClicked).performClick();
        v.onBackPressed(); // back waits while the snapshot is made
        assertTrue(!v.isFinishing());
        final Intent[] scan = new Intent[1];
        // The snapshot is announced by a media scanner broadcast, whose data URI is the saved
        // file's path.
        assertTrue(waitFor(20000, () -> {
            for (Intent i : shadowOf(v.getApplication()).getBroadcastIntents())
                if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) scan[0] = i;
            return scan[0] != null;
        }));
        File shot = new File(scan[0].getData().getPath());
        assertEquals("OMISnapshot/P_20190302_090000_snapshot.JPG", shot.getParentFile().getName() + "/" + shot.getName());
        Bitmap b = BitmapFactory.decodeFile(shot.getPath());
        // The snapshot is a portrait 1080x1920 frame, whatever the size of the source photo.
        assertEquals(1080, b.getWidth());
        assertEquals(1920, b.getHeight());
        assertTrue(colours(b) > 50);
    }

    /** Save dewarps the camera's photo (its EXIF carried over) into a 4096x2048 file. */
    @Test
    public void photoViewerSavesTheDewarpedPhoto() throws Exception {
        MPhotoViewerActivity v = openCell(openAlbum(), "09:00", MPhotoViewerActivity.class);
        assertTrue(waitFor(20000, () -> v.findViewById(R.id.loadingView).getVisibility() == View.GONE));
        // one photo asked for at two thumbnail sizes and then as a full image comes back at each size asked for
        List<Bitmap> got = new ArrayList<>();
        MediaThumbnailUtil util = new MediaThumbnailUtil(new MediaThumbnailUtil.MediaThumbnaiListener() {
            // A failure adds null so the count still reaches three; the size check below would
            // then throw on the null.
            public void mediaThumbnailFetcheFailed(int err, String path, double time, Object extra) { got.add(null); }
            public void mediaThumbnailFetched(Bitmap bmp, String path, double time, Object extra) { got.add(bmp); }
        });
        // Reads the viewer's private media field to reuse its preview and eye files.
        CameraMedia m = org.robolectric.util.ReflectionHelpers.<SrcMedia>getField(v, "media").cameraMedia;
        util.queueGetPhotoThumb(m.getPreFile(), null, m.getEyeFile(), 120, 120);
        util.queueGetPhotoThumb(m.getPreFile(), null, m.getEyeFile(), 80, 80);
        // After the two thumbnails of the same photo, a full image is queued at a third size.
        util.queueGetPhotoImage(m.getPreFile(), null, m.getEyeFile(), 400, 200);
        assertTrue(waitFor(20000, () -> got.size() == 3));
        assertEquals("120x120 80x80 400x200", got.get(0).getWidth() + "x" + got.get(0).getHeight() + " " + got.get(1).getWidth() + "x"
                + got.get(1).getHeight() + " " + got.get(2).getWidth() + "x" + got.get(2).getHeight());
        v.findViewById(R.id.btnSave).performClick();
        // Save finishes the viewer once the dewarped file is written.
        assertTrue(waitFor(30000, v::isFinishing));
        assertEquals(21000001, shadowOf(v).getResultCode());
        // The album's static field holds the path of the file just written.
        String out = org.robolectric.util.ReflectionHelpers.getStaticField(MMainActivity.class, "generatedFilePath");
        Bitmap b = BitmapFactory.decodeFile(out);
        assertTrue(out, b != null && b.getWidth() == 4096 && b.getHeight() == 2048);
    }

    @Test
    public void deleteRemovesChosenMediaAndSideFilesFromCardAndList() throws Exception {
        MMainActivity a = openAlbum();
        a.findViewById(R.id.btnDelete).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        MDeleteActivity d = Robolectric.buildActivity(MDeleteActivity.class, next).setup().get();
        View selector = d.findViewById(R.id.mediaSelector);
        // the video mark is on video cells only
        assertEquals(View.GONE, cellAt(selector, "09:00").findViewById(R.id.ivVideoMark).getVisibility());
        assertEquals(View.VISIBLE, cellAt(selector, "10:10").findViewById(R.id.ivVideoMark).getVisibility());
        // 10:20 is the two-part video, 10:10 and 09:50 are single videos and 09:00 is the newer
        // day's photo; tapping the group cell selects both parts.
        for (String hhmm : new String[]{"10:20", "10:10", "09:50", "09:00"}) tap(selector, cellAt(selector, hhmm));
        assertTrue(d.findViewById(R.id.btnDelete).isEnabled());
        d.findViewById(R.id.btnDelete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete button turns disabled again once the deletion completes and the selection is
        // empty.
        assertTrue(waitFor(20000, () -> !d.findViewById(R.id.btnDelete).isEnabled()));
        // Only the timelapse and the older photo remain, each with its eye file and, for the
        // timelapse, its preview.
        String kept = "[DCIM/MOVIE/AppView/TL_20190302_093000.eye, DCIM/MOVIE/AppView/TL_20190302_093000_PRE.MP4, "
                + "DCIM/MOVIE/TL_20190302_093000.MP4, DCIM/PHOTO/AppView/P_20190301_100000.eye, DCIM/PHOTO/P_20190301_100000.JPG]";
        // The wait's result is ignored so that the assertion below fails with the actual file
        // list.
        waitFor(5000, () -> kept.equals(camera.listFiles().toString())); // the side files go after the media
        assertEquals(kept, camera.listFiles().toString());
        d.onBackPressed();
        assertEquals(21000010, shadowOf(d).getResultCode());
        List<String> left = new ArrayList<>();
        // The shared list must have lost the deleted media as well, not only the card.
        for (SrcMedia m : SrcDateGroup.allMediaList) left.add(m.cameraMedia.getName());
        assertEquals("[TL_20190302_093000.MP4, P_20190301_100000.JPG]", left.toString());
    }

    /** A single video recorded right after a long video stands alone in the album and in delete. */
    @Test
    public void singleVideoAfterLongVideoStandsAlone() throws Exception {
        // Added before openAlbum, five minutes after the two-part video, on the same day.
        camera.addMedia("V", at(1, 10, 25), 0);
        MMainActivity a = openAlbum();
        StringBuilder day = new StringBuilder();
        // Index 1 is the older day, because the newest day is listed first.
        for (SrcMedia m : SrcDateGroup.allDateGroups.get(1).mediaList)
            day.append(m.cameraMedia.getName()).append(m.cameraMedia.getGroupIndex() >= 0 ? "g " : " ");
        assertEquals("V_20190301_102500.MP4 V_20190301_102000_2.MP4g V_20190301_102000_1.MP4g V_20190301_101000.MP4 "
                + "P_20190301_100000.JPG V_20190301_095000.MP4", day.toString().trim());
        a.findViewById(R.id.btnDelete).performClick();
        MDeleteActivity d = Robolectric.buildActivity(MDeleteActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        tap(d.findViewById(R.id.mediaSelector), cellAt(d.findViewById(R.id.mediaSelector), "10:25"));
        d.findViewById(R.id.btnDelete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(20000, () -> !d.findViewById(R.id.btnDelete).isEnabled()));
        // Deleting the single video must leave both parts of the neighbouring group on the card.
        assertTrue(!camera.listFiles().contains("DCIM/MOVIE/V_20190301_102500.MP4") && camera.listFiles().containsAll(java.util.Arrays.asList("DCIM/MOVIE/V_20190301_102000_1.MP4", "DCIM/MOVIE/V_20190301_102000_2.MP4")));
    }

    /** The camera's download queue: a running download that is cancelled stops writing its file, and the
     * download queued after it gets only its own progress. */
    @Test
    public void cancelledDownloadStopsAndTheNextGetsOnlyItsOwnProgress() throws Exception {
        openAlbum();
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(new File(card, "DCIM/MOVIE/BIG.MP4"), "rw")) {
            // 2L << 30 is 2,147,483,648 bytes; setLength makes the file that long, so a download
            // of it runs long enough to be cancelled midway.
            f.setLength(2L << 30);
        }
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(new File(card, "DCIM/MOVIE/NEXT.MP4"), "rw")) {
            // 64L << 20 is 67,108,864 bytes, small enough to finish within the wait.
            f.setLength(64L << 20);
        }
        com.obrorex.util.Holder<String> big = new com.obrorex.util.Holder<>();
        // Fills big with the cache path the download of BIG.MP4 writes to, so the test can watch
        // that file grow.
        com.obrorex.util.StorageUtil.lookForCacheFile(org.robolectric.RuntimeEnvironment.getApplication(), "CameraMedia", "BIG.MP4", 1, big);
        List<Float> next = new ArrayList<>();
        // Starts at 1 so that 0 can only come from onDone reporting success.
        int[] nextDone = {1};
        STCameraCmdManager m = STCameraCmdManager.getManager();
        m.queueDownloadFile("/DCIM/MOVIE/BIG.MP4", 1, progress(new ArrayList<>(), new int[1]));
        m.queueDownloadFile("/DCIM/MOVIE/NEXT.MP4", 1, progress(next, nextDone));
        File bigFile = new File(big.get());
        // Cancel only after bytes have been written, so a running download is the one cancelled.
        assertTrue(waitFor(10000, () -> bigFile.length() > 0));
        m.cancelDownload("/DCIM/MOVIE/BIG.MP4");
        assertTrue(waitFor(20000, () -> nextDone[0] == 0));
        long written;
        // Loops until the size holds still across 500 ms, meaning writing has stopped.
        do {
            written = bigFile.length();
            Thread.sleep(500);
        } while (bigFile.length() != written);
        assertTrue(written + " bytes", written < 2L << 30);
        // Progress of the second download must never decrease; a value left from the cancelled one
        // would break this order.
        for (int i = 1; i < next.size(); i++) assertTrue(next.toString(), next.get(i) >= next.get(i - 1));
        // Removes the large cache file so it does not stay on the host disk.
        bigFile.delete();
    }

    /**
     * Records every progress value into seen and the final error code into done[0].
     */
    static STCameraCmdManager.DownloadFileUpdate progress(List<Float> seen, int[] done) {
        return new STCameraCmdManager.DownloadFileUpdate() {
            public void onUpdate(float p) { seen.add(p); }
            public void onDone(int errorCode, String savePath) { done[0] = errorCode; }
        };
    }

    /** MomentManager's check: no album while the camera records (the status is asked afresh), and the camera keeps its mode. */
    @Test
    public void albumRefusedWhileRecording() throws Exception {
        Intent next = StartTest.runSplash();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(waitFor(15000, () -> CameraSystem.getCamera().isOnline()));
        // The shutter returns 0 and a recording is then in progress on the camera.
        assertEquals(0, camera.pressShutter()); // the camera's own shutter key starts a recording
        ((GridView) main.findViewById(R.id.gridview)).getChildAt(3).performClick();
        // The album is refused with the stop-recording message instead of opening.
        assertTrue(waitFor(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && main.getString(R.string.stopRecordingToContinue).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
        // No activity was started and the camera's mode is still 1, unlike the switch that
        // openAlbum sees.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(1, camera.getMode());
        // Pressed a second time because the shared camera carries its state into later tests.
        camera.pressShutter();
    }

    /**
     * Works on any container whose children hold a tvTime view; children without one, or not
     * visible, are skipped.
     */
    static View cellAt(View parent, String hhmm) {
        android.view.ViewGroup g = (android.view.ViewGroup) parent;
        for (int i = 0; i < g.getChildCount(); i++) {
            TextView t = g.getChildAt(i).findViewById(R.id.tvTime);
            if (t != null && g.getChildAt(i).getVisibility() == View.VISIBLE && hhmm.equals(t.getText().toString())) return g.getChildAt(i);
        }
        throw new AssertionError("no cell " + hhmm);
    }

    /**
     * Samples every fourth pixel in each direction, so a 300x300 bitmap gives 75 x 75 = 5625
     * samples, and counts the distinct colour values seen.
     */
    static int colours(Bitmap b) {
        java.util.Set<Integer> set = new java.util.HashSet<>();
        for (int y = 0; y < b.getHeight(); y += 4) for (int x = 0; x < b.getWidth(); x += 4) set.add(b.getPixel(x, y));
        return set.size();
    }
}
