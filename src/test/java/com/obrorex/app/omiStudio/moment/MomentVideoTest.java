package com.obrorex.app.omiStudio.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.StartTestAccess;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.ui.main.MainActivity;
import com.obrorex.app.omiStudio.ui.moment.MMainActivity;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.moment.transfer.TransferActivity;
import com.obrorex.support._360.videoGenerator._360Text;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.camera.StandInCamera;

/** Moment video: the transfer of picked camera media (render on the phone, save the original). */
@RunWith(RobolectricTestRunner.class)
public class MomentVideoTest {
    private StandInCamera camera;

    @Before
    public void startCamera() throws Exception {
        File sd = Files.createTempDirectory("sdcard").toFile(); // the phone's shared storage
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(sd.getPath());
        org.robolectric.shadows.ShadowEnvironment.setIsExternalStorageEmulated(true);
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 22, 1 << 21, 1 << 21); // the phone's storage: 8 GB free
        File media = Files.createTempDirectory("moment-card").toFile();
        camera = new StandInCamera(media);
        camera.addMedia("V", System.currentTimeMillis() - 3600000L, 1);
        camera.start();
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    static void idleUntil(Callable<Boolean> done, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20 && !done.call(); i++) {
            Thread.sleep(40);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The app's start with the camera online and in playback mode; answers the camera's media, newest first. */
    List<CameraMedia> startAppWithCameraMedia() throws Exception {
        Intent next = StartTestAccess.runSplash();
        Robolectric.buildActivity(MainActivity.class, next).setup();
        Camera cam = CameraSystem.getCamera();
        idleUntil(cam::isOnline, 20);
        final List<CameraMedia> all = new ArrayList<>();
        final boolean[] done = {false};
        cam.enterPlaybackMode(r -> cam.fetchAllMedias((res, list) -> { if (list != null) all.addAll(list); done[0] = true; }));
        idleUntil(() -> done[0], 20);
        assertTrue("the camera lists its media", !all.isEmpty());
        return all;
    }

    static String ffprobe(String path) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,width,height:format=duration:format_tags=comment:stream_side_data=side_data_type",
                "-of", "compact", path).redirectErrorStream(true).start();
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

    @Test
    public void rendersStoryOnPhone() throws Exception {
        List<CameraMedia> media = startAppWithCameraMedia();
        SrcMedia src = new SrcMedia(media.get(0));
        src.startTime = 1;
        src.duration = 1.5;
        List<SrcMedia> story = new ArrayList<>();
        story.add(src);
        SrcMedia.cutScenes(story);
        TransferActivity.setIntegratedVideoInfo(1.5, false, "", 0.75, -1, -1, new ArrayList<_360Text>());
        TransferActivity.setSrcMediaList(story);
        TransferActivity.transferMode = TransferActivity.TRANSFER_MODE.TRANSFER_MODE_INTEGRATED;
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class).setup().get();
        transfer.findViewById(R.id.btn1080p).performClick();
        transfer.findViewById(R.id.btnStart).performClick();
        idleUntil(transfer::isFinishing, 120);
        assertTrue("the transfer finishes", transfer.isFinishing());
        String out = org.robolectric.util.ReflectionHelpers.getStaticField(MMainActivity.class, "generatedFilePath");
        File file = new File(out);
        assertTrue(out, file.getName().matches("story_\\d{8}_1080P\\.MP4") && file.length() > 10000);
        String probe = ffprobe(out);
        assertTrue(probe, probe.contains("codec_type=video|width=1920|height=1080|side_data|side_data_type=Spherical Mapping"));
        assertTrue(probe, probe.contains("codec_type=audio"));
        assertTrue(probe, probe.contains("tag:comment=P: "));
        assertEquals(1.5, duration(probe), 0.1);
    }
}
