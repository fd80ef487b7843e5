/*
 * Drives the app under Robolectric from the splash to the album, opens each item's share screen,
 * and checks what every share target receives. Each test starts InternetProbe and StandInYouTube
 * on the ports HttpsStandIn reports for two configuration keys and stops them afterwards. Uploads
 * reach youtube.videos, and the YouTube tests read the stored bytes and metadata from there.
 * openAlbum must run before share, because share reads the album field and the video, photo and
 * square paths that openAlbum fills. postToYouTube is shared by two tests and returns with the
 * channel page about to open.
 */
package com.obrorex.app.omiStudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.obrorex.app.omiStudio.ui.main.MainActivity;
import com.obrorex.app.omiStudio.ui.play.CreateYoutubeChannelActivity;
import com.obrorex.app.omiStudio.ui.play.PlayListViewActivity;
import com.obrorex.app.omiStudio.ui.play.ShareActivity;
import com.obrorex.app.omiStudio.ui.youtube.YoutubeUploadActivity;
import com.obrorex.fbSupport.FbUser;
import com.obrorex.fbSupport.FbUtil;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import standin.services.HttpsStandIn;
import standin.services.InternetProbe;
import standin.services.StandInYouTube;

/** Share and upload from My video's share screen: Facebook, YouTube, VeeR, Instagram and the system chooser. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * JUnit builds a new ShareTest for every test method, so each test gets fresh service
     * instances that startServices binds and stopServices releases.
     */
    InternetProbe internet = new InternetProbe();
    StandInYouTube youtube = new StandInYouTube();
    MainActivity main;
    PlayListViewActivity album;
    /**
     * Absolute file paths filled by openAlbum: video and square go in the directory StorageUtil
     * returns for true, and photo in the one it returns for false.
     */
    String video, photo, square;

    @Before
    public void startServices() throws Exception {
        // Started in @Before so both services already listen when openAlbum runs the splash and
        // the home screen.
        internet.start(HttpsStandIn.portOf("omi.internetProbeUrl"));
        youtube.start(HttpsStandIn.portOf("omi.youtubeRootUrl"));
    }

    @After
    public void stopServices() {
        internet.stop();
        youtube.stop();
    }

    /** From the start to the album over a 360 video (noise, over one 2 MiB upload chunk), a 360 photo and a square video. */
    void openAlbum() throws Exception {
        // runSplash returns the intent the splash started, so MainActivity is built with the same
        // intent the app would pass.
        main = Robolectric.buildActivity(MainActivity.class, StartTest.runSplash()).setup().get();
        Holder<String> dir = new Holder<>();
        // getTargetMediaPath writes the directory into the Holder instead of returning it; the
        // same holder is reused, so photo can only be derived after the second call.
        StorageUtil.getTargetMediaPath(main, true, 0, dir);
        video = dir.get() + "/VID_0001.mp4";
        square = dir.get() + "/SQ_0001.mp4";
        StorageUtil.getTargetMediaPath(main, false, 0, dir);
        photo = dir.get() + "/PIC_0001.jpg";
        // The per-frame noise filter keeps the encoder from shrinking the one-second clip, which
        // is what makes the file larger than the chunk whose progress value the YouTube test looks
        // for.
        MyVideoTest.ffmpeg(video, 0, "-f", "lavfi", "-i", "testsrc2=s=1920x1080:r=10:d=1", "-vf", "noise=alls=12:allf=t",
                "-c:v", "libx264", "-preset", "ultrafast", "-crf", "28");
        MyVideoTest.ffmpeg(photo, 1000, "-f", "lavfi", "-i", "color=c=green:s=2048x1024", "-frames:v", "1");
        MyVideoTest.ffmpeg(square, 2000, "-f", "lavfi", "-i", "testsrc2=s=1024x1024:r=10:d=1");
        ((GridView) main.findViewById(R.id.gridview)).getChildAt(4).performClick();
        // Robolectric does not start activities on its own, so the intent started by grid cell 4
        // is replayed into a new controller to get the album.
        album = Robolectric.buildActivity(PlayListViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = album.findViewById(R.id.listView);
        // Polls for up to 200 rounds until the list has six entries for the three files, matching
        // share, which reads every second position (2 * row).
        for (int i = 0; i < 200 && list.getAdapter().getCount() < 6; i++) MyVideoTest.settle(40);
    }

    /** Album row i -> its player -> the share button -> the share screen. */
    ShareActivity share(int row) throws Exception {
        ListView list = album.findViewById(R.id.listView);
        // getView builds a fresh row view for position 2 * row. The tests rely on row 0 being the
        // video, row 1 the photo and row 2 the square video.
        list.getAdapter().getView(2 * row, null, list).findViewById(R.id.imageView).performClick();
        Intent intent = shadowOf(album).getNextStartedActivity();
        // The activity class is taken from the started intent rather than named, so one path
        // serves whichever player the album starts for each row.
        Activity player = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
        player.findViewById(R.id.btnPost).performClick();
        Intent next = null;
        // The share screen starts only after asynchronous work, so this polls up to 100 rounds; if
        // nothing starts, next stays null and the assertion below throws NullPointerException.
        for (int i = 0; i < 100 && next == null; i++) {
            MyVideoTest.settle(50);
            next = shadowOf(player).getNextStartedActivity();
        }
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ShareActivity.class, next).setup().get();
    }

    /**
     * Throws ClassCastException when the view with that id is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void facebookSharesThroughTheDialogAndFbUtilSignsInAndPublishes() throws Exception {
        openAlbum();
        // Each call builds a new share screen for its row. The Facebook clicks are checked through
        // the lines logged under tag ShareDialog, in click order: video first, then photo.
        share(0).findViewById(R.id.fbLayout).performClick();
        share(1).findViewById(R.id.fbLayout).performClick();
        List<ShadowLog.LogItem> shared = ShadowLog.getLogsForTag("ShareDialog");
        assertTrue(shared.get(0).msg.contains(Uri.fromFile(new File(video)).toString()));
        assertTrue(shared.get(1).msg.contains(Uri.fromFile(new File(photo)).toString()));

        // Synchronized so that listener callbacks and the test's own reads and clears do not race.
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        FbUtil.FbUtilListener listener = new FbUtil.FbUtilListener() {
            public void logined(FbUser me, boolean isAllowPublish) { heard.add("logined " + me.name() + " " + isAllowPublish); }
            public void failedToLogin(int err) { heard.add("failed " + err); }
            public void publishPermissionGranted() { heard.add("granted"); }
            public void failedToGrantPublishPermission(int err) { heard.add("not granted " + err); }
            public void permissionReset() { heard.add("reset"); }
            public void onFBUploadProgressUpdated(int pct) { heard.add(pct + "%"); }
            public void onFBUploadCompleted(String status, int code, String name, String url) { heard.add(status + " " + code + " " + url); }
        };
        FbUtil.registerLoginStatusListener(listener);
        try {
            // The next start finds the token that an earlier sign-in of the test user left: MainActivity.onStart signs in silently.
            FbUtil.logout();
            // The token expires an hour from now (3600000 ms), so the SDK treats it as current. It
            // grants only public_profile, which is why the silent sign-in reports false for
            // publishing.
            AccessToken.setCurrentAccessToken(new AccessToken("cached", FacebookSdk.getApplicationId(), "100000000000001",
                    Arrays.asList("public_profile"), new Date(System.currentTimeMillis() + 3600000)));
            Robolectric.buildActivity(MainActivity.class).setup();
            MyVideoTest.settle(300);
            // Exactly one callback is expected here: a second sign-in or a failure would change
            // the joined string.
            assertEquals("[logined Test User false]", heard.toString());
            // Uses the MainActivity from openAlbum, not the one just built.
            FbUtil.loginWithPublishPermission(main);
            MyVideoTest.settle(300);
            assertTrue(FbUtil.isPublishAllowed());

            heard.clear();
            // FbUtil reads title, description and tags from static fields, so they are set before
            // each publish call.
            FbUtil.titleText = "Trip";
            FbUtil.descriptionText = "Day one";
            FbUtil.tags = new ArrayList<>(Arrays.asList("OmiCam"));
            FbUtil.publishPhoto(photo, ShareActivity.PRIVACY_LEVEL.PRIVACY_LEVEL_PUBLIC);
            // A photo reports a single 100% progress step and then completion, so the loop waits
            // for just two entries.
            for (int i = 0; i < 100 && heard.size() < 2; i++) MyVideoTest.settle(30);
            assertEquals("100%", heard.get(0));
            // The URL must be the token's user id followed by an underscore and digits.
            assertTrue(heard.get(1), heard.get(1).matches("Success 0 https://www.facebook.com/100000000000001_\\d+"));

            heard.clear();
            FbUtil.publishVideo(video, ShareActivity.PRIVACY_LEVEL.PRIVACY_LEVEL_FRIEND, true);
            // A video reports several progress steps, so the loop waits for the completion entry
            // rather than for a count.
            for (int i = 0; i < 200 && !heard.toString().contains("Success"); i++) MyVideoTest.settle(30);
            String last = heard.get(heard.size() - 1);
            assertTrue(last, last.matches("Success 0 https://www.facebook.com/100000000000001_\\d+"));
            assertEquals("100%", heard.get(heard.size() - 2));
            // Completion last and 100% just before it, plus at least four entries in all, means at
            // least two progress steps came before 100%.
            assertTrue(heard.toString(), heard.size() >= 4);
        } finally {
            // Unregistered in finally so that a failed assertion leaves no listener behind to hear
            // later calls.
            FbUtil.unregisterLoginStatusListener(listener);
        }
    }

    /** Starts the YouTube screen from the 360 video's share screen, types a tag, signs in on Post and answers the channel page. */
    YoutubeUploadActivity postToYouTube(List<String> shown) throws Exception {
        openAlbum();
        ShareActivity s = share(0);
        s.findViewById(R.id.youtubeLayout).performClick();
        YoutubeUploadActivity y = Robolectric.buildActivity(YoutubeUploadActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        MyVideoTest.settle(100);
        assertFalse(y.findViewById(R.id.uploadingLayout).isShown()); // no upload overlay or OK button before Post
        assertFalse(y.findViewById(R.id.btnUploadingOK).isShown());
        ((TextView) y.findViewById(R.id.tvYTProgressValue)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence c, int a, int b, int d) { }
            // Records every value the progress label shows, because the final sent text overwrites
            // the intermediate percentage that the upload test looks for.
            public void onTextChanged(CharSequence c, int a, int b, int d) { shown.add(c.toString()); }
            public void afterTextChanged(Editable e) { }
        });
        ((EditText) y.findViewById(R.id.etTitle)).setText("Trip");
        ((EditText) y.findViewById(R.id.etDescription)).setText("Day one");
        ((EditText) y.findViewById(R.id.etTagInput)).append("alps\n"); // typed, then Enter
        // Selects unlisted privacy, which the upload test later finds as privacyStatus unlisted.
        y.findViewById(R.id.unlistContainer).performClick();
        y.findViewById(R.id.btnPost).performClick();
        // Post starts sign-in for a result, and the test hands that same intent back as the result
        // data with RESULT_OK.
        Intent signIn = shadowOf(y).getNextStartedActivityForResult().intent;
        shadowOf(y).receiveResult(signIn, Activity.RESULT_OK, signIn);
        String channelMsg = y.getString(R.string.ytChannelCreateMsg);
        // Polls up to 200 rounds until the latest dialog shows the channel-creation message.
        for (int i = 0; i < 200 && !channelMsg.equals(dialogMessage()); i++) MyVideoTest.settle(30);
        assertEquals(channelMsg, dialogMessage());
        MyVideoTest.confirm();
        return y;
    }

    static String dialogMessage() {
        // Returns null when no dialog has been shown yet; String.valueOf turns a null message into
        // the text "null".
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void youtubeUploadSignsInCreatesTheChannelAndRetries() throws Exception {
        List<String> shown = Collections.synchronizedList(new ArrayList<String>());
        YoutubeUploadActivity y = postToYouTube(shown);
        // The account label shows the account that sign-in returned.
        assertEquals("test.user@gmail.com", text(y, R.id.tvAccount));
        CreateYoutubeChannelActivity c = Robolectric.buildActivity(CreateYoutubeChannelActivity.class,
                shadowOf(y).getNextStartedActivity()).setup().get();
        WebView web = c.findViewById(R.id.webView);
        // The web view's part: the channel form is sent for the signed-in account, and the redirect opens the channel page.
        URL page = new URL(shadowOf(web).getLastLoadedUrl());
        HttpURLConnection form = (HttpURLConnection) page.openConnection();
        // Redirects are turned off so that the 303 status and its Location header can be read.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write("account=test.user%40gmail.com".getBytes(StandardCharsets.UTF_8));
        assertEquals(303, form.getResponseCode());
        // Location is resolved against the page URL, which also covers a relative path, and is
        // handed to the client's onPageStarted as the web view would do.
        shadowOf(web).getWebViewClient().onPageStarted(web, new URL(page, form.getHeaderField("Location")).toString(), null);

        // Waits up to 300 rounds for the first stored video, then lets the screen catch up before
        // reading its label.
        for (int i = 0; i < 300 && youtube.videos.isEmpty(); i++) MyVideoTest.settle(30);
        MyVideoTest.settle(200);
        assertEquals(y.getString(R.string.sent), text(y, R.id.tvYTProgressValue));
        // The first chunk is 2097152 bytes; for a 4194304-byte file the label would have shown
        // 100.0 * 2097152 / 4194304 = 50.00%.
        assertTrue(shown.toString(), shown.contains(String.format("%.2f%%", 100.0 * 2097152 / new File(video).length())));
        StandInYouTube.Video v = youtube.videos.values().iterator().next();
        assertArrayEquals(Files.readAllBytes(new File(video).toPath()), v.bytes);
        JSONObject snippet = v.resource.getJSONObject("snippet");
        assertEquals("Trip", snippet.getString("title"));
        assertEquals("Day one", snippet.getString("description"));
        // The preset OmiCam tag comes first and the typed alps tag after it, in entry order.
        assertEquals("[\"OmiCam\",\"alps\"]", snippet.getJSONArray("tags").toString());
        assertEquals("unlisted", v.resource.getJSONObject("status").getString("privacyStatus"));
        // The channel id must be the one created for the account through the form above.
        assertEquals(youtube.channels.get("test.user@gmail.com"), snippet.getString("channelId"));
        assertTrue(y.findViewById(R.id.btnUploadingOK).isShown());
    }

    @Test
    public void leavingTheChannelPageReportsTheUploadFailed() throws Exception {
        YoutubeUploadActivity y = postToYouTube(new ArrayList<String>());
        Robolectric.buildActivity(CreateYoutubeChannelActivity.class, shadowOf(y).getNextStartedActivity()).setup().get()
                .onBackPressed();
        MyVideoTest.settle(100);
        // Leaving the channel page with back makes the screen show the failure text, and no video
        // is stored.
        assertEquals(y.getString(R.string.shareFailed), text(y, R.id.tvYTProgressValue));
        assertTrue(youtube.videos.isEmpty());
    }

    @Test
    public void removedTagIsNotUploaded() throws Exception {
        // A channel is registered for the account in advance, so the upload goes ahead without any
        // channel page.
        youtube.channels.put("test.user@gmail.com", "UCchannel");
        openAlbum();
        ShareActivity s = share(0);
        s.findViewById(R.id.youtubeLayout).performClick();
        YoutubeUploadActivity y = Robolectric.buildActivity(YoutubeUploadActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        MyVideoTest.settle(100);
        ViewGroup tags = y.findViewById(R.id.tagContainer);
        // Removes the first tag chip. Since the test types no tag, the upload is expected to have
        // no tags at all.
        tags.getChildAt(0).findViewById(R.id.ivRemove).performClick();
        y.findViewById(R.id.btnPost).performClick();
        Intent signIn = shadowOf(y).getNextStartedActivityForResult().intent;
        shadowOf(y).receiveResult(signIn, Activity.RESULT_OK, signIn);
        for (int i = 0; i < 300 && youtube.videos.isEmpty(); i++) MyVideoTest.settle(30);
        JSONObject resource = youtube.videos.values().iterator().next().resource;
        // Passes when tags is absent or is an empty array.
        assertFalse(resource.toString(), resource.getJSONObject("snippet").has("tags")
                && resource.getJSONObject("snippet").getJSONArray("tags").length() > 0);
        // Unlisted is never selected here, so the default privacy is public.
        assertEquals("public", resource.getJSONObject("status").getString("privacyStatus"));
    }

    @Test
    public void veerGetsThePhotoAndTheVideo() throws Exception {
        PackageInfo veer = new PackageInfo();
        veer.packageName = "com.velotech.veer";
        openAlbum();
        // Installed after openAlbum but before any share screen is built, so every screen built
        // below sees the package.
        shadowOf(main.getPackageManager()).installPackage(veer);
        for (int row : new int[]{0, 1}) {
            ShareActivity s = share(row);
            s.findViewById(R.id.veerLayout).performClick();
            Intent sent = shadowOf(s).getNextStartedActivity();
            assertEquals("com.velotech.veer", sent.getPackage());
            // Row 0 sends the video and row 1 the photo; the MIME type and stream URI follow the
            // row.
            assertEquals(row == 0 ? "video/*" : "image/*", sent.getType());
            assertEquals(Uri.fromFile(new File(row == 0 ? video : photo)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals(Arrays.asList("OmiCam"), sent.getStringArrayListExtra("keywords"));
        }
        // The square video on row 2 hides this entry even though the package is installed.
        assertEquals(android.view.View.GONE, share(2).findViewById(R.id.veerLayout).getVisibility());
    }

    @Test
    public void instagramAndTheChooserGetTheFileThroughTheProvider() throws Exception {
        openAlbum();
        ShareActivity s = share(2);
        assertEquals(android.view.View.VISIBLE, s.findViewById(R.id.instagramLayout).getVisibility());
        s.findViewById(R.id.igPublishLayout).performClick();
        // With no Instagram activity registered, the click opens the store listing instead.
        assertEquals(Uri.parse("market://details?id=com.instagram.android"), shadowOf(s).getNextStartedActivity().getData());

        ComponentName ig = new ComponentName("com.instagram.android", "com.instagram.share.common.ShareHandlerActivity");
        shadowOf(s.getPackageManager()).addActivityIfNotPresent(ig);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("video/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(s.getPackageManager()).addIntentFilterForActivity(ig, filter);
        s.findViewById(R.id.igPublishLayout).performClick();
        // The send intent arrives wrapped in a chooser, inside EXTRA_INTENT.
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ig, sent.getComponent());
        assertEquals("video/mp4", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content URI under the app's own authority, with a read grant
        // flag, not as a file URI.
        assertEquals("content", uri.getScheme());
        assertEquals("com.obrorex.app.omiStudio", uri.getAuthority());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the resolver shows that the provider serves exactly the square file's
        // bytes.
        try (InputStream in = s.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File(square).toPath()), com.google.common.io.ByteStreams.toByteArray(in));
        }

        s.findViewById(R.id.onShareToOthersClicked).performClick();
        Intent others = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, others.getAction());
        // The generic share names no component and reuses the same content URI.
        assertEquals(null, others.getComponent());
        assertEquals(uri, others.getParcelableExtra(Intent.EXTRA_STREAM));
        ShareActivity p = share(1);
        p.findViewById(R.id.onShareToOthersClicked).performClick();
        // The photo's generic share uses the type image/jpg.
        assertEquals("image/jpg", ((Intent) shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }
}
