package com.obrorex.app.omiStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.GridView;

import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.ui.instantSharing.InstantSharingManager;
import com.obrorex.app.omiStudio.ui.instantSharing.pick.ISPickActivity;
import com.obrorex.app.omiStudio.ui.instantSharing.adjust.ISAdjustPanLengthActivity;
import com.obrorex.app.omiStudio.ui.instantSharing.edit.ISEditAudioColorActivity;
import com.obrorex.app.omiStudio.ui.instantSharing.edit.ISEditAudioColorActivity2;
import com.obrorex.app.omiStudio.ui.instantSharing.preview.ISShareStoryActivity;
import com.obrorex.app.omiStudio.ui.instantSharing.preview.ISShareYTActivity;
import com.obrorex.app.omiStudio.ui.main.MainActivity;
import com.obrorex.app.omiStudio.moment.MomentVideoTest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.camera.StandInCamera;

/** Instant sharing: home grid cell 2 -> InstantSharingManager.show -> ISPickActivity -> share screens. */
@RunWith(RobolectricTestRunner.class)
public class InstantSharingTest {
    /**
     * Started by the first test and kept static for the whole class, so later tests reuse the
     * running camera; stopCamera stops it.
     */
    static StandInCamera camera;
    static File card;

    @Before
    public void startCamera() throws Exception {
        // The card directory and camera are made only once; the steps after this run before every
        // test.
        if (camera == null) {
            card = Files.createTempDirectory("is-card").toFile();
            camera = new StandInCamera(card);
            camera.start();
        }
        // DCIM is wiped each time, so every test starts with exactly the two files added below,
        // even after a test overwrote the clip.
        MomentTest.deleteTree(new File(card, "DCIM"));
        // A photo first, then a video, both on the first day; openPick expects the pick screen to
        // select exactly these two.
        camera.addMedia("P", MomentTest.at(1, 10, 0), 0);
        camera.addMedia("V", MomentTest.at(1, 10, 10), 0);
        // The three share-target packages count as installed, so the platform choices find their
        // apps.
        for (String pkg : new String[]{"com.instagram.android", "com.facebook.katana", "com.google.android.youtube"}) {
            PackageInfo p = new PackageInfo();
            p.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
        }
        // With the static manager cleared, the app behaves as a fresh process and does not see the
        // previous test's share.
        ReflectionHelpers.setStaticField(InstantSharingManager.class, "manager", null); // a new process
        // as on a phone, the app's external files lie under the external storage (the FileProvider's root)
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        while (!root.getName().equals("Android")) root = root.getParentFile();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(root.getParentFile().toPath());
        // Also run before each test, because the cache may still hold roots from another test
        // class.
        clearProviderRoots();
    }

    /** A share left open would be resumed by the next test class's start. */
    @org.junit.After
    public void leaveTheShare() {
        // Read through the static field so share files are removed only when this test actually
        // made a manager.
        if (ReflectionHelpers.getStaticField(InstantSharingManager.class, "manager") != null)
            InstantSharingManager.getManager().removeSharingFiles();
    }

    /** FileProvider keeps its roots in a static cache, which would outlive this test's storage. */
    @org.junit.After
    public void clearProviderRoots() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    @AfterClass
    public static void stopCamera() {
        // Runs once after all tests; the card folder, including everything it served, is deleted
        // after the camera stops.
        camera.stop();
        MomentTest.deleteTree(card);
    }

    /**
     * Delegates to MomentTest.waitFor, with ms as the timeout.
     */
    static boolean waitFor(long ms, Callable<Boolean> done) throws Exception { return MomentTest.waitFor(ms, done); }

