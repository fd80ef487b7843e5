/*
 * Drives the app under Robolectric from the home screen into the local album, over media files
 * that ffmpeg writes on the host, and checks listing, filters, players, snapshot, delete and
 * share. Every test first calls openAlbum, which empties the movie and picture folders, writes
 * five files with staggered modification times, opens the album and waits for the fourth
 * thumbnail. The helpers row, rows and thumbnail read the album ListView through its adapter, with
 * media i at adapter position 2*i. play taps a row and builds the player activity that tap
 * started, and settle advances wall time and the main looper together.
 */
package com.obrorex.app.omiStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.ui.main.MainActivity;
import com.obrorex.app.omiStudio.ui.play.FishEyeVideoPlayerActivity;
import com.obrorex.app.omiStudio.ui.play.PhotoPlayerActivity;
import com.obrorex.app.omiStudio.ui.play.PlayListDeleteViewActivity;
import com.obrorex.app.omiStudio.ui.play.PlayListViewActivity;
import com.obrorex.app.omiStudio.ui.play.ShareActivity;
import com.obrorex.app.omiStudio.ui.play.SquareVideoPlayerActivity;
import com.obrorex.app.omiStudio.ui.play.VideoPlayerActivity;
import com.obrorex.support._360.VideoRotationFeeder;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;


import org.junit.Test;

import standin.services.HttpsStandIn;
import standin.services.InternetProbe;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My video (home grid cell 4): the local album, its players, snapshot, delete and share. */
@RunWith(RobolectricTestRunner.class)
public class MyVideoTest {
    /** The generator's period: from 2020-01-02 12:00 UTC for one day. */
    static final String PERIOD = "P: 1577966400000(+00:00) 86400000,166";

    /**
     * Set by openAlbum, which every test calls first, so the helpers below can assume the album
     * activity exists.
     */
    MainActivity main;
    PlayListViewActivity album;
    String movies, pictures;

    /**
     * Sleeps and idles the main looper 20 ms at a time, so real background threads get wall time
     * while messages posted up to the new clock run; ms rounds up to a step of 20, e.g. 50 gives
     * three steps, 60 ms in all, and 0 does nothing.
     */
    static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Read once when the class loads, so every file in every test is aged from the same instant;
     * ages 0 to 4000 ms space the files one second apart.
     */
    static final long NOW = System.currentTimeMillis();

    /** Makes out with ffmpeg, last modified age ms before NOW. */
    static void ffmpeg(String out, long age, String... args) throws Exception {
        // -y overwrites a file an earlier test left behind, and -v error keeps ffmpeg silent
        // unless something fails.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
        cmd.addAll(Arrays.asList(args));
        // The output path must come last; JPEG output gets the full-range yuvj420p format, every
        // other output gets yuv420p.
        cmd.addAll(Arrays.asList("-pix_fmt", out.endsWith(".jpg") ? "yuvj420p" : "yuv420p", out));
        HostMedia.run(cmd.toArray(new String[0]));
        // The album orders by this time, newest first, so each file's age fixes its row.
        new File(out).setLastModified(NOW - age);
    }

