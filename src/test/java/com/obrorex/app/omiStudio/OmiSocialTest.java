/*
 * Drives the OMI Social feature end to end under Robolectric: the home screen's sixth grid cell
 * runs an internet check against InternetProbe, opens the feed activity, which lists posts from
 * StandInSocial and loads thumbnails and video details from StandInVimeo, and a row tap opens the
 * 360 player. The three servers and one generated panorama clip are shared by all tests through
 * static fields filled once in services(). Tests that change server state (probe offline, Vimeo
 * stopped, status or validity flags) put it back in finally blocks, and several reset the feed
 * activity's static allVideos list. The helpers poll by advancing the main looper while background
 * work answers.
 */
package com.obrorex.app.omiStudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.ui.main.MainActivity;
import com.obrorex.app.omiStudio.ui.omiSocial.OmiSocialMainActivity;
import com.obrorex.app.omiStudio.ui.omiSocial.SocialVideoPlayerActivity;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.services.HttpsStandIn;
import standin.services.InternetProbe;
import standin.services.StandInSocial;
import standin.services.StandInVimeo;

/** OMI Social from the home grid's cell 5: internet check, feed, thumbnails, 360 player. */
@RunWith(RobolectricTestRunner.class)
public class OmiSocialTest {
    /**
     * Static so one set of servers serves every test; tests share and mutate their state, so each
     * change must be undone before the test ends.
     */
    static StandInSocial social;
    static StandInVimeo vimeo;
    static InternetProbe probe;