    static String ffprobe(String path) throws Exception {
        // Compact output puts one line per stream and one for the format, like
        // "stream|codec_type=video|width=1920|...", and the tests match substrings of it. Standard
        // error is merged into the text, and the exit code is not checked.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,width,height:stream_side_data=rotation:format=duration", "-of", "compact", path)
                .redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) sb.append(l).append('\n');
        }
        p.waitFor();
        return sb.toString();
    }

    /** The app's start to the pick screen with its media loaded. */
    ISPickActivity openPick() throws Exception {
        // runSplash answers the intent the splash screen moves on to; MainActivity is built from
        // it.
        Intent next = StartTest.runSplash();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // Grid cell 2 is clicked only after the camera reports online.
        assertTrue(waitFor(15000, () -> CameraSystem.getCamera().isOnline()));
        ((GridView) main.findViewById(R.id.gridview)).getChildAt(2).performClick();
        final Intent[] pick = new Intent[1];
        // The lambda cannot assign a local variable, so the started intent is kept in a
        // one-element array.
        assertTrue(waitFor(15000, () -> (pick[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(ISPickActivity.class.getName(), pick[0].getComponent().getClassName());
        assertEquals(2, camera.getMode());
        ISPickActivity a = Robolectric.buildActivity(ISPickActivity.class, pick[0]).setup().get();
        // The screen's selected list is read once and then polled as the screen fills it in the
        // background.
        java.util.List<?> picked = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mediaSelector"), "selectedMediaList");
        assertTrue(waitFor(15000, () -> picked.size() == 2)); // the first day's media, picked by the screen itself
        return a;
    }

    /** Picks the platform button, closes the panel and goes on; answers the started share screen. */
    static <T extends Activity> T next(ISPickActivity pick, int button, Class<T> screen) {
        // The order follows the screen: open the platform panel, choose the platform, confirm,
        // then Next, which starts the share screen for that platform.
        pick.findViewById(R.id.btnSelectPlatform).performClick();
        pick.findViewById(button).performClick();
        pick.findViewById(R.id.onSelectPlatformDone).performClick();
        pick.findViewById(R.id.btnNext).performClick();
        Intent i = shadowOf(pick).getNextStartedActivity();
        // The started screen must be the class expected for the chosen platform before it is built
        // and set up.
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    static File sharingDir() {
        // The sharing folder is the parent of the manager's share-list file, which is where
        // videos.json is written.
        return new File(ReflectionHelpers.getField(InstantSharingManager.getManager(), "shareListFile").toString()).getParentFile();
    }

    /** Pick -> Instagram story -> both outputs generated; answers the story screen. */
    ISShareStoryActivity generateStory() throws Exception {
        return generateStory(R.id.btnIGStory);
    }

    ISShareStoryActivity generateStory(int platform) throws Exception {
        ISShareStoryActivity story = next(openPick(), platform, ISShareStoryActivity.class);
        File json = new File(sharingDir(), "videos.json");
        // Generation finishes when videos.json exists, the share button is laid out and both
        // outputs are listed; the wait allows up to 120 s.
        assertTrue(waitFor(120000, () -> json.isFile() && story.findViewById(R.id.btnShare) != null
                && InstantSharingManager.getManager().getSharingMediaList().size() == 2));
        return story;
    }

    static File output(int i) {
        // The index follows the picked order: in a story, 0 is the photo and 1 is the video.
        return new File(InstantSharingManager.getManager().getSharingMediaList().get(i).localPath);
    }

    @Test
    public void storyOfPhotoAndVideoIsGenerated() throws Exception {
        ISShareStoryActivity story = generateStory();
        assertEquals(story.getString(R.string.currentConnection, "WIFI"), // the banner: the phone's Wi-Fi
                ((android.widget.TextView) story.findViewById(R.id.tvInternetCheck)).getText().toString());
        String json = new String(Files.readAllBytes(new File(sharingDir(), "videos.json").toPath()));
        // The photo comes first as mediaType 1 (.jpg) and the video second as mediaType 0 (.mp4);
        // each name is six digits, then _ and its index.
        assertTrue(json, json.matches("\\{\"mediaList\":\\[\\{\"isShareClicked\":false,\"fileName\":\"\\d{6}_0\\.jpg\",\"mediaType\":1},"
                + "\\{\"isShareClicked\":false,\"fileName\":\"\\d{6}_1\\.mp4\",\"mediaType\":0}],\"sharePlatform\":0,\"shareType\":0}"));
        // the photo: the 1080 content square on its blurred 1080x1920 page
        assertTrue(ffprobe(output(0).getPath()).contains("codec_type=video|width=1080|height=1920"));
        // the video: 1920x1080 turned upright by the 90 degree hint, the clip's 3 s with its sound
        String probe = ffprobe(output(1).getPath());
        // The video is stored landscape, 1920x1080, and carries a -90 rotation in its side data
        // rather than rotated pixels.
        assertTrue(probe, probe.contains("codec_type=video|width=1920|height=1080|side_data|rotation=-90"));
        // The same first frame is decoded twice: once rotated by ffmpeg's autorotation, once as
        // stored.
        byte[] shown = MomentVideoTest.frameRgb(output(1).getPath(), 1), stored = MomentVideoTest.frameRgb(output(1).getPath(), 1, "-noautorotate");
        long diff = 0; // a player shows the stored frame turned clockwise, as the phone does
        // Shown pixel (x, y) of the 1080x1920 frame must match stored pixel (column y, row 1079 -
        // x) of the 1920x1080 frame, which is a clockwise turn. For example, shown (0, 0) is
        // stored row 1079, column 0, the stored bottom-left corner. Only the red byte of each
        // pixel is compared.
        for (int y = 0; y < 1920; y++) for (int x = 0; x < 1080; x++) diff += Math.abs((shown[(y * 1080 + x) * 3] & 255) - (stored[((1079 - x) * 1920 + y) * 3] & 255));
        // The integer mean of absolute red differences must stay below 3 per pixel.
        assertTrue("mean difference " + diff / (1920 * 1080), diff / (1920 * 1080) < 3);
        assertTrue(probe, probe.contains("codec_type=audio"));
        // This is a prefix match, so a duration such as 3.021 also passes.
        assertTrue(probe, probe.contains("duration=3.0"));
        // The camera's request log shows that the video was fetched from the card over HTTP.
        assertTrue(camera.getRequests().toString(), camera.getRequests().contains("GET /DCIM/MOVIE/V_20190301_101000.MP4"));
    }

    /** A clip of one colour -> Instagram story: the story's video shows that colour (its frames and colour tag agree). */
    @Test
    public void storyVideoKeepsTheClipsColour() throws Exception {
        // The first MP4 on the card is overwritten with a 3 s, 2016x2016 clip of the single colour
        // 0x28BE5A plus a sine tone; ffmpeg must exit with 0.
        File clip = new File(card, "DCIM/MOVIE").listFiles((d, n) -> n.endsWith(".MP4"))[0];
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=0x28BE5A:s=2016x2016:d=3", "-f", "lavfi",
                "-i", "sine=d=3", "-pix_fmt", "yuv420p", "-c:v", "libx264", "-c:a", "aac", "-f", "mp4", clip.getPath())
                .redirectInput(new File("/dev/null")).start().waitFor());
        generateStory();
        byte[] rgb = MomentVideoTest.frameRgb(output(1).getPath(), 1);
        // The middle of the 1080x1920 frame is row 960, column 540, with three bytes per pixel.
        int i = (960 * 1080 + 540) * 3; // the middle
        int[] made = {0x28, 0xBE, 0x5A};
        // Each channel must be within 4 of the colour the clip was made with.
        for (int c = 0; c < 3; c++) assertEquals("channel " + c, made[c], rgb[i + c] & 255, 4);
    }

    @Test
    public void shareSendsInstagramStoryThroughFileProvider() throws Exception {
        ISShareStoryActivity story = generateStory();
        // Registers a handler for the chooser action so the story's share can start it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_CHOOSER), new android.content.pm.ResolveInfo());
        // Selects the video, the right-hand item, so the share sends it.
        story.findViewById(R.id.onRightViewClicked).performClick(); // the video
        story.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.share.ADD_TO_STORY", share.getAction());
        assertEquals("video/*", share.getType());
        assertEquals("content://com.obrorex.app.omiStudio/", share.getData().toString().substring(0, 36));
        // the content URI reads the generated video; the copy in the share folder is the same file
        byte[] sent = readAll(story.getContentResolver().openInputStream(share.getData()));
        assertEquals(output(1).length(), sent.length);
        // Sharing also copies the output into DCIM/OmiCam Share, named eight digits, an underscore
        // and six digits, with the .mp4 extension.
        File[] copies = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DCIM), "OmiCam Share").listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().matches("\\d{8}_\\d{6}\\.mp4"));
        assertTrue(ffprobe(copies[0].getPath()).contains("codec_type=audio"));
        String json = new String(Files.readAllBytes(new File(sharingDir(), "videos.json").toPath()));
        // After sharing, videos.json marks the item as clicked and records its dcimName.
        assertTrue(json, json.contains("\"isShareClicked\":true,\"fileName\":\"") && json.contains("\"dcimName\""));
    }

    /** Pick -> Facebook story -> share the photo: Facebook's own story intent with the app id, no chooser. */
    @Test
    public void shareSendsFacebookStoryWithTheAppId() throws Exception {
        // A Facebook story share generates a photo and a video too; the photo is item 0.
        ISShareStoryActivity story = generateStory(R.id.btnFBStory);
        android.content.ComponentName fb = new android.content.ComponentName("com.facebook.katana", "Stories");
        android.content.IntentFilter stories = new android.content.IntentFilter("com.facebook.stories.ADD_TO_STORY");
        stories.addDataType("image/*");
        // An activity with an image filter for the Facebook story action lets the share intent
        // resolve directly.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(fb);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(fb, stories);
        // the share folder removed: the copy fails, and the next share makes it again
        File shareDir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "OmiCam Share");
        // With the share folder gone, the first click's copy fails; the folder is made again
        // before the second click.
        MomentTest.deleteTree(shareDir);
        story.findViewById(R.id.btnShare).performClick(); // the photo, shown first
        assertTrue(shareDir.mkdirs());
        // Removes the first click's intent, so the next read gets the second share's intent.
        shadowOf(story).getNextStartedActivity();
        story.findViewById(R.id.btnShare).performClick();
        // The second share puts exactly one copy into the new folder.
        assertEquals(1, shareDir.listFiles().length);
        Intent share = shadowOf(story).getNextStartedActivity();
        assertEquals("com.facebook.stories.ADD_TO_STORY", share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(story.getString(R.string.facebook_app_id), share.getStringExtra("com.facebook.platform.extra.APPLICATION_ID"));
        // The shared Uri reads back the full photo output.
        assertEquals(output(0).length(), readAll(story.getContentResolver().openInputStream(share.getData())).length);
    }

    /**
     * try-with-resources closes the caller's stream, even when a read fails.
     */
    static byte[] readAll(java.io.InputStream in) throws Exception {
        try (java.io.InputStream i = in) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = i.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toByteArray();
        }
    }

    /** Pick -> YouTube -> the one video is generated and uploaded to the signed-in account with its title, privacy and tags (the removed default left out, the typed one without its Enter). */
    @Test
    public void youtubeUploadsTheGeneratedVideo() throws Exception {
        standin.services.InternetProbe internet = new standin.services.InternetProbe();
        standin.services.StandInYouTube youtube = new standin.services.StandInYouTube();
        internet.start(standin.services.HttpsStandIn.portOf("omi.internetProbeUrl"));
        youtube.start(standin.services.HttpsStandIn.portOf("omi.youtubeRootUrl"));
        youtube.channels.put("test.user@gmail.com", "UCchannel");
        try {
            ISShareYTActivity yt = next(openPick(), R.id.btnYTVideo, ISShareYTActivity.class);
            assertTrue(waitFor(120000, () -> new File(sharingDir(), "videos.json").isFile()
                    && InstantSharingManager.getManager().getSharingMediaList().size() == 1));
            assertTrue(ffprobe(output(0).getPath()).contains("codec_type=audio"));
            ((android.widget.EditText) yt.findViewById(R.id.etTitle)).setText("Trip");
            android.view.ViewGroup tags = yt.findViewById(R.id.tagContainer);
            // Removes the default tag from the first chip. The typed tag then ends with Enter, and
            // the upload expects just ["alps"].
            tags.getChildAt(0).findViewById(R.id.ivRemove).performClick(); // the default tag
            ((android.widget.EditText) yt.findViewById(R.id.etTagInput)).append("alps\n"); // typed, then Enter
            yt.findViewById(R.id.onPrivacyPrivateClicked).performClick();
            yt.findViewById(R.id.btnLogin).performClick();
            // The sign-in activity's result is fed straight back as OK, with its own intent as the
            // data.
            Intent signIn = shadowOf(yt).getNextStartedActivityForResult().intent;
            shadowOf(yt).receiveResult(signIn, Activity.RESULT_OK, signIn);
            yt.findViewById(R.id.btnShare).performClick();
            assertTrue(waitFor(60000, () -> !youtube.videos.isEmpty()));
            standin.services.StandInYouTube.Video v = youtube.videos.values().iterator().next();
            org.junit.Assert.assertArrayEquals(Files.readAllBytes(output(0).toPath()), v.bytes);
            assertEquals("Trip", v.resource.getJSONObject("snippet").getString("title"));
            assertEquals("[\"alps\"]", v.resource.getJSONObject("snippet").getJSONArray("tags").toString());
            assertEquals("private", v.resource.getJSONObject("status").getString("privacyStatus"));
            // The progress label ends on the "sent" string.
            assertTrue(waitFor(10000, () -> yt.getString(R.string.sent).equals(
                    ((android.widget.TextView) yt.findViewById(R.id.tvYTProgressValue)).getText().toString())));
        } finally {
            internet.stop();
            youtube.stop();
        }
    }

    /** Story -> the video -> editor: Sapphire and mute saved -> the item is regenerated, replacing the old file in videos.json. */
    @Test
    public void editedVideoIsRegeneratedInPlace() throws Exception {
        ISShareStoryActivity story = generateStory();
        // The old output is kept so the test can check that it was replaced and deleted.
        File old = output(1);
        story.findViewById(R.id.onRightViewClicked).performClick(); // the video
        story.findViewById(R.id.btnEditAudioColor).performClick();
        Intent edit = shadowOf(story).getNextStartedActivityForResult().intent;
        ISEditAudioColorActivity e = Robolectric.buildActivity(ISEditAudioColorActivity.class, edit).setup().get();
        e.findViewById(R.id.btnFilterSapphire).performClick();
        e.findViewById(R.id.btnAudioEdit).performClick();
        e.findViewById(R.id.btnMute).performClick();
        e.findViewById(R.id.btnSave).performClick();
        // Save finishes the editor; its result code is then handed to the story, which starts
        // regeneration.
        assertTrue(e.isFinishing());
        shadowOf(story).receiveResult(edit, shadowOf(e).getResultCode(), null);
        // Done when output 1 has a new path, the file exists and videos.json names it.
        assertTrue(waitFor(120000, () -> !output(1).getPath().equals(old.getPath()) && output(1).isFile()
                && new String(Files.readAllBytes(new File(sharingDir(), "videos.json").toPath())).contains(output(1).getName())));
        assertTrue(!old.exists());
        String probe = ffprobe(output(1).getPath());
        // Mute leaves the regenerated video without an audio stream.
        assertTrue(probe, probe.contains("codec_type=video|width=1920|height=1080") && !probe.contains("codec_type=audio"));
        // the saved filter reached the story's source (the sample's saturated colours show no gamma)
        assertEquals(0.6, ((java.util.List<com.obrorex.app.omiStudio.ui.instantSharing.ISSrcMedia>)
                ReflectionHelpers.getField(story, "allISSrcMediaList")).get(1).bGamma, 0);
    }

    /** Story -> the video -> adjust: a snap photo saved -> the item is regenerated as a story photo in the video's place. */
    @Test
    public void videoAdjustedToSnapPhotoBecomesAPhoto() throws Exception {
        ISShareStoryActivity story = generateStory();
        File old = output(1);
        story.findViewById(R.id.onRightViewClicked).performClick();
        story.findViewById(R.id.btnAdjustPanLength).performClick();
        Intent edit = shadowOf(story).getNextStartedActivityForResult().intent;
        ISAdjustPanLengthActivity a = Robolectric.buildActivity(ISAdjustPanLengthActivity.class, edit).setup().get();
        // The adjust screen loads its current item asynchronously; its buttons are used only after
        // that.
        assertTrue(waitFor(10000, () -> ReflectionHelpers.getField(a, "curISSrcMedia") != null));
        // Selecting the photo option turns the video item into a photo.
        a.findViewById(R.id.tvSelectPhoto).performClick();
        a.findViewById(R.id.btnSave).performClick();
        shadowOf(story).receiveResult(edit, shadowOf(a).getResultCode(), null);
        assertTrue(waitFor(120000, () -> output(1).getName().endsWith(".jpg") && output(1).isFile()));
        assertTrue(!old.exists());
        String json = new String(Files.readAllBytes(new File(sharingDir(), "videos.json").toPath()));
        // The last list entry becomes the new .jpg, with mediaType 1.
        assertTrue(json, json.contains("\"fileName\":\"" + output(1).getName() + "\",\"mediaType\":1}]"));
        // The photo output is a 1080x1920 page, the same size as the story photo checked earlier.
        assertTrue(ffprobe(output(1).getPath()).contains("codec_type=video|width=1080|height=1920"));
    }

    /** Pick -> Instagram feed (photo and video in one video) -> editor 2: Sapphire, music only with the last track from a third
     * of its length -> the one video is regenerated in its place, bluer, with that part of the track as its sound. */
    @Test
    public void editedFeedOfTwoSourcesIsRegenerated() throws Exception {
        // An Instagram feed share combines the photo and the video into a single output, at index
        // 0.
        com.obrorex.app.omiStudio.ui.instantSharing.preview.ISShareFeedActivity feed = next(openPick(), R.id.btnIGFeed,
                com.obrorex.app.omiStudio.ui.instantSharing.preview.ISShareFeedActivity.class);
        assertTrue(waitFor(120000, () -> new File(sharingDir(), "videos.json").isFile()
                && InstantSharingManager.getManager().getSharingMediaList().size() == 1));
        File old = output(0);
        assertTrue(ffprobe(old.getPath()).contains("codec_type=audio"));
        // The frame at 1 s lies in the photo's part of the combined video.
        byte[] before = MomentVideoTest.frameRgb(old.getPath(), 1); // the photo
        feed.findViewById(R.id.btnEditAudioColor).performClick();
        Intent edit = shadowOf(feed).getNextStartedActivityForResult().intent;
        ISEditAudioColorActivity2 e = Robolectric.buildActivity(ISEditAudioColorActivity2.class, edit).setup().get();
        // The editor's player object is created asynchronously; it must exist before the buttons
        // work.
        assertTrue(waitFor(15000, () -> ReflectionHelpers.getField(e, "avPlayerObject") != null));
        e.findViewById(R.id.btnFilterSapphire).performClick();
        e.findViewById(R.id.btnAudioEdit).performClick();
        e.findViewById(R.id.btnMusicOnly).performClick();
        e.findViewById(R.id.btnChooseMusic).performClick();
        Intent choose = shadowOf(e).getNextStartedActivityForResult().intent;
        com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSelectMusicActivity m =
                Robolectric.buildActivity(com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSelectMusicActivity.class, choose).setup().get();
        android.view.ViewGroup list = m.findViewById(R.id.viewDefaultMusic);
        // Waits until at least eight default tracks are listed.
        assertTrue(waitFor(15000, () -> list.getChildCount() >= 8));
        // a phone's own track from a folder with a dot in its name is listed under my music
        m.findViewById(R.id.btnSelectMyMusic).performClick();
        MomentVideoTest.pickPhoneTrack(m, "My.Album/tone.mp3");
        // The added phone track must appear as the first row under my music, named without its
        // folder or extension.
        android.view.View myRow = ((android.view.ViewGroup) m.findViewById(R.id.viewMyMusic)).getChildAt(0);
        assertTrue("nothing under my music", myRow != null);
        assertEquals("tone", ((android.widget.TextView) myRow.findViewById(R.id.tvMusicName)).getText().toString());
        // The last row is chosen unless it is the player view, which has no content button; then
        // the row before it is used.
        android.view.View row = list.getChildAt(list.getChildCount() - 1);
        if (row.findViewById(R.id.btnContent) == null) row = list.getChildAt(list.getChildCount() - 2); // the player view follows the chosen row
        row.findViewById(R.id.btnContent).performClick();
        ShadowLooper.idleMainLooper();
        // Dragging the left range handle by a third of the slider's width moves the track's start
        // to about a third of its length.
        MomentVideoTest.drag(m.findViewById(R.id.viewTimeRangeLHit), 10, 10 + m.findViewById(R.id.layoutSlider).getWidth() / 3f);
        m.findViewById(R.id.onSaveClicked).performClick();
        shadowOf(e).receiveResult(choose, shadowOf(m).getResultCode(), null);
        double start = com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSoundSelectManager.getStartTimeMs() / 1000.0;
        String track = com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSoundSelectManager.getMusicUri().getPath();
        // The chosen start must lie between 5 s and 20 s, which shows the drag moved it.
        assertTrue("start " + start, start > 5 && start < 20);
        assertTrue(waitFor(15000, () -> ReflectionHelpers.getField(e, "musicPlayUri") != null)); // the looped preview music
        e.findViewById(R.id.btnPlay).performClick(); // Play mixes in the music of the sound just chosen
        // After Play, the player's audio is the preview music just chosen.
        assertEquals((Object) ReflectionHelpers.getField(e, "musicPlayUri"), ReflectionHelpers.getField(ReflectionHelpers.getField(e, "avPlayerObject"), "audioUri"));
        e.findViewById(R.id.btnSave).performClick();
        shadowOf(feed).receiveResult(edit, shadowOf(e).getResultCode(), null);
        // Done when the single output has a new path, exists and is named in videos.json.
        assertTrue(waitFor(120000, () -> !output(0).getPath().equals(old.getPath()) && output(0).isFile()
                && new String(Files.readAllBytes(new File(sharingDir(), "videos.json").toPath())).contains(output(0).getName())));
        assertTrue(!old.exists());
        String probe = ffprobe(output(0).getPath());
        // Both sources are combined into one 1024x1024 video that keeps an audio stream.
        assertTrue(probe, probe.contains("codec_type=video|width=1024|height=1024") && probe.contains("codec_type=audio"));
        // The output's tone at 0 s must match the track's tone at the chosen start within 8 Hz,
        // and must differ from the track's tone at 0 s by more than 15 Hz. So the sound starts at
        // the offset, not at the beginning of the track.
        assertEquals(MomentVideoTest.toneHz(track, (int) start), MomentVideoTest.toneHz(output(0).getPath(), 0), 8);
        assertTrue(Math.abs(MomentVideoTest.toneHz(track, 0) - MomentVideoTest.toneHz(output(0).getPath(), 0)) > 15);
        byte[] after = MomentVideoTest.frameRgb(output(0).getPath(), 1);
        // Only pixels whose blue value was between 40 and 200 before are counted, so near-black
        // and saturated pixels are left out.
        long n = 0, db = 0, dr = 0; // the pixels of a mid blue gained (gamma 0.6); red stayed
        for (int i = 0; i < before.length; i += 3) {
            if ((before[i + 2] & 255) < 40 || (before[i + 2] & 255) > 200) continue;
            n++;
            db += (after[i + 2] & 255) - (before[i + 2] & 255);
            dr += (after[i] & 255) - (before[i] & 255);
        }
        // Over more than 100 counted pixels, blue must rise by more than 10 on average while red
        // moves by less than 5; the means use integer division.
        assertTrue(n + " " + db + " " + dr, n > 100 && db / n > 10 && Math.abs(dr / n) < 5);
    }

    /** Feed of a photo and a 12 s clip -> adjust: photo and video views dragged round, the video 10 s from 2 s -> regenerated so. */
    @Test
    public void pannedAndMovedFeedIsRegenerated() throws Exception {
        // -stream_loop 3 plays the 3 s clip four times, making a 12 s copy without re-encoding,
        // which then replaces the clip on the card.
        File clip = new File(card, "DCIM/MOVIE").listFiles((d, n) -> n.endsWith(".MP4"))[0], loop = new File(card, "loop.mp4");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-stream_loop", "3", "-i", clip.getPath(), "-c", "copy", loop.getPath())
                .redirectInput(new File("/dev/null")).start().waitFor());
        assertTrue(loop.renameTo(clip));
        com.obrorex.app.omiStudio.ui.instantSharing.preview.ISShareFeedActivity feed = next(openPick(), R.id.btnIGFeed,
                com.obrorex.app.omiStudio.ui.instantSharing.preview.ISShareFeedActivity.class);
        assertTrue(waitFor(120000, () -> new File(sharingDir(), "videos.json").isFile()
                && InstantSharingManager.getManager().getSharingMediaList().size() == 1));
        File old = output(0);
        assertTrue(ffprobe(old.getPath()).contains("duration=9.0")); // the photo's 4 s and the clip's first 5 s
        // With the photo first for 4 s, the frame at 1 s is the photo and the frame at 7 s is the
        // clip's 3 s mark.
        byte[] photoBefore = MomentVideoTest.frameRgb(old.getPath(), 1), videoBefore = MomentVideoTest.frameRgb(old.getPath(), 7);
        feed.findViewById(R.id.btnAdjustPanLength).performClick();
        Intent edit = shadowOf(feed).getNextStartedActivityForResult().intent;
        ISAdjustPanLengthActivity a = Robolectric.buildActivity(ISAdjustPanLengthActivity.class, edit).setup().get();
        assertTrue(waitFor(10000, () -> ReflectionHelpers.getField(a, "curISSrcMedia") != null));
        MomentVideoTest.drag(ReflectionHelpers.getField(a, "gl360SurfaceView"), 10, 10 + 900); // the photo's view turned 90 degrees
        java.util.List<com.obrorex.app.omiStudio.ui.instantSharing.ISSrcMedia> srcs = ReflectionHelpers.getField(feed, "allISSrcMediaList");
        // Selects the video's cell through the activity's static list, as tapping its cell would.
        a.onRecyclerCellSelected(ReflectionHelpers.<java.util.List<com.obrorex.app.omiStudio.ui.instantSharing.ISSrcMedia>>getStaticField(
                ISAdjustPanLengthActivity.class, "allISSrcMediaList").get(1), 1); // the video's cell
        MomentVideoTest.drag(ReflectionHelpers.getField(a, "gl360LargeDewarpSurfaceView"), 10, 10 + 900);
        a.findViewById(R.id.tvSelectTenSec).performClick();
        android.view.View range = a.findViewById(R.id.isRangeSeekBar);
        // Dragging the range to its end moves the 10 s window to the end of the 12 s clip.
        MomentVideoTest.drag(range, 10, 10 + range.getWidth()); // the 10 s window moved to the clip's end: 2 s to 12 s
        a.findViewById(R.id.btnSave).performClick();
        shadowOf(feed).receiveResult(edit, shadowOf(a).getResultCode(), null);
        // Regenerating 14 s of video gets a longer wait, up to 180 s.
        assertTrue(waitFor(180000, () -> !output(0).getPath().equals(old.getPath()) && output(0).isFile()
                && new String(Files.readAllBytes(new File(sharingDir(), "videos.json").toPath())).contains(output(0).getName())));
        assertTrue(!old.exists());
        // Both drags turned their items to -90 degrees (±0.5), and the video now starts at 2 s.
        assertEquals(-90, srcs.get(0).fingerRotationY, 0.5);
        assertEquals(-90, srcs.get(1).fingerRotationY, 0.5);
        assertEquals(2.0, srcs.get(1).startTime, 0.1);
        String probe = ffprobe(output(0).getPath());
        // Duration 14 is the photo's 4 s plus the video's 10 s window.
        assertTrue(probe, probe.contains("codec_type=video|width=1024|height=1024") && probe.contains("duration=14.0"));
        // the same moments as before (the photo, the clip's 3 s) seen elsewhere
        assertTrue(meanDifference(photoBefore, MomentVideoTest.frameRgb(output(0).getPath(), 1)) > 20);
        // Frame 5 is 1 s into the video, which starts at 2 s, so it is the clip's 3 s mark, the
        // same moment as frame 7 before. A mean difference above 20 shows the view moved.
        assertTrue(meanDifference(videoBefore, MomentVideoTest.frameRgb(output(0).getPath(), 5)) > 20);
    }

    /**
     * Mean absolute difference per byte of two RGB frames, using integer division and the length
     * of a.
     */
    static long meanDifference(byte[] a, byte[] b) {
        long diff = 0;
        for (int i = 0; i < a.length; i++) diff += Math.abs((a[i] & 255) - (b[i] & 255));
        return diff / a.length;
    }

    /** Story -> the video -> editor: music only with another track from the music list, from a third of its length -> the item is
     * regenerated with that part of the track. */
    @Test
    public void musicChosenForTheVideoIsRegenerated() throws Exception {
        ISShareStoryActivity story = generateStory();
        File old = output(1);
        story.findViewById(R.id.onRightViewClicked).performClick();
        story.findViewById(R.id.btnEditAudioColor).performClick();
        Intent edit = shadowOf(story).getNextStartedActivityForResult().intent;
        ISEditAudioColorActivity e = Robolectric.buildActivity(ISEditAudioColorActivity.class, edit).setup().get();
        e.findViewById(R.id.btnAudioEdit).performClick();
        e.findViewById(R.id.btnMusicOnly).performClick();
        e.findViewById(R.id.btnChooseMusic).performClick();
        Intent choose = shadowOf(e).getNextStartedActivityForResult().intent;
        com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSelectMusicActivity m =
                Robolectric.buildActivity(com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSelectMusicActivity.class, choose).setup().get();
        android.view.ViewGroup list = m.findViewById(R.id.viewDefaultMusic);
        assertTrue(waitFor(15000, () -> list.getChildCount() >= 2));
        android.net.Uri before = com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSoundSelectManager.getMusicUri();
        // Skips the player view, which has no content button, and any row whose track is the one
        // already selected.
        int row = 0; // the first track other than the current one (chosen at random; the player view follows its row)
        while (list.getChildAt(row).findViewById(R.id.btnContent) == null
                || before.equals(ReflectionHelpers.getField(ReflectionHelpers.getField(list.getChildAt(row), "musicInfo"), "uri"))) row++;
        list.getChildAt(row).findViewById(R.id.btnContent).performClick();
        ShadowLooper.idleMainLooper();
        MomentVideoTest.drag(m.findViewById(R.id.viewTimeRangeLHit), 10, 10 + m.findViewById(R.id.layoutSlider).getWidth() / 3f);
        m.findViewById(R.id.onSaveClicked).performClick();
        shadowOf(e).receiveResult(choose, shadowOf(m).getResultCode(), null);
        // The chosen row's track Uri, read after save, must be what the sound manager now holds.
        android.net.Uri track = ReflectionHelpers.getField(ReflectionHelpers.getField(list.getChildAt(row), "musicInfo"), "uri");
        assertEquals(track, com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSoundSelectManager.getMusicUri());
        double start = com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSoundSelectManager.getStartTimeMs() / 1000.0;
        assertTrue("start " + start, start > 5);
        assertTrue(waitFor(15000, () -> ReflectionHelpers.getField(e, "musicPlayUri") != null)); // the looped preview music
        e.findViewById(R.id.btnSave).performClick();
        shadowOf(story).receiveResult(edit, shadowOf(e).getResultCode(), null);
        assertTrue(waitFor(120000, () -> !output(1).getPath().equals(old.getPath()) && output(1).isFile()));
        assertTrue(!old.exists());
        String probe = ffprobe(output(1).getPath());
        // The regenerated video keeps the clip's 3 s length and has a sound stream.
        assertTrue(probe, probe.contains("codec_type=audio") && probe.contains("duration=3.0"));
        // The output's tone at 0 s must match the track's tone at the chosen start and differ from
        // the track's own start.
        assertEquals(MomentVideoTest.toneHz(track.getPath(), (int) start), MomentVideoTest.toneHz(output(1).getPath(), 0), 8);
        assertTrue(Math.abs(MomentVideoTest.toneHz(track.getPath(), 0) - MomentVideoTest.toneHz(output(1).getPath(), 0)) > 15);
        com.obrorex.app.omiStudio.ui.instantSharing.ISSrcMedia media = ((java.util.List<com.obrorex.app.omiStudio.ui.instantSharing.ISSrcMedia>)
                ReflectionHelpers.getField(story, "allISSrcMediaList")).get(1);
        assertEquals(track, media.musicFile);
        // a later edit of the colour alone keeps the saved music only
        ISEditAudioColorActivity colour = reopenEditor(story);
        colour.findViewById(R.id.btnFilterSapphire).performClick();
        saveAndRegenerate(story, colour);
        // A colour-only edit leaves the sound type as music only, at full music volume.
        assertEquals(com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSoundSelectManager.SOUND_TYPE.MUSIC_ONLY, media.soundType);
        assertEquals(1, media.musicVolume, 0);
        // an edit of the sound alone after that keeps the saved colour
        ISEditAudioColorActivity sound = reopenEditor(story);
        sound.findViewById(R.id.btnAudioEdit).performClick();
        sound.findViewById(R.id.btnMix).performClick();
        saveAndRegenerate(story, sound);
        assertEquals(com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSoundSelectManager.SOUND_TYPE.MIXED, media.soundType);
        // After a sound-only edit, the earlier Sapphire edit's gammas are kept: -1 for red and
        // green, 0.6 for blue.
        org.junit.Assert.assertArrayEquals(new double[] {-1, -1, 0.6}, new double[] {media.rGamma, media.gGamma, media.bGamma}, 0);
    }

    /** The story's selected item -> the editor again, once its music is ready. */
    static ISEditAudioColorActivity reopenEditor(ISShareStoryActivity story) throws Exception {
        story.findViewById(R.id.btnEditAudioColor).performClick();
        ISEditAudioColorActivity e = Robolectric.buildActivity(ISEditAudioColorActivity.class,
                shadowOf(story).getNextStartedActivityForResult().intent).setup().get();
        // The editor is used only once its preview music is set.
        assertTrue(waitFor(15000, () -> ReflectionHelpers.getField(e, "musicPlayUri") != null));
        return e;
    }

    /** Save -> the story regenerates its selected video. */
    static void saveAndRegenerate(ISShareStoryActivity story, ISEditAudioColorActivity e) throws Exception {
        // Works on item 1, the video, which is the selected item in these tests.
        File old = output(1);
        e.findViewById(R.id.btnSave).performClick();
        // The editor's own intent serves as the request, and its result code is handed back to the
        // story.
        shadowOf(story).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), null);
        assertTrue(waitFor(120000, () -> !output(1).getPath().equals(old.getPath()) && output(1).isFile()));
    }

    /** A later start reopens the unfinished story without its edit buttons; an output whose file is gone is left out. */
    @Test
    public void laterStartResumesTheUnfinishedShare() throws Exception {
        generateStory();
        // The photo output is deleted, so the resumed share must leave it out.
        File photo = output(0), video = output(1);
        assertTrue(photo.delete());
        // Both static caches are cleared to act as a restart of the app.
        ReflectionHelpers.setStaticField(InstantSharingManager.class, "manager", null); // the app starts again
        com.obrorex.app.omiStudio.ui.moment.SrcDateGroup.srcList = null;
        Intent next = StartTest.runSplash();
        // With an unfinished share, the splash screen goes straight to the story screen.
        assertEquals(ISShareStoryActivity.class.getName(), next.getComponent().getClassName());
        ISShareStoryActivity story = Robolectric.buildActivity(ISShareStoryActivity.class, next).setup().get();
        // Runs 200 ms of queued main-thread work so the resume and its dialog can happen.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(InstantSharingManager.getManager().isResuming());
        assertEquals(1, InstantSharingManager.getManager().getSharingMediaList().size());
        // The remaining video moves to index 0.
        assertEquals(video.getPath(), output(0).getPath());
        assertTrue(story.findViewById(R.id.btnEditAudioColor).getVisibility() != android.view.View.VISIBLE
                && story.findViewById(R.id.btnAdjustPanLength).getVisibility() != android.view.View.VISIBLE); // nothing to edit on a resumed share
        assertEquals(story.getString(R.string.resumeISSharingMsg),
                ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** No SD card: the home cell answers with the alert and opens no pick screen. */
    @Test
    public void noCardStopsBeforeThePickScreen() throws Exception {
        // SD status 0 makes the camera report no card; the finally block restores 1 so later tests
        // have a card again.
        camera.setSdStatus(0);
        try {
            Intent next = StartTest.runSplash();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            assertTrue(waitFor(15000, () -> CameraSystem.getCamera().isOnline()));
            ((GridView) main.findViewById(R.id.gridview)).getChildAt(2).performClick();
            // Gives the click 500 ms of main-thread work, after which no screen may have been
            // started.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(null, shadowOf(main).getNextStartedActivity());
            assertEquals(main.getString(R.string.sdCardNotDetect), ((android.widget.TextView) org.robolectric.shadows.ShadowDialog
                    .getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        } finally {
            camera.setSdStatus(1);
        }
    }
}
