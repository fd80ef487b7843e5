/*
 * Drives the app's activities under Robolectric against a StandInCamera that each test starts on a
 * new temporary card folder and stops afterwards. A test reaches a screen through home(), which
 * runs the splash and waits for the camera to come online, then clicks grid cells or buttons found
 * by id name. until() then polls for the camera's recorded requests, mode, status, settings or
 * files and for the app's dialogs and views to agree. While polling, idle() advances the main
 * looper, so replies posted to the main thread get run. Private fields of the activities and the
 * render are read by reflection with field() and staticField(). The teardown clears static app
 * state by the same means, so no camera or listener carries over into the next test.
 */
package com.obrorex.app.omiStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.STCameraCmdManager;
import com.obrorex.stream.RtspStream;
import com.obrorex.app.omiStudio.ui.camera.CameraSettingActivity;
import com.obrorex.app.omiStudio.ui.camera.lifelog.CameraLifelogActivity2;
import com.obrorex.app.omiStudio.ui.camera.preview.CameraPreviewActivity;
import com.obrorex.app.omiStudio.ui.main.MainActivity;
import com.obrorex.app.omiStudio.ui.moment.MMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Pattern;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.camera.StandInCamera;

/** Live preview, shooting, camera settings, lifelog and the angle radar against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraShootingTest {
    /**
     * JUnit creates a new folder before each test and deletes it afterwards, so every camera gets
     * its own card folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Recreated for every test by startCamera; tests query its mode, status, settings, files and
     * received requests, and make it refuse chosen commands.
     */
    StandInCamera cam;

    @Before
    public void startCamera() throws Exception {
        cam = new StandInCamera(tmp.newFolder("card"));
        cam.start();
    }

    /** The app's process ends with the test: its stream, camera watch and static command queue go. */
    @After
    public void stopCamera() throws Exception {
        RtspStream.stopRtspStream();
        // aliveManager is a private static field whose type is not referenced here, so its public
        // stop() is looked up and invoked by reflection.
        Object alive = staticField(CameraSystem.class, "aliveManager");
        alive.getClass().getMethod("stop").invoke(alive);
        // getDeclaredMethod looks only on the camera's runtime class, where the private setAlive
        // is expected; false marks the camera not alive before the next test.
        Method setAlive = CameraSystem.getCamera().getClass().getDeclaredMethod("setAlive", boolean.class);
        setAlive.setAccessible(true);
        setAlive.invoke(CameraSystem.getCamera(), false);
        // With the static field nulled, this test's command manager is no longer reachable from
        // the next test.
        Field f = STCameraCmdManager.class.getDeclaredField("manager");
        f.setAccessible(true);
        f.set(null, null);
        ((List<?>) staticField(CameraSystem.class, "listeners")).clear();
        // The camera is stopped last, after the app side has been shut down.
        cam.stop();
    }

    /**
     * Unlike field(), this reads a static field declared on c itself; getDeclaredField does not
     * search superclasses.
     */
    static Object staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    // ---------------- helpers ----------------
    /** Runs the main looper for ms of its time, at four times the speed of the real clock. */
    static void idle(long ms) throws InterruptedException {
        // Each 100 ms step sleeps 25 ms of real time so worker threads can progress, then runs the
        // main-looper tasks due within the next 100 ms of its clock. ms is rounded up to whole
        // steps: idle(150) runs two steps, about 50 ms real.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    static void until(String what, Callable<Boolean> cond) throws Exception {
        until(what, cond, null);
    }

    static void until(String what, Callable<Boolean> cond, Callable<Object> seen) throws Exception {
        // The 20 s limit is on the real clock; cond is checked before each idle(100), so a
        // condition that already holds returns without advancing the looper. At 25 ms of sleep per
        // step the looper moves up to about 80 s of its own time before failing.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; ) {
            if (cond.call()) return;
            idle(100);
        }
        // seen is called only on timeout, to add state such as the request list to the failure
        // message.
        throw new AssertionError("timed out waiting for " + what + (seen != null ? ", seen: " + seen.call() : ""));
    }

    /** The home grid with the camera online. */
    MainActivity home() throws Exception {
        // runSplash gives the Intent the splash starts; setup() takes MainActivity through its
        // full start-up lifecycle.
        Intent next = StartTest.runSplash();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        until("camera online", () -> CameraSystem.getCamera().isOnline());
        // Runs 400 ms more of the main looper after the camera is online, before the grid is used.
        idle(400);
        return main;
    }

    /** Clicks a home grid cell and builds the activity it starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T cell(Activity main, int position, Class<T> cls) throws Exception {
        GridView grid = main.findViewById(R.id.gridview);
        // getChildAt indexes the grid's laid-out children; the tests use 0 for the preview and 1
        // for lifelog.
        grid.getChildAt(position).performClick();
        return started(main, cls);
    }

    static <T extends Activity> T started(final Activity from, Class<T> cls) throws Exception {
        // The one-element array lets the lambda keep the Intent it polls for.
        // getNextStartedActivity removes what it returns, so that same Intent is checked to name
        // cls and then built; an unexpected activity fails the test instead.
        final Intent[] next = new Intent[1];
        until(cls.getSimpleName() + " started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }

    static void click(Activity a, String idName) {
        // The id is resolved by name at run time, so each name must match a layout id;
        // getIdentifier returns 0 for an unknown name.
        a.findViewById(a.getResources().getIdentifier(idName, "id", a.getPackageName())).performClick();
    }

    /** The showing alert whose message is the string msgId, or null. */
    static AlertDialog dialog(Activity a, int msgId) {
        String msg = a.getString(msgId);
        // Only showing AlertDialogs count, so a dismissed dialog with the same message is skipped.
        // The shadow's message is compared as text through contentEquals.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && msg.contentEquals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    static boolean noWaiting() {
        // ProgressDialog is an AlertDialog subclass. The tests take none showing to mean the app
        // has finished waiting on its last camera command.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof android.app.ProgressDialog && d.isShowing()) return false;
        return true;
    }

    static Object field(Object o, String name) throws Exception {
        // Walks up from the runtime class, so private fields declared in a superclass are found;
        // the lowest class that declares the name wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    boolean requested(String req) {
        // An exact match on the request string as the camera recorded it, such as cmd=6016&par=0;
        // the same command with other parameters does not match.
        return cam.getRequests().contains(req);
    }

    CameraPreviewActivity preview() throws Exception {
        return cell(home(), 0, CameraPreviewActivity.class);
    }

    /** Waits for a frame to reach the dewarp render and returns its pixels. */
    static ByteBuffer frame(Activity a) throws Exception {
        final Object render = field(a, "gl360Render");
        // srcDataBuffer stays null until the render gets a frame; a test that clears it makes this
        // wait for a newer frame.
        until("a frame in the render", () -> field(render, "srcDataBuffer") != null);
        return (ByteBuffer) field(render, "srcDataBuffer");
    }

    static void assertFisheyeFrame(ByteBuffer f) {
        // An 800 by 800 frame at four bytes per pixel. The centre byte offset is (400 * 800 + 400)
        // * 4 = 1281600 and the pixel at (5, 5) is at (5 * 800 + 5) * 4 = 16020. The first three
        // bytes of each, masked to 0..255, are summed and compared with 30.
        assertEquals(800 * 800 * 4, f.capacity());
        int centre = (400 * 800 + 400) * 4, corner = (5 * 800 + 5) * 4;
        assertTrue("picture inside the lens circle", (f.get(centre) & 0xff) + (f.get(centre + 1) & 0xff) + (f.get(centre + 2) & 0xff) > 30);
        assertTrue("black outside the lens circle", (f.get(corner) & 0xff) + (f.get(corner + 1) & 0xff) + (f.get(corner + 2) & 0xff) < 30);
    }

    // ---------------- jobs ----------------

    /** Record mode: the RTSP stream's frames reach the render, turned by the camera's attitude. */
    @Test
    public void liveViewInRecordModeIsTheRtspStreamWithTheCameraAttitude() throws Exception {
        CameraPreviewActivity p = preview();
        assertFisheyeFrame(frame(p));
        until("attitude on", () -> cam.isQuaternionsOn());
        final Object render = field(p, "gl360Render");
        // Passes once m[0] moves more than 1e-3 away from cos(pi/4), about 0.7071, or m[1] moves
        // more than 1e-3 away from 0.
        until("a frame turned by the attitude", () -> {
            float[] m = (float[]) field(render, "rotationMatrix");
            return Math.abs(m[0] - Math.cos(Math.PI / 4)) > 1e-3 || Math.abs(m[1]) > 1e-3;
        });
        float[] m = (float[]) field(render, "rotationMatrix");
        for (int i = 0; i < 3; i++) // a rotation: unit rows
            assertEquals(1, m[3 * i] * m[3 * i] + m[3 * i + 1] * m[3 * i + 1] + m[3 * i + 2] * m[3 * i + 2], 1e-4);
        p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(p.isFinishing());
        // After Back the camera must receive cmd=6016&par=0, the command that was on while
        // attitude frames were used.
        until("attitude off", () -> requested("cmd=6016&par=0"));
    }

    /** Photo mode: the JPEG stream on port 8192 feeds the render. */
    @Test
    public void liveViewInPhotoModeIsTheJpegStream() throws Exception {
        // Pressed before the app starts, so the camera is already in photo mode, mode 0, when the
        // preview opens.
        cam.pressModeButton(0);
        CameraPreviewActivity p = preview();
        assertFisheyeFrame(frame(p));
        p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The album from the preview and back, then a photo and a video with the notify socket's record time. */
    @Test
    public void visitTheAlbumThenShootPhotoAndVideo() throws Exception {
        final CameraPreviewActivity p = preview();
        final TextView status = p.findViewById(R.id.tvCapRecStatus);
        // The album (an empty card, so no thumbnails) and back: it leaves playback mode.
        click(p, "onGotoMomentClicked");
        MMainActivity album = started(p, MMainActivity.class);
        // Opening the album puts the camera in mode 2.
        assertEquals(2, cam.getMode());
        album.onBackPressed();
        // Robolectric does not deliver the album's result by itself, so the test hands RESULT_OK
        // to the preview. The preview then has to return the camera to mode 1 and build a new
        // render.
        shadowOf(p).receiveResult(new Intent(p, MMainActivity.class), Activity.RESULT_OK, null);
        until("back in record mode with a new render", () -> cam.getMode() == 1 && noWaiting() && field(p, "gl360Render") != null,
                () -> cam.getMode() + " " + cam.getRequests());
        assertFisheyeFrame(frame(p));

        click(p, "btnPhotoMode");
        until("photo mode", () -> cam.getMode() == 0 && noWaiting());
        click(p, "btnShutter");
        // Matches a photo named P_, then 8 digits, an underscore, 6 digits and .JPG under
        // DCIM/PHOTO anywhere in the card listing.
        until("a photo on the card", () -> cam.listFiles().toString().matches(".*DCIM/PHOTO/P_\\d{8}_\\d{6}\\.JPG.*"));

        click(p, "btnVideoMode");
        until("record mode", () -> cam.getMode() == 1 && noWaiting());
        click(p, "btnShutter");
        until("recording", () -> cam.isRecording());
        // The expected text has the time cut to 00:0, and the regex adds one digit from 1 to 9. It
        // therefore passes while the shown record time is between 1 and 9 seconds.
        String shown = p.getString(R.string.recordingTotalTime, "00:0");
        until("record time shown", () -> status.getText().toString().matches(Pattern.quote(shown) + "[1-9]"), () -> status.getText());
        click(p, "btnShutter");
        until("stopped with the video saved", () -> !cam.isRecording() && cam.listFiles().toString().contains("DCIM/MOVIE/V_"));
        // Free record seconds are shown as mm:ss, e.g. 125 s as 02:05. freeSec() is read on each
        // poll, so the expected text follows the app's current value.
        until("standby shown", () -> noWaiting() && status.getText().toString().equals(
                p.getString(R.string.availableNumber, String.format("%02d:%02d", freeSec() / 60, freeSec() % 60))));

    }

    int freeSec() throws Exception {
        // The app's own record of the camera, so the status text is checked against the app's
        // state, not the camera's.
        return CameraSystem.getCamera().getFreeRecSec();
    }

    /** Timelapse: the hint dialog, the start, then the page closes once the user is told. */
    @Test
    public void timelapseGoesThroughTheHintDialog() throws Exception {
        final CameraPreviewActivity p = preview();
        click(p, "btnTlMode");
        until("timelapse mode", () -> cam.getMode() == 3 && noWaiting());
        click(p, "btnShutter");
        idle(100);
        // The hint is a DialogFragment found by tag after 100 ms of looper time; nothing may be
        // recording until its Start is pressed.
        DialogFragment hint = (DialogFragment) p.getFragmentManager().findFragmentByTag("TimeLapseHintDialog");
        assertNotNull(hint);
        assertFalse(cam.isRecording());
        // A refused start brings the preview stream back.
        cam.failCommand(6015, -1);
        hint.getDialog().findViewById(R.id.btnStart).performClick();
        until("error shown", () -> dialog(p, R.string.cameraCmdFailed) != null);
        idle(500);
        // Clearing the buffer makes frame() wait for a frame sent after the refusal, so a frame
        // from before it cannot pass.
        ReflectionHelpers.setField(field(p, "gl360Render"), "srcDataBuffer", null);
        assertFisheyeFrame(frame(p));
        dialog(p, R.string.cameraCmdFailed).dismiss();
        cam.failCommand(6015, 0);
        click(p, "btnShutter");
        idle(100);
        // Looked up again after the second shutter click, so Start is pressed on the hint shown
        // now.
        hint = (DialogFragment) p.getFragmentManager().findFragmentByTag("TimeLapseHintDialog");
        hint.getDialog().findViewById(R.id.btnStart).performClick();
        until("timelapse recording and the user told", () -> cam.isRecording() && dialog(p, R.string.cameraDisconnectedWhenTimeLapse) != null);
        // Confirming the notice must finish the preview.
        dialog(p, R.string.cameraDisconnectedWhenTimeLapse).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(p.isFinishing());
    }

    /** Every camera setting set on the camera and shown back, then reset to the defaults. */
    @Test
    public void cameraSettingsAreSetOnTheCameraAndShownBack() throws Exception {
        CameraPreviewActivity p = preview();
        click(p, "btnSetting");
        final CameraSettingActivity s = started(p, CameraSettingActivity.class);
        // The background colour that marks a button as the chosen option.
        final int focus = ContextCompat.getColor(s, R.color.colorFocus);
        // Each pair is a button id name and the camera command under which that setting is stored.
        String[][] picks = {{"btnEVP10", "2005"}, {"btnWbCloudy", "6013"}, {"btnFt5sec", "6014"}, {"btnIpl120sec", "6003"},
                {"btnIvl10min", "6004"}, {"btnDvl15sec", "6005"}, {"btnHdron", "2004"}, {"btnItl30Sec", "6006"},
                {"btnIso800", "6025"}, {"btnLlLongPeriod", "6019"}};
        for (String[] pick : picks) {
            final View b = s.findViewById(s.getResources().getIdentifier(pick[0], "id", s.getPackageName()));
            final int cmd = Integer.parseInt(pick[1]);
            // The tag's type is not referenced here, so its getValue() is called by reflection;
            // the result is the code the camera must hold after the click.
            final int code = (Integer) b.getTag().getClass().getMethod("getValue").invoke(b.getTag());
            b.performClick();
            until(pick[0] + " set and shown", () -> noWaiting() && code == cam.getSetting(cmd)
                    && ((ColorDrawable) b.getBackground()).getColor() == focus);
        }
        // Checked at once with no wait, through the activity's static isUsingGyro flag.
        click(s, "btnStableOff");
        assertFalse(CameraSettingActivity.isUsingGyro);

        s.findViewById(R.id.btnDefault).performClick();
        until("defaults shown", () -> noWaiting() && ((ColorDrawable) s.findViewById(R.id.btnEV0).getBackground()).getColor() == focus);
        List<String> req = cam.getRequests();
        // The last cmd=6008 must come after the last cmd=6010&par=0 in the camera's request list.
        assertTrue(req.lastIndexOf("cmd=6008") > req.lastIndexOf("cmd=6010&par=0"));
        // After the reset the camera holds 6 for command 2005 and 0 for 6025. btnIso800 loses the
        // focus colour, and 0 is a fully transparent colour.
        assertEquals(6, (int) cam.getSetting(2005));
        assertEquals(0, (int) cam.getSetting(6025));
        assertEquals(0, ((ColorDrawable) s.findViewById(R.id.btnIso800).getBackground()).getColor());

        // A refused setting keeps the camera's value and tells the user.
        cam.failCommand(6013, -1);
        s.findViewById(R.id.btnWbTungsten).performClick();
        until("error shown", () -> dialog(s, R.string.cameraCmdFailed) != null);
        assertEquals(focus, ((ColorDrawable) s.findViewById(R.id.btnWbAuto).getBackground()).getColor());
        assertEquals(0, (int) cam.getSetting(6013));
    }

    /** Lifelog from the home grid: record mode, attitude off, start, then the app goes offline. */
    @Test
    public void lifelogStartsAndTheCameraGoesOffline() throws Exception {
        // With the camera in photo mode, the lifelog has to switch it to record mode first with
        // cmd=6001&par=1.
        cam.pressModeButton(0);
        final MainActivity main = home();
        final CameraLifelogActivity2 l = cell(main, 1, CameraLifelogActivity2.class);
        l.findViewById(R.id.btnSetting).performClick();
        started(l, CameraSettingActivity.class);
        // Robolectric does not return the settings result by itself, so the test hands RESULT_OK
        // back to the lifelog screen.
        shadowOf(l).receiveResult(new Intent(l, CameraSettingActivity.class), Activity.RESULT_OK, null);

        // A refused switch to record mode stops there: no lifelog in photo mode.
        cam.failCommand(6001, -1);
        l.findViewById(R.id.btnShutter).performClick();
        until("error shown", () -> dialog(l, R.string.cameraCmdFailed) != null);
        idle(1000);
        // After 1 s of looper time no lifelog start, cmd=6012&par=1, may have been sent, and the
        // camera status stays 0.
        assertFalse(cam.getRequests().toString(), requested("cmd=6012&par=1"));
        assertEquals(0, cam.getStatus());
        dialog(l, R.string.cameraCmdFailed).dismiss();
        cam.failCommand(6001, 0);

        l.findViewById(R.id.btnShutter).performClick();
        until("told the camera is gone", () -> dialog(l, R.string.cameraDisconnectedWhenLifelogMsg) != null);
        List<String> req = cam.getRequests();
        // The last mode switch, attitude off and lifelog start must come in that order. A missing
        // request gives -1 and breaks the chain.
        int mode = req.lastIndexOf("cmd=6001&par=1"), off = req.lastIndexOf("cmd=6016&par=0"), start = req.lastIndexOf("cmd=6012&par=1");
        assertTrue(req.toString(), mode >= 0 && mode < off && off < start);
        assertEquals(2, cam.getStatus());
        assertFalse(CameraSystem.getCamera().isOnline());
        // Runs 4 s of looper time to check that the app does not reconnect on its own.
        idle(4000);
        assertFalse("offline during the pause", CameraSystem.getCamera().isOnline());
        dialog(l, R.string.cameraDisconnectedWhenLifelogMsg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(l.isFinishing());
    }

    /** A camera that records refuses the lifelog screen. */
    @Test
    public void lifelogIsRefusedWhileRecording() throws Exception {
        // Pressed before home(), so the camera is already recording when the app connects.
        cam.pressShutter();
        MainActivity main = home();
        ((GridView) main.findViewById(R.id.gridview)).getChildAt(1).performClick();
        until("refused", () -> dialog(main, R.string.stopRecordingToContinue) != null);
        // The refusal shows on the home screen and no activity is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /** The radar follows the render's angle: a drag turns it, a tap on it turns the view back. */
    @Test
    public void angleRadarFollowsTheRender() throws Exception {
        CameraPreviewActivity p = preview();
        // Waits for a first frame so the render has input before it is dragged.
        frame(p);
        final Object render = field(p, "gl360Render");
        final ImageView radar = p.findViewById(R.id.ivRotateAngle);
        // Kept to compare pixels with sameAs after the render turns.
        final Bitmap straight = ((BitmapDrawable) radar.getDrawable()).getBitmap();
        View surface = ((ViewGroup) p.findViewById(R.id.viewPreviewContainer)).getChildAt(0);
        // A horizontal drag on the preview surface from x 400 to x 100; the render's onDrawFrame
        // is then called directly, with null for the GL object, to apply it.
        drag(surface, 0, 400, 100);
        ((android.opengl.GLSurfaceView.Renderer) render).onDrawFrame(null);
        // A one-pixel drag after the drawn frame, before the radar is compared with the straight
        // bitmap.
        drag(surface, 0, 1, 0);
        idle(100);
        Bitmap turned = ((BitmapDrawable) radar.getDrawable()).getBitmap();
        assertFalse("radar turned", turned.sameAs(straight));

        radar.performClick();
        // Twelve frames are drawn directly after the tap; by then fingerRotationY must be exactly
        // 0 and the radar must differ from the turned bitmap.
        for (int i = 0; i < 12; i++) ((android.opengl.GLSurfaceView.Renderer) render).onDrawFrame(null);
        idle(100);
        assertEquals(0f, (Float) field(render, "fingerRotationY"), 0f);
        assertFalse("radar turned back", ((BitmapDrawable) radar.getDrawable()).getBitmap().sameAs(turned));
    }

    static void drag(View v, float y, float x0, float x1) {
        // All three events share the down time t and have event times t, t + 10 and t + 20, meta
        // state 0, in the view's own coordinates.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0));
    }
}