    /** The stand-ins on the ports the settings name: a private video, one still processing, two public ones. */
    @BeforeClass
    public static void services() throws Exception {
        // The static fields outlive a single call, so a second call keeps the running servers
        // instead of binding the same ports again.
        if (social != null) return;
        File dir = Files.createTempDirectory("omisocial").toFile();
        // Frame 512x256 with a 64x64 box at x=224, y=96: its centre is (224+32, 96+32) = (256,
        // 128), exactly the middle of the frame, which the thumbnail check relies on.
        File src = new File(dir, "pano.mp4"); // 2:1 panorama: blue, a red patch at the front (the centre)
        // Needs ffmpeg on the path; a non-zero exit fails setup here, and its messages go to
        // ffmpeg.log in the same temp directory instead of the test output.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "color=c=blue:s=512x256:d=2:r=10",
                "-vf", "drawbox=x=224:y=96:w=64:h=64:color=red:t=fill", "-pix_fmt", "yuv420p", src.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "ffmpeg.log")).start().waitFor());
        vimeo = new StandInVimeo(dir);
        social = new StandInSocial();
        probe = new InternetProbe();
        // Each entry is id, title and Vimeo privacy; 101 is the only one set to "nobody", which
        // the refusal test expects to be reported as possibly removed.
        String[][] videos = {{"101", "Night market", "nobody"}, {"102", "Still uploading", "anybody"},
                {"103", "Harbour walk", "anybody"}, {"104", "Ridge line", "anybody"}};
        for (String[] v : videos) {
            // The same clip is uploaded for every video; later assertions fetch 1080.mp4 and
            // 1440.mp4 files and a 2160x1080.jpg picture from it.
            vimeo.upload(v[0], v[1], src, 720, 1080, 1440, 2160).privacy = v[2];
            // The 2 here is what the row shows as duration 00:02; a later post with 75 shows
            // 01:15, i.e. 75 s = 1 min 15 s.
            social.post("https://vimeo.com/" + v[0], "fb" + v[0], "User " + v[0], 1, 2, "20190301", v[1]);
        }
        // Marks 102 as still processing after upload; the player and the thumbnail loader both
        // treat this status as not playable.
        vimeo.video("102").status = "transcoding";
        // The servers start only after all videos are registered, so the first request the app
        // makes already sees the full feed.
        social.start(HttpsStandIn.portOf("omi.socialApiUrl"));
        vimeo.start(HttpsStandIn.portOf("omi.vimeoApiUrl"));
        probe.start(HttpsStandIn.portOf("omi.internetProbeUrl"));
    }

    /**
     * Runs once after all tests of the class; servers are stopped but the static fields keep their
     * objects.
     */
    @AfterClass
    public static void stopServices() {
        social.stop();
        vimeo.stop();
        probe.stop();
    }

    /**
     * Polls at most 1000 times; each round sleeps 30 ms of real time for background threads and
     * advances the main looper by 30 ms, so about 30 s of both clocks before it fails with the
     * given description.
     */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (cond.getAsBoolean()) return;
            Thread.sleep(30);
            // Advancing the looper's clock is what lets timed posts in the app fire, e.g. the
            // player's 5 s buffering delay passes within about 170 rounds.
            ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        fail(what);
    }

    /**
     * Pops the next started intent, so each call consumes it; a second call for the same start
     * returns null.
     */
    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static String latestAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert was ever shown or the latest was dismissed, so waits on a message
        // string cannot match a closed dialog.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Start, home grid cell 5, the internet check; returns the home screen. */
    static MainActivity tapSocialCell() throws Exception {
        // StartTest.runSplash supplies the intent the splash screen would hand to the home screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StartTest.runSplash()).setup().get();
        // Lets the grid lay out first; getChildAt returns only laid-out children, and index 5 is
        // the sixth cell.
        ShadowLooper.idleMainLooper();
        ((GridView) main.findViewById(R.id.gridview)).getChildAt(5).performClick();
        return main;
    }

    /** The feed screen opened from the home screen, with every row of the service listed. */
    static OmiSocialMainActivity openFeed(MainActivity main) throws Exception {
        // A one-element array because the lambda can only capture effectively final locals, yet
        // must hand the intent back.
        Intent[] it = new Intent[1];
        waitFor("feed opened", () -> (it[0] = next(main)) != null);
        OmiSocialMainActivity feed = Robolectric.buildActivity(OmiSocialMainActivity.class, it[0]).setup().get();
        ListView list = feed.findViewById(R.id.listView);
        // Waits until the adapter holds as many rows as the service has posts, so callers can
        // address any row by id.
        waitFor("rows listed", () -> list.getAdapter().getCount() == social.videoCount());
        return feed;
    }

    /**
     * Assumes the view with that id is a TextView; other types throw ClassCastException.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row of a video (newest first), scrolled into view. */
    static View row(ListView list, int dbId) throws InterruptedException {
        // Rows are newest first and ids count up from 1, so with 4 posts id 4 sits at position 0
        // and id 1 at 3; with 5 posts id 3 is at 2. Deriving it from the current count keeps
        // positions right whether or not a test has added a post.
        int pos = social.videoCount() - dbId;
        list.setSelection(pos);
        // Selection scrolls asynchronously; only rows inside the visible range exist as child
        // views.
        waitFor("row " + dbId + " shown", () -> pos >= list.getFirstVisiblePosition() && pos <= list.getLastVisiblePosition());
        // ListView children are only the visible rows, so the adapter position is shifted by the
        // first visible position.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    @Test
    public void noInternetShowsAlert() throws Exception {
        // The probe is shared; the finally block turns it back on so later tests get a working
        // internet check even if an assertion fails.
        probe.online = false;
        try {
            MainActivity main = tapSocialCell();
            String msg = main.getString(R.string.noInternetAccess);
            waitFor("no-internet alert", () -> msg.equals(latestAlert()));
            // With the check failing, no feed activity may have been started.
            assertNull(next(main));
        } finally {
            probe.online = true;
        }
    }

    @Test
    public void feedListsNewestFirstWithThumbnails() throws Exception {
        MainActivity main = tapSocialCell();
        OmiSocialMainActivity feed = openFeed(main);
        ListView list = feed.findViewById(R.id.listView);
        View row = row(list, 4);
        // The expected date is today's in yyyy/MM/dd, whatever date string was posted with the
        // video.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), text(row, R.id.tvDate));
        assertEquals("Ridge line", text(row, R.id.tvTitle));
        assertEquals("User 104", text(row, R.id.tvUserName));
        assertEquals("00:02", text(row, R.id.tvDuration));

        // The 1080-high picture, stored back on the service, turned into a thumbnail of the cell's size: the
        // panorama's front (red) in the middle, blue at the sides; cached as a PNG.
        waitFor("thumbnail URL stored", () -> social.video(4).thumbnailUrl.endsWith("/media/104/2160x1080.jpg"));
        ImageView image = row.findViewById(R.id.imageView);
        waitFor("thumbnail shown", () -> ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        Bitmap thumb = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The bitmap must match the row's measured size exactly, not the picture's 2160x1080.
        assertEquals(row.getWidth(), thumb.getWidth());
        assertEquals(row.getHeight(), thumb.getHeight());
        // The mask keeps alpha and the top four bits of each colour, so compression and scaling
        // noise below 16 per channel is ignored: the middle must read red at least 0xF0 with green
        // and blue under 0x10, and the corner likewise blue.
        assertEquals(0xFFF00000, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2) & 0xFFF0F0F0);
        assertEquals(0xFF0000F0, thumb.getPixel(0, 0) & 0xFFF0F0F0);
        // The Holder receives the cache directory that StorageUtil resolves for the helper name,
        // so the test looks where the app writes.
        Holder<String> dir = new Holder<String>();
        StorageUtil.getTargetDataPath(feed, "OmiSocialHelper", 100, dir);
        assertTrue(new File(dir.get(), "1044.thumb").isFile());

        // A video posted later, after the service lost its sessions (412, new session): reopening lists it on top.
        int dbId = social.post("https://vimeo.com/105", "fb105", "User 105", 1, 75, "20190302", "Sunrise");
        // Forces the app's next request with its old session to fail, so reopening the feed must
        // start a new session before it can list the new post.
        social.dropSessions();
        // Leaves the feed and reopens it from the same home screen, which must fetch the list
        // again to show the new post.
        feed.findViewById(R.id.btnBack).performClick();
        ((GridView) main.findViewById(R.id.gridview)).getChildAt(5).performClick();
        feed = openFeed(main);
        ListView newList = feed.findViewById(R.id.listView);
        // Waits for the title too, since the row view can exist before its data arrives.
        waitFor("new row filled", () -> newList.getChildAt(0) != null && "Sunrise".equals(text(newList.getChildAt(0), R.id.tvTitle)));
        row = row(newList, dbId);
        // The newest post must be at the very top, not merely visible.
        assertEquals(0, newList.getFirstVisiblePosition());
        assertEquals("Sunrise", text(row, R.id.tvTitle));
        assertEquals("01:15", text(row, R.id.tvDuration));
    }

    /** The thumbnail loader fetches the details of 102 (still processing) once, not over and over, and goes on to the
     * row below it (101). */
    @Test
    public void processingVideoIsFetchedOnceAndRowsBelowGetThumbnails() throws Exception {
        // Empties the feed activity's static list through reflection so earlier tests' cached
        // videos cannot spare the loader its requests.
        org.robolectric.util.ReflectionHelpers.setStaticField(OmiSocialMainActivity.class, "allVideos", new java.util.ArrayList<>()); // a new process
        // The server's request log accumulates across tests, so only the requests added during
        // this test are counted.
        int before = java.util.Collections.frequency(vimeo.requests, "/videos/102");
        OmiSocialMainActivity feed = openFeed(tapSocialCell());
        // Row 1 lies below 102, so its thumbnail appearing shows the loader moved past the
        // processing video.
        ImageView image = row(feed.findViewById(R.id.listView), 1).findViewById(R.id.imageView);
        waitFor("thumbnail below", () -> ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        MyVideoTest.settle(3500); // past the loader's 3 s retry
        // On failure the message lists every request Vimeo received.
        assertEquals(vimeo.requests.toString(), 1, java.util.Collections.frequency(vimeo.requests, "/videos/102") - before);
        feed.findViewById(R.id.btnBack).performClick();
    }

    /** With Vimeo down, the thumbnail loader asks once for the details of each video it lacks, not over and over; once
     * Vimeo is back (102 done processing meanwhile), a tap on that video still plays it. */
    @Test
    public void vimeoDownIsAskedOncePerVideoAndTapsPlayOnceBack() throws Exception {
        org.robolectric.util.ReflectionHelpers.setStaticField(OmiSocialMainActivity.class, "allVideos", new java.util.ArrayList<>()); // a new process
        // With Vimeo stopped before the feed opens, every details request fails; the finally block
        // restarts it on the same port even if opening fails.
        vimeo.stop();
        OmiSocialMainActivity feed;
        try {
            feed = openFeed(tapSocialCell());
            MyVideoTest.settle(3500); // past the loader's 3 s retry
        } finally {
            vimeo.start(HttpsStandIn.portOf("omi.vimeoApiUrl"));
        }
        java.util.List<String> asked = new java.util.ArrayList<>();
        // Each VimeoUtil log message is reduced to the text before its first colon, e.g. "Video
        // 102", naming which video was asked for.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("VimeoUtil")) asked.add(l.msg.split(":")[0]);
        // A set of the names is as large as the list only if no video was asked for twice.
        assertTrue(asked.toString(), asked.contains("Video 102") && new java.util.HashSet<>(asked).size() == asked.size());
        // Changed while the feed is open, so the tap must fetch fresh details rather than rely on
        // what the loader saw earlier.
        vimeo.video("102").status = "available";
        try {
            row(feed.findViewById(R.id.listView), 2).findViewById(R.id.imageView).performClick();
            waitFor("player opened", () -> next(feed) != null);
            feed.findViewById(R.id.btnBack).performClick();
        } finally {
            // Restores the state services() set up, and clears the static list again so the next
            // test starts without this test's cached details.
            vimeo.video("102").status = "transcoding";
            org.robolectric.util.ReflectionHelpers.setStaticField(OmiSocialMainActivity.class, "allVideos", new java.util.ArrayList<>());
        }
    }

    /** A tap on the 360 view, reported once the double-tap timeout has passed. */
    static void tap(View v) throws InterruptedException {
        // Both events use the same coordinates and lie 50 ms apart, so the view sees a single
        // short tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // Advancing 500 ms lets the double-tap detector report the single tap.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Accepts the latest dialog; it throws if no dialog was shown.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playerPlaysSwitchesAndShares() throws Exception {
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The listener fires for every new MediaPlayer, so player[0] always holds the latest one;
        // this is how the test sees the activity replace its player.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        OmiSocialMainActivity feed = openFeed(tapSocialCell());
        // Row 3 is video 103.
        row(feed.findViewById(R.id.listView), 3).findViewById(R.id.imageView).performClick();
        Intent[] it = new Intent[1];
        waitFor("player opened", () -> (it[0] = next(feed)) != null);
        SocialVideoPlayerActivity a = Robolectric.buildActivity(SocialVideoPlayerActivity.class, it[0]).setup().get();
        waitFor("prepared", () -> player[0].isPrepared());
        // On the phone's Wi-Fi: the 1440 file.
        assertTrue(player[0].getSourceUri().toString().endsWith("/media/103/1440.mp4"));
        // The clip lasts 2 s, shown as 00:02.
        assertEquals("00:02", text(a.getWindow().getDecorView(), R.id.tvTotalTime));

        a.findViewById(R.id.btnPlay).performClick();
        waitFor("playing to 00:01", () -> "00:01".equals(text(a.getWindow().getDecorView(), R.id.tvCurrentTime)));
        assertTrue(player[0].isReallyPlaying());
        a.findViewById(R.id.btnPause).performClick();
        assertFalse(player[0].isReallyPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnPlay).getVisibility());
        SeekBar seek = a.findViewById(R.id.seekBar);
        // Setting progress alone does not seek; the activity seeks when tracking stops, so the
        // test calls that callback itself.
        seek.setProgress(1500);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The seek bar's progress is in milliseconds: 1500 means 1.5 s into the clip.
        assertEquals(1500, player[0].getCurrentPositionRaw());

        // Gyro mode asks for confirmation first; only after it is accepted does the off button
        // appear.
        a.findViewById(R.id.btnGyroOn).performClick();
        confirm();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnGyroOff).getVisibility());

        // Buffering for 5 s steps down to 1080, resuming where it was.
        player[0].invokeInfoListener(701, 0);
        // Keeps the old player so the wait can tell when a new one replaces it.
        ShadowMediaPlayer slow = player[0];
        // waitFor advances the looper 30 ms a round, which lets the 5 s delay pass.
        waitFor("stepped down", () -> player[0] != slow && player[0].isPrepared());
        assertTrue(player[0].getSourceUri().toString().endsWith("/media/103/1080.mp4"));
        assertTrue(player[0].isReallyPlaying());
        // The new player must resume within 100 ms of the 1500 ms position.
        assertEquals(1500, player[0].getCurrentPositionRaw(), 100);

        // The resolution choice: 1440.
        a.findViewById(R.id.btnResolution).performClick();
        a.findViewById(R.id.layout1440P).performClick();
        waitFor("1440 loaded", () -> player[0].getSourceUri().toString().endsWith("/media/103/1440.mp4") && player[0].isPrepared());

        // VR: landscape, the controls follow the head; next (102, still processing) is refused, previous (104) plays.
        a.findViewById(R.id.btnVR).performClick();
        confirm();
        // VR mode locks the screen to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivVRNextLeft).getVisibility());
        View gl = a.findViewById(R.id.gl360LargeSurfaceView);
        // The renderer reports the heading as it draws; GL draws nothing here, so the test reports it.
        a.onAngleChanged(5);
        // The heading reported last before a tap picks the target: at -15 the tap aims at Next,
        // which is 102 and refused while it processes.
        a.onAngleChanged(-15);
        tap(gl);
        waitFor("processing refused", () -> a.getString(R.string.fileIsProcessing).equals(latestAlert()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // At 25 the tap aims at Previous, here 104, which plays at the resolution chosen before.
        a.onAngleChanged(25);
        tap(gl);
        waitFor("previous video", () -> player[0].getSourceUri().toString().endsWith("/media/104/1440.mp4") && player[0].isPrepared());
        // Leaving VR hands orientation back to the sensor.
        a.findViewById(R.id.btn360).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());

        // Shares the video now playing, which after the switch is 104, not 103 opened from the
        // feed.
        a.findViewById(R.id.btnPost).performClick();
        waitFor("share sent", () -> (it[0] = next(a)) != null);
        assertEquals(Intent.ACTION_SEND, it[0].getAction());
        assertEquals("text/plain", it[0].getType());
        assertEquals("https://vimeo.com/104", it[0].getStringExtra(Intent.EXTRA_TEXT));
        a.findViewById(R.id.btnBack).performClick();
        // Back finishes the player; the feed's back then returns to the home screen for the next
        // test.
        assertTrue(a.isFinishing());
        feed.findViewById(R.id.btnBack).performClick();
    }

    /** In VR on a feed of two videos: on the last one Previous shows and Next hides, and back on the first Next shows again. */
    @Test
    public void vrPreviousAndNextFollowTheEndsOfTheFeed() throws Exception {
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        org.robolectric.util.ReflectionHelpers.setStaticField(OmiSocialMainActivity.class, "allVideos", new java.util.ArrayList<>()); // a new process
        // Marks every post invalid except ids 3 and 4; the loop runs to the current count, so a
        // post added by another test is hidden too.
        for (int id = 1; id <= social.videoCount(); id++) social.video(id).valid = id == 3 || id == 4; // only 104 and 103 listed
        try {
            MainActivity main = tapSocialCell();
            Intent[] it = new Intent[1];
            waitFor("feed opened", () -> (it[0] = next(main)) != null);
            OmiSocialMainActivity feed = Robolectric.buildActivity(OmiSocialMainActivity.class, it[0]).setup().get();
            ListView list = feed.findViewById(R.id.listView);
            // Also waits for the first child view, as the adapter count can be right before the
            // rows are laid out.
            waitFor("two rows", () -> list.getAdapter().getCount() == 2 && list.getChildAt(0) != null);
            // Child 0 is 104, the newest and so the first of the two rows.
            list.getChildAt(0).findViewById(R.id.imageView).performClick();
            waitFor("player opened", () -> (it[0] = next(feed)) != null);
            SocialVideoPlayerActivity a = Robolectric.buildActivity(SocialVideoPlayerActivity.class, it[0]).setup().get();
            waitFor("prepared", () -> player[0].isPrepared());
            a.findViewById(R.id.btnVR).performClick();
            confirm();
            View gl = a.findViewById(R.id.gl360LargeSurfaceView);
            a.onAngleChanged(5);
            a.onAngleChanged(-15);
            tap(gl);
            // From 104 Next leads to 103, the last row of the feed.
            waitFor("last video", () -> player[0].getSourceUri().toString().contains("/media/103/") && player[0].isPrepared());
            // On the last row only Previous may show; the checks use the left-eye icons.
            assertEquals(View.VISIBLE, a.findViewById(R.id.ivVRPreviousLeft).getVisibility());
            assertEquals(View.INVISIBLE, a.findViewById(R.id.ivVRNextLeft).getVisibility());
            a.onAngleChanged(25);
            tap(gl);
            waitFor("first video", () -> player[0].getSourceUri().toString().contains("/media/104/") && player[0].isPrepared());
            assertEquals(View.INVISIBLE, a.findViewById(R.id.ivVRPreviousLeft).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.ivVRNextLeft).getVisibility());
            a.findViewById(R.id.btnBack).performClick();
            feed.findViewById(R.id.btnBack).performClick();
        } finally {
            // Restores all posts' validity and the empty static list whatever happened above.
            for (int id = 1; id <= social.videoCount(); id++) social.video(id).valid = true;
            org.robolectric.util.ReflectionHelpers.setStaticField(OmiSocialMainActivity.class, "allVideos", new java.util.ArrayList<>());
        }
    }

    @Test
    public void privateAndProcessingVideosRefused() throws Exception {
        OmiSocialMainActivity feed = openFeed(tapSocialCell());
        ListView list = feed.findViewById(R.id.listView);
        // Row 1 is 101, whose Vimeo privacy is "nobody".
        row(list, 1).findViewById(R.id.imageView).performClick();
        waitFor("private refused", () -> feed.getString(R.string.fileMayRemoved).equals(latestAlert()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Row 2 is 102, still transcoding.
        row(list, 2).findViewById(R.id.imageView).performClick();
        waitFor("processing refused", () -> feed.getString(R.string.fileIsProcessing).equals(latestAlert()));
        // Neither refused tap may start the player.
        assertNull(next(feed));
        feed.findViewById(R.id.btnBack).performClick();
    }
}