    /** From the start to the album over media made with ffmpeg, newest first: a 360 video (red
     * left half, blue right half, with the period), a 360 photo (green sky, yellow ground), a
     * square video and an original fisheye video; plus a small video the album leaves out. */
    void openAlbum() throws Exception {
        // Builds MainActivity from the intent StartTest.runSplash returns and runs it through
        // setup.
        main = Robolectric.buildActivity(MainActivity.class, StartTest.runSplash()).setup().get();
        Holder<String> dir = new Holder<>();
        // Holder works as an out parameter: the call writes the folder path into it, true for the
        // folder the videos go to and false for the pictures folder.
        StorageUtil.getTargetMediaPath(main, true, 0, dir);
        movies = dir.get();
        StorageUtil.getTargetMediaPath(main, false, 0, dir);
        pictures = dir.get();
        // Robolectric keeps one shared storage folder for the whole run: earlier tests' saves are let go.
        for (String d : new String[] {movies, pictures}) {
            MomentTest.deleteTree(new File(d));
            // mkdirs recreates the emptied folder so ffmpeg can write into it.
            new File(d).mkdirs();
        }
        // Two seconds at 10 fps, 1920x1080, with blue filling the right half from x=960; the
        // comment metadata carries PERIOD, which the album turns into the date range.
        ffmpeg(movies + "/VID_0001.mp4", 0, "-f", "lavfi", "-i", "color=c=red:s=1920x1080:r=10:d=2",
                "-vf", "drawbox=x=960:w=960:h=1080:c=blue:t=fill", "-metadata", "comment=" + PERIOD);
        // Green 2048x1024 with yellow from y=512 down; a single frame so the output is one JPEG.
        ffmpeg(pictures + "/PIC_0001.jpg", 1000, "-f", "lavfi", "-i", "color=c=green:s=2048x1024",
                "-vf", "drawbox=y=512:w=2048:h=512:c=yellow:t=fill", "-frames:v", "1");
        ffmpeg(movies + "/SQ_0001.mp4", 2000, "-f", "lavfi", "-i", "testsrc2=s=1024x1024:r=10:d=1");
        ffmpeg(movies + "/ORI_0001.mp4", 3000, "-f", "lavfi", "-i", "testsrc2=s=2016x2016:r=10:d=1");
        // The 640x360 file is the one the album leaves out, so the album shows four rows, not
        // five.
        ffmpeg(movies + "/SMALL_0001.mp4", 4000, "-f", "lavfi", "-i", "testsrc2=s=640x360:r=10:d=1");

        ((GridView) main.findViewById(R.id.gridview)).getChildAt(4).performClick();
        // Robolectric does not start activities itself, so the intent MainActivity fired for grid
        // cell 4 is taken and built here.
        album = Robolectric.buildActivity(PlayListViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Thumbnails load off the main thread; this waits up to 400 rounds of 40 ms for the last
        // row's bitmap, and thumbnail also stays null until that row exists.
        for (int i = 0; i < 400 && thumbnail(3) == null; i++) settle(40);
    }

    /**
     * Media i sits at adapter position 2*i, and odd positions are never read here; getView builds
     * a new view on each call, so it always reflects the adapter's current data.
     */
    View row(int i) {
        ListView list = album.findViewById(R.id.listView);
        return list.getAdapter().getView(2 * i, null, list);
    }

    int rows() {
        // Integer halving turns the adapter count into media rows, e.g. 8 positions give 4 rows.
        return ((ListView) album.findViewById(R.id.listView)).getAdapter().getCount() / 2;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    Bitmap thumbnail(int i) {
        // Null until row i exists and its ImageView holds a drawable; a drawable that is not a
        // BitmapDrawable makes the cast throw.
        if (rows() <= i) return null;
        BitmapDrawable d = (BitmapDrawable) ((ImageView) row(i).findViewById(R.id.imageView)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    static boolean near(int color, int expected) {
        // Each channel may differ by under 40, since yuv420p encoding and scaling shift colors;
        // ffmpeg's green lands near Color.rgb(0, 128, 0).
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    /** Taps row i's picture in the album and runs the player it starts. */
    <T extends Activity> T play(int i, Class<T> player) {
        row(i).findViewById(R.id.imageView).performClick();
        Intent intent = shadowOf(album).getNextStartedActivity();
        // Fails fast when the album picked a different player for this row.
        assertEquals(player.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(player, intent).setup().get();
    }

    /**
     * Presses the positive button of the newest dialog and drains the main looper, so the click's
     * effects are done before the next assertion.
     */
    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void albumListsVideosAndPhotosWithThumbnailsAndInfo() throws Exception {
        openAlbum();
        assertEquals(4, rows());
        String[] labels = {"FHD(1080s)", "Photo", "Square_1024", "Original"};
        for (int i = 0; i < 4; i++) assertEquals(labels[i], text(row(i), R.id.tvResolution));
        // The range comes from the PERIOD metadata, not from the file's modification time.
        assertEquals("2020/01/02 ~ 2020/01/03", text(row(0), R.id.tvDate));
        assertEquals("0:02", text(row(0), R.id.tvDuration));
        assertEquals("0:01", text(row(3), R.id.tvDuration));

        Bitmap video = thumbnail(0), photo = thumbnail(1);
        assertEquals(640, video.getWidth());
        assertEquals(360, video.getHeight());
        // At 640 wide the split falls at x=320, so x=100 lies in the red half and x=540 in the
        // blue half, both at mid-height.
        assertTrue(near(video.getPixel(100, 180), Color.RED) && near(video.getPixel(540, 180), Color.BLUE));
        assertTrue(near(photo.getPixel(320, 40), Color.rgb(0, 128, 0)) && near(photo.getPixel(320, 320), Color.YELLOW));
        assertNotNull(thumbnail(2));
        assertNotNull(thumbnail(3));

        // The filters rebuild the list: three videos under Video, only the photo under Photo.
        album.findViewById(R.id.buttonVideo).performClick();
        assertEquals(3, rows());
        album.findViewById(R.id.buttonPhoto).performClick();
        assertEquals(1, rows());
        assertEquals("Photo", text(row(0), R.id.tvResolution));
    }

    @Test
    public void playersChosenByHeightPlayPauseSeekGyroAndVr() throws Exception {
        openAlbum();
        VideoPlayerActivity v = play(0, VideoPlayerActivity.class);
        assertEquals("00:02", text(v.getWindow().getDecorView(), R.id.tvTotalTime));
        v.findViewById(R.id.btnPlay).performClick();
        // 1.2 s of playback on the 2 s clip puts the clock at 00:01.
        settle(1200);
        assertEquals("00:01", text(v.getWindow().getDecorView(), R.id.tvCurrentTime));
        assertEquals(View.VISIBLE, v.findViewById(R.id.btnPause).getVisibility());
        v.findViewById(R.id.btnPause).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.btnPlay).getVisibility());
        SeekBar seek = v.findViewById(R.id.seekBar);
        seek.setProgress(0);
        // setProgress alone does not seek; the listener's release callback is called by hand, as a
        // finger lifting off would.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        settle(200);
        assertEquals("00:00", text(v.getWindow().getDecorView(), R.id.tvCurrentTime));

        v.findViewById(R.id.btnGyroOn).performClick();
        confirm();
        assertEquals(View.VISIBLE, v.findViewById(R.id.btnGyroOff).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.btnGyroOn).getVisibility());
        v.findViewById(R.id.btnPlay).performClick();
        // Playback is started again before VR, so the later check that leaving VR pauses has
        // something to pause.
        v.findViewById(R.id.btnVR).performClick();
        confirm();
        assertEquals(View.VISIBLE, v.findViewById(R.id.vrControlLayout).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.topLayout).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, v.getRequestedOrientation());
        // Leaving VR with the 360 button pauses playback, and the controls offer Play again.
        v.findViewById(R.id.btn360).performClick();
        String at = text(v.getWindow().getDecorView(), R.id.tvCurrentTime);
        settle(1200);
        assertEquals(at, text(v.getWindow().getDecorView(), R.id.tvCurrentTime));
        assertEquals(View.VISIBLE, v.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.btnPause).getVisibility());
        // isPlaying is private, so it is read by reflection to confirm the pause took effect in
        // the model as well as on the buttons.
        assertFalse((Boolean) org.robolectric.util.ReflectionHelpers.getField(v, "isPlaying"));
        v.findViewById(R.id.btnBack).performClick();

        play(1, PhotoPlayerActivity.class);
        SquareVideoPlayerActivity square = play(2, SquareVideoPlayerActivity.class);
        square.findViewById(R.id.btnPlay).performClick();
        settle(600);
        assertEquals("00:01", text(square.getWindow().getDecorView(), R.id.tvCurrentTime));

        // The 2016x2016 file opens the fisheye player, the 1024x1024 one the square player.
        FishEyeVideoPlayerActivity fisheye = play(3, FishEyeVideoPlayerActivity.class);
        assertEquals("00:01", text(fisheye.getWindow().getDecorView(), R.id.tvTotalTime));
        assertTrue(VideoRotationFeeder.isUsingEye());
        fisheye.findViewById(R.id.btnOmiOnOff).performClick();
        assertFalse(VideoRotationFeeder.isUsingEye());
        // The second click toggles the eye mode back on the static VideoRotationFeeder state,
        // which outlives this activity.
        fisheye.findViewById(R.id.btnOmiOnOff).performClick();
    }

    @Test
    public void photoSnapshotIsSavedAsTheViewShowsIt() throws Exception {
        openAlbum();
        PhotoPlayerActivity photo = play(1, PhotoPlayerActivity.class);
        photo.findViewById(R.id.btnSnapshot).performClick();
        // The snapshot goes into an OMISnapshot subfolder, named after the photo with a
        // _snapshot.JPG suffix.
        File shot = new File(pictures + "/OMISnapshot/PIC_0001_snapshot.JPG");
        // Saving runs in the background; this waits up to 200 rounds of 50 ms for the file, and
        // the extra settle gives the write and the hiding of the loading view time to finish.
        for (int i = 0; i < 200 && !shot.exists(); i++) settle(50);
        settle(100);
        Bitmap b = BitmapFactory.decodeFile(shot.getPath());
        // The snapshot is the portrait 1080x1920 view, with the green sky near the top and yellow
        // ground near the bottom.
        assertEquals(1080, b.getWidth());
        assertEquals(1920, b.getHeight());
        assertTrue(near(b.getPixel(540, 100), Color.rgb(0, 128, 0)) && near(b.getPixel(540, 1820), Color.YELLOW));
        assertEquals(View.GONE, photo.findViewById(R.id.loadingView).getVisibility());
    }

    @Test
    public void deleteRemovesChosenFilesFromFolderAndList() throws Exception {
        openAlbum();
        // an mp4 the retriever can't read, as a device's refuses a corrupt file, is left out of the delete list
        File bad = new File(movies + "/BAD_0001.mp4");
        Files.write(bad.toPath(), new byte[] {1, 2, 3});
        // Makes the shadow retriever throw for this path, as a real one does on a file it cannot
        // parse.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.getPath()), new RuntimeException("setDataSource failed"));
        album.findViewById(R.id.btnDelete).performClick();
        Intent intent = shadowOf(album).getNextStartedActivity();
        PlayListDeleteViewActivity delete = Robolectric.buildActivity(PlayListDeleteViewActivity.class, intent).setup().get();
        ListView list = delete.findViewById(R.id.listView);
        // Positions 4 and 6 are the third and fourth media, the square and original videos, since
        // the bad file is left out of this list.
        list.getAdapter().getView(4, null, list).findViewById(R.id.imageView).performClick();
        list.getAdapter().getView(6, null, list).findViewById(R.id.imageView).performClick();
        delete.findViewById(R.id.btnDelete).performClick();
        confirm();
        assertFalse(new File(movies + "/ORI_0001.mp4").exists());
        assertFalse(new File(movies + "/SQ_0001.mp4").exists());
        assertTrue(new File(movies + "/VID_0001.mp4").exists());
        // Two media remain at two adapter positions each.
        assertEquals(4, list.getAdapter().getCount());

        delete.findViewById(R.id.btnBack).performClick();
        // Robolectric does not deliver activity results, so the delete screen's result code is
        // handed to the album by hand.
        shadowOf(album).receiveResult(intent, shadowOf(delete).getResultCode(), null);
        assertEquals(2, rows());
        assertEquals("Photo", text(row(1), R.id.tvResolution));
        album.findViewById(R.id.buttonVideo).performClick();
        assertEquals(1, rows()); // the video left
        album.findViewById(R.id.buttonPhoto).performClick();
        assertEquals(1, rows()); // the photo
    }

    @Test
    public void shareFromThePlayerOpensShareActivity() throws Exception {
        InternetProbe internet = new InternetProbe();
        // The probe runs on the port HttpsStandIn gives for omi.internetProbeUrl and is stopped in
        // finally, even when an assertion fails.
        internet.start(HttpsStandIn.portOf("omi.internetProbeUrl"));
        try {
            openAlbum();
            VideoPlayerActivity v = play(0, VideoPlayerActivity.class);
            v.findViewById(R.id.btnPost).performClick();
            Intent share = null;
            // The share screen starts only after background work, so this polls up to 100 rounds
            // of 50 ms for the started intent.
            for (int i = 0; i < 100 && share == null; i++) {
                settle(50);
                share = shadowOf(v).getNextStartedActivity();
            }
            assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
            ShareActivity s = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
            assertEquals(View.VISIBLE, s.findViewById(R.id.fbLayout).getVisibility());
            assertEquals(View.VISIBLE, s.findViewById(R.id.youtubeLayout).getVisibility());
            // For this video, Facebook and YouTube are offered and Instagram is not.
            assertEquals(View.GONE, s.findViewById(R.id.instagramLayout).getVisibility());
        } finally {
            internet.stop();
        }
    }

    @Test
    public void fisheyeOriginalExportsA360VideoAndSharesIt() throws Exception {
        InternetProbe internet = new InternetProbe();
        internet.start(HttpsStandIn.portOf("omi.internetProbeUrl"));
        try {
            openAlbum();
            FishEyeVideoPlayerActivity fisheye = play(3, FishEyeVideoPlayerActivity.class);
            fisheye.findViewById(R.id.btnPost).performClick();
            // Confirms the export dialog, after which 1080P is chosen as the output size.
            confirm();
            fisheye.findViewById(R.id.tvSR1080P).performClick();
            // The export is real work; this waits up to 3000 rounds of 40 ms for the player to
            // finish itself.
            for (int i = 0; i < 3000 && !fisheye.isFinishing(); i++) settle(40);
            String out = movies + "/ORI__1080P.MP4";
            assertEquals(out, PlayListViewActivity.shareFilePath);
            // Compact ffprobe output puts each stream on one line with its side data, then the
            // format line, whose duration comes last.
            String probe = new String(HostMedia.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height"
                    + ":format=duration:stream_side_data=side_data_type", "-of", "compact", out));
            assertTrue(probe, new File(out).length() > 10000 && probe.contains("codec_type=audio")
                    && probe.contains("codec_type=video|width=1920|height=1080|side_data|side_data_type=Spherical Mapping"));
            // Takes the text after the last field's "duration=" and expects about one second,
            // matching the one-second source.
            assertEquals(1.0, Double.parseDouble(probe.substring(probe.indexOf("duration=") + 9).trim()), 0.1);

            // The fisheye player's result is passed to the album by hand; the album then starts a
            // VideoPlayerActivity for the export, which moves on to sharing.
            shadowOf(album).receiveResult(fisheye.getIntent(), shadowOf(fisheye).getResultCode(), null);
            Intent intent = shadowOf(album).getNextStartedActivity();
            VideoPlayerActivity v = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
            Intent share = null;
            for (int i = 0; i < 100 && share == null; i++) {
                settle(50);
                share = shadowOf(v).getNextStartedActivity();
            }
            assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
            ShareActivity s = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
            // filePath is a private static field, read by reflection to confirm that the exported
            // file is what gets shared.
            assertEquals(out, org.robolectric.util.ReflectionHelpers.getStaticField(ShareActivity.class, "filePath"));
            assertEquals(View.VISIBLE, s.findViewById(R.id.youtubeLayout).getVisibility());
        } finally {
            internet.stop();
            new File(movies + "/ORI__1080P.MP4").delete(); // the album folder outlives the test
        }
    }
}
