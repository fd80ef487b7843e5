package com.obrorex.app.omiStudio.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.StartTestAccess;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.ui.main.MainActivity;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.moment.preview.SoundSelectManager;
import com.obrorex.app.omiStudio.ui.moment.transfer.TransferActivity;
import com.obrorex.app.omiStudio.ui.play.PlayListViewActivity;
import com.obrorex.support._360.videoGenerator._360Text;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.camera.StandInCamera;
import standin.services.HttpsStandIn;
import standin.services.InternetProbe;
import standin.services.StandInDewarpCloud;
import standin.services.StandInDrive;

/**
 * Cloud dewarp jobs: Moment video's cloud choice (job id, job .tar, Drive upload, submit, .ocf record) and My video's
 * cloud rows (state, Drive download into the album, downloaded report).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobTest {
    static StandInDrive drive;
    static StandInDewarpCloud cloud;
    static InternetProbe probe;
    /**
     * Replaced for each test by startCamera.
     */
    StandInCamera camera;
    /**
     * Set by cloudTransfer, so myVideoDownloadsTheFinishedJob can tap the home grid of the same
     * run after the transfer has closed.
     */
    MainActivity main;

    @BeforeClass
    public static void services() throws Exception {
        // One temp folder holds both the Drive's and the engine's files, under separate
        // subfolders.
        File dir = Files.createTempDirectory("cloud").toFile();
        drive = new StandInDrive(new File(dir, "drive"));
        cloud = new StandInDewarpCloud(drive, new File(dir, "engine"));
        drive.start(HttpsStandIn.portOf("omi.googleApiUrl"));
        cloud.start(HttpsStandIn.portOf("omi.odcApiUrl"));
        probe = new InternetProbe();
        probe.start(HttpsStandIn.portOf("omi.internetProbeUrl"));
    }

    @AfterClass
    public static void stopServices() {
        drive.stop();
        cloud.stop();
        probe.stop();
    }

    @Before
    public void startCamera() throws Exception {
        // A new shared-storage folder for each test, so files and records left by an earlier test
        // are not seen.
        File sd = Files.createTempDirectory("sdcard").toFile();
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(sd.getPath());
        org.robolectric.shadows.ShadowEnvironment.setIsExternalStorageEmulated(true);
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 22, 1 << 21, 1 << 21);
        camera = new StandInCamera(Files.createTempDirectory("cloud-card").toFile());
        // The only media on the card, dated one day back; cloudTransfer always uses media.get(0).
        camera.addMedia("V", System.currentTimeMillis() - 86400000L, 1);
        camera.start();
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    /**
     * Polls done up to seconds * 20 times: each pass sleeps 40 ms of real time and runs the main
     * looper forward 100 ms. With seconds = 20 that is 400 passes, about 16 s of sleep, before
     * fail(what) ends the test with the awaited step's name.
     */
    static void waitFor(String what, int seconds, BooleanSupplier done) throws Exception {
        for (int i = 0; i < seconds * 20; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(40);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        fail(what);
    }

    /**
     * Only a dialog that is still showing counts, so a dismissed one reads as null; callers test
     * for null before reading its message.
     */
    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static String message(AlertDialog d) {
        // String.valueOf keeps a null message from throwing inside a waitFor condition.
        return String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Reads an .ocf record as Java properties; the tests use its keys jobID, status, gdFilename,
     * gdID, tarPath and duration.
     */
    static Properties ocf(String path) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            p.load(in);
        }
        return p;
    }

    static String ffprobe(String path) throws Exception {
        // Compact output gives one line per stream or format, such as
        // stream|codec_type=video|width=1920|height=1080, which the tests match as substrings.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,width,height:format=duration:format_tags=comment", "-of", "compact", path)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).redirectErrorStream(true).start();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) sb.append(l).append('\n');
        }
        p.waitFor();
        return sb.toString();
    }

    /** The start, the camera's media in playback mode, then the home screen. */
    MainActivity startWithCameraMedia(List<CameraMedia> media) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StartTestAccess.runSplash()).setup().get();
        Camera cam = CameraSystem.getCamera();
        waitFor("camera online", 20, cam::isOnline);
        // A one-element array, because the callback lambda can only write to an effectively final
        // variable.
        final boolean[] done = {false};
        // The media are fetched only after the camera has entered playback mode; a null list
        // leaves media empty.
        cam.enterPlaybackMode(r -> cam.fetchAllMedias((res, list) -> {
            if (list != null) media.addAll(list);
            done[0] = true;
        }));
        waitFor("camera media listed", 20, () -> done[0]);
        // The manager's static state is read reflectively; String.valueOf compares it as text
        // whatever its type, and a null reads as "null", not "DONE".
        waitFor("bundled music loaded", 20,
                () -> "DONE".equals(String.valueOf((Object) ReflectionHelpers.getStaticField(SoundSelectManager.class, "initState"))));
        return main;
    }

    /** Moment video's transfer of a themed story (title, end page, music) with the cloud choice, up to "upload now?". */
    TransferActivity cloudTransfer(double start, double duration, double storyDuration) throws Exception {
        List<CameraMedia> media = new ArrayList<>();
        main = startWithCameraMedia(media);
        // start and duration are in seconds; -1 for both is the whole-clip case.
        SrcMedia src = new SrcMedia(media.get(0));
        src.startTime = start;
        src.duration = duration;
        List<SrcMedia> story = new ArrayList<>(Arrays.asList(src));
        SrcMedia.cutScenes(story);
        SoundSelectManager.initToDefault();
        // The statics are set before the activity is built, so its setup sees the story's
        // duration, title, colour values and source list.
        TransferActivity.setIntegratedVideoInfo(storyDuration, true, "Harbour walk", 0.75, -1, -1, new ArrayList<_360Text>());
        TransferActivity.setSrcMediaList(story);
        TransferActivity.transferMode = TransferActivity.TRANSFER_MODE.TRANSFER_MODE_INTEGRATED;
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class).setup().get();
        // The order matters: cloud, then 1080p, then Start.
        transfer.findViewById(R.id.ivPickTransferCloud).performClick();
        transfer.findViewById(R.id.btn1080p).performClick();
        transfer.findViewById(R.id.btnStart).performClick();
        String ask = transfer.getString(R.string.uploadToCloudWarning);
        // The upload question shows only after the job's record exists, which is what ocfPath then
        // finds.
        waitFor("upload question", 60, () -> dialog() != null && ask.equals(message(dialog())));
        return transfer;
    }

    static String ocfPath() {
        // Exactly one record is expected, since the storage folder is new for each test.
        File[] f = new File(StorageUtil.getOmiCloudFolderPath(RuntimeEnvironment.getApplication())).listFiles((d, n) -> n.endsWith(".ocf"));
        assertEquals(1, f.length);
        return f[0].getPath();
    }

    StandInDewarpCloud.Job renderedJob(int id) throws Exception {
        StandInDewarpCloud.Job job = cloud.job(id);
        // Waits until the status reaches 3, then requires exactly 3, so a job that ran past it
        // fails with the job's log as the message.
        waitFor("job rendered", 120, () -> job.status >= 3);
        assertEquals(job.log, 3, job.status);
        return job;
    }

    @Test
    public void cloudChoiceSubmitsTheJob() throws Exception {
        TransferActivity transfer = cloudTransfer(1, 1.5, 1.5);
        String ocf = ocfPath();
        // jobID -1: the record is written before anything is submitted.
        assertEquals("-1", ocf(ocf).getProperty("jobID"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // upload now
        waitFor("transfer closes", 60, transfer::isFinishing);
        assertEquals(21000003, shadowOf(transfer).getResultCode());
        Properties rec = ocf(ocf);
        StandInDewarpCloud.Job job = cloud.job(Integer.parseInt(rec.getProperty("jobID")));
        assertNotNull(job);
        assertEquals("2", rec.getProperty("status")); // dewarping
        assertEquals(job.sourceName, rec.getProperty("gdFilename"));
        assertEquals(job.sourceGDID, rec.getProperty("gdID"));
        // After a successful upload the local job archive no longer exists.
        assertFalse("the local tar is gone", new File(rec.getProperty("tarPath")).exists());
        renderedJob(job.id);
        File dir = job.dir;
        String txt = new String(Files.readAllBytes(new File(dir, "job.txt").toPath()));
        String name = new File(ocf).getName().replace(".ocf", "");
        // job.txt starts with the record's name and the 1080p size; the later keys are checked by
        // substring, since their values vary.
        assertTrue(txt, txt.startsWith("name=" + name + "\nsize=1920x1080\nkeepDepth="));
        assertTrue(txt, txt.contains("\nperiod=P: ") && txt.contains("\ncolor=0.75 -1 -1\n")
                && txt.contains("\ntitle=title.png\nend=end.png\n") && txt.contains("\nsource=video src0.MP4 eye0.eye "));
        // The music line's name extension and its last number vary, so it is matched by pattern.
        assertTrue(txt, txt.matches("(?s).*\nmusic=music\\.\\w+ 1 0 [\\d.]+\n.*"));
        // Each file the job names must have arrived with content.
        for (String m : new String[]{"src0.MP4", "eye0.eye", "title.png", "end.png"})
            assertTrue(m, new File(dir, m).length() > 0);
        StandInDrive.DriveFile video = drive.file(cloud.job(job.id).videoGDID);
        assertEquals(name + ".MP4", video.name);
        String probe = ffprobe(video.data.getPath());
        assertTrue(probe, probe.contains("codec_type=video|width=1920|height=1080") && probe.contains("codec_type=audio"));
        // Once rendered, the cloud has removed the uploaded source from the Drive.
        assertNull("the source left the Drive", drive.file(job.sourceGDID));
    }

    @Test
    public void myVideoDownloadsTheFinishedJob() throws Exception {
        TransferActivity transfer = cloudTransfer(1, 1.5, 1.5);
        String ocf = ocfPath();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("transfer closes", 60, transfer::isFinishing);
        StandInDewarpCloud.Job job = renderedJob(Integer.parseInt(ocf(ocf).getProperty("jobID")));
        // Sessions are dropped after rendering, so My video's status query has to recover with a
        // new session before the row can read ready.
        cloud.dropSessions(); // the service restarted: the status query meets 412 and opens a new session
        ((GridView) main.findViewById(R.id.gridview)).getChildAt(4).performClick();
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayListViewActivity.class.getName(), it.getComponent().getClassName());
        PlayListViewActivity list = Robolectric.buildActivity(PlayListViewActivity.class, it).setup().get();
        ListView rows = list.findViewById(R.id.listView);
        String ready = list.getString(R.string.ready4download);
        waitFor("cloud row ready", 20, () -> rows.getChildCount() > 0
                && ready.equals(((TextView) rows.getChildAt(0).findViewById(R.id.tvCloudStatus)).getText().toString()));
        // Status 3 in the record, and its Drive id now points at the rendered video, not the
        // source.
        assertEquals("3", ocf(ocf).getProperty("status"));
        assertEquals(job.videoGDID, ocf(ocf).getProperty("gdID"));
        rows.getChildAt(0).findViewById(R.id.imageView).performClick();
        waitFor("downloaded and reported", 60, () -> job.status == 4);
        Holder<String> movies = new Holder<>();
        // Gets the album's Movies folder, where the download is saved under the record's name with
        // .MP4 in place of .ocf.
        StorageUtil.getTargetMediaPath(list, true, 4096, movies);
        File video = new File(movies.get(), new File(ocf).getName().replace(".ocf", ".MP4"));
        String probe = ffprobe(video.getPath());
        assertTrue(probe, probe.contains("codec_type=video|width=1920|height=1080") && probe.contains("tag:comment=P: "));
        assertFalse("the record is done", new File(ocf).exists());
        // Removing the video from the Drive can finish after the download report, so it is
        // awaited, not asserted at once.
        waitFor("the video left the Drive", 20, () -> drive.file(job.videoGDID) == null);
        assertEquals(list.getString(R.string.done), ((TextView) list.findViewById(R.id.tvUploadDownloadProgress)).getText().toString());
    }

    /** A clip picked whole (MPickActivity gives a clip of 4 s or less start -1 and duration -1): the video is the
     * whole 3 s clip between the 3 s title and end page, the 9 s that the record counts, as the phone renders it. */
    @Test
    public void cloudJobOfAClipPickedWholeRendersItWhole() throws Exception {
        // start and duration -1 with a 9 s story: the 3 s clip between a 3 s title and a 3 s end
        // page.
        TransferActivity transfer = cloudTransfer(-1, -1, 9);
        String ocf = ocfPath();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("transfer closes", 60, transfer::isFinishing);
        StandInDewarpCloud.Job job = renderedJob(Integer.parseInt(ocf(ocf).getProperty("jobID")));
        String probe = ffprobe(drive.file(job.videoGDID).data.getPath());
        // Takes the number after |duration= in the format line; the rendered length must match the
        // record's duration within 0.15 s.
        double seconds = Double.parseDouble(probe.replaceAll("(?s).*\\|duration=([0-9.]+).*", "$1"));
        assertEquals(probe, Double.parseDouble(ocf(ocf).getProperty("duration")), seconds, 0.15);
    }
}
