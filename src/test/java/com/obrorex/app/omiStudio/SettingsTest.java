/*
 * Starts the app from its splash screen against a StandInCamera and checks that the home grid,
 * battery display and Settings screens follow the camera's state and report its refusals. Each
 * test gets a new camera on a fresh card folder, created before the test but started only by
 * home(), so a test can set the battery, recording or firmware first. The tests act through the
 * UI, then let the main looper and real time run until the camera reflects the change (waitFor,
 * settle) and read its settings and request log back. Dialogs are found through ShadowDialog,
 * skipping progress views.
 */
package com.obrorex.app.omiStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.ui.main.MainActivity;
import com.obrorex.app.omiStudio.ui.setup.AboutActivity;
import com.obrorex.app.omiStudio.ui.setup.CameraDetailActivity;
import com.obrorex.app.omiStudio.ui.setup.PowerSavingActivity;
import com.obrorex.app.omiStudio.ui.setup.PrivacyPolicyActivity;
import com.obrorex.app.omiStudio.ui.setup.SetupActivity;
import com.obrorex.app.omiStudio.ui.setup.TosActivity;
import com.obrorex.app.omiStudio.ui.setup.WifiSetupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.camera.StandInCamera;

/** The home grid's camera state and the Settings screens, from the app's start, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A new folder per test, deleted afterwards, so no card files carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Replaced for every test and stopped afterwards.
     */
    StandInCamera cam;

    @Before
    public void startCamera() throws Exception {
        cam = new StandInCamera(tmp.newFolder("card"));
    }

    @After
    public void stopCamera() {
        cam.stop();
    }

    /** Runs the main looper (100 ms of its clock a step) with short real pauses until cond holds (20 s at most). */
    static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        // Times out on the wall clock, 20 s, not on looper time.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            if (cond.call()) return;
            // Each step advances the looper 100 ms and then sleeps 15 ms, so the app's timers and
            // the camera's background answers both progress.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(15);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** StartActivity -> MainActivity, with the camera seen online. */
    MainActivity home() throws Exception {
        // Started here, not in the setup method, so a test can prepare the camera before the app
        // first sees it.
        cam.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StartTest.runSplash()).setup().get();
        // The camera is read through the app's static CameraSystem, the same object its screens
        // use.
        waitFor("camera online", () -> CameraSystem.getCamera().isOnline());
        settle();
        return main;
    }

    /** Lets the queued camera commands finish (the queue sends one every 300 ms). */
    static void settle() throws InterruptedException {
        // 40 steps give 4 s of looper time, room for about 13 commands at one per 300 ms, plus
        // about 400 ms of real time for the camera to answer.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Taps a button and builds the activity it started. */
    static <T extends Activity> T open(Activity from, View button, Class<T> cls) {
        // The click must start the activity synchronously; if nothing starts, next is null and
        // getComponent throws.
        button.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // Checks the target class before building, so a click that opens another screen fails here
        // with both names.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static SetupActivity settings(MainActivity main) {
        // Dismisses every shown dialog, not only the tutorial, so an alert left over would be
        // closed too.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss(); // the home screen's tutorial
        android.view.ViewGroup top = main.findViewById(R.id.topBar);
        // The settings button is expected to be the top bar's last child.
        return open(main, top.getChildAt(top.getChildCount() - 1), SetupActivity.class); // "Setting"
    }

    /** The layout's button wired to the given android:onClick handler. */
    static View buttonWithHandler(Activity a, String handler) {
        // Relies on each button's id being named exactly as its onClick handler; getIdentifier
        // returns 0 when no such id exists.
        View v = a.findViewById(a.getResources().getIdentifier(handler, "id", a.getPackageName()));
        // A missing id fails here with the handler name as the message.
        assertNotNull(handler, v);
        return v;
    }

    static int drawableId(View cell) {
        ImageView iv = cell.findViewById(R.id.ivStatus);
        // 0 when the cell shows no drawable, so an empty status compares unequal to any real
        // resource.
        return iv.getDrawable() == null ? 0 : shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    /** The latest shown AlertDialog that is not a waiting view, or null. */
    static AlertDialog latestAlert() {
        AlertDialog found = null;
        // Dialogs come in shown order, so the loop keeps the last match; ProgressDialog extends
        // AlertDialog and would match without the explicit exclusion.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing()) found = (AlertDialog) d;
        return found;
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    static void setGateway(int gateway) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Changes a copy of the current DHCP data and hands it back, so the rest of the shadow's
        // Wi-Fi state stays as it was.
        DhcpInfo dhcp = wifi.getDhcpInfo();
        dhcp.gateway = gateway;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @Test
    public void homeDotsAndBatteryFollowTheCamera() throws Exception {
        // Battery level 1 shows as "50%" below.
        cam.setBattery(1);
        cam.pressShutter(); // recording before the app sees the camera
        MainActivity main = home();
        GridView grid = main.findViewById(R.id.gridview);
        TextView battery = main.findViewById(R.id.tvBatteryStatus);
        // the online event may come before the grid's first layout: the periodic status update then sets the dots
        waitFor("cell 0 red", () -> drawableId(grid.getChildAt(0)) == R.drawable.notification_red);
        // Cell 0 shows red while recording; cell 1 yellow.
        assertEquals(R.drawable.notification_yellow, drawableId(grid.getChildAt(1)));
        assertEquals("50%", battery.getText().toString());
        assertEquals(View.VISIBLE, battery.getVisibility());

        // Keeps the original gateway so the phone can rejoin below.
        int gateway = ((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo().gateway;
        // A gateway of 0 makes the app take the camera offline, as the next wait shows.
        setGateway(0); // the phone leaves the camera's network
        waitFor("camera offline", () -> !CameraSystem.getCamera().isOnline());
        // Offline, each of the first four cells turns gray and the battery text hides.
        for (int i = 0; i < 4; i++) assertEquals(R.drawable.notification_gray, drawableId(grid.getChildAt(i)));
        assertEquals(View.INVISIBLE, battery.getVisibility());

        // The shutter toggles recording, so this second press stops it while the app cannot see
        // the camera.
        cam.pressShutter(); // recording stopped meanwhile
        cam.setBattery(5);
        setGateway(gateway);
        waitFor("camera online again", () -> CameraSystem.getCamera().isOnline());
        assertEquals(R.drawable.notification_yellow, drawableId(grid.getChildAt(0)));
        // Level 5 shows the charging icon instead of a percentage.
        assertEquals(R.drawable.battery_black_charging,
                shadowOf(((ImageView) main.findViewById(R.id.imgBatteryStatus)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, battery.getVisibility());

        // the tutorial's Close: its camera listener goes with the dialog
        java.util.List<?> listeners = ReflectionHelpers.getStaticField(CameraSystem.class, "listeners");
        // Counted right before Close, so exactly one listener must go with the dialog.
        int registered = listeners.size();
        // Reaches the home screen's private tutorial and its dialog through reflection.
        Dialog tutorial = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "tutorial"), "dialog");
        tutorial.findViewById(R.id.btnClose).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(registered - 1, listeners.size());
    }

    @Test
    public void soundToggleFollowsCameraAndReportsRefusal() throws Exception {
        SetupActivity setup = settings(home());
        ToggleButton sound = setup.findViewById(R.id.toggleSound);
        // The toggle starts enabled and on, matching the camera's sound setting.
        assertTrue(sound.isEnabled());
        assertTrue(sound.isChecked());
        assertEquals(cam.getSsid(), ((TextView) setup.findViewById(R.id.tvCameraStatus)).getText().toString());

        // The camera command is queued; the toggle's final state is checked only after the queue
        // has run.
        sound.performClick();
        // 6009 is the camera setting this toggle writes; 0 is the off value that the click sets.
        waitFor("sound off on the camera", () -> cam.getSetting(6009) == 0);
        settle();
        assertFalse(sound.isChecked());
        assertNull(latestAlert());

        // From now on the camera answers -1 to that command.
        cam.failCommand(6009, -1);
        sound.performClick();
        // The toggle flips at once on the tap, before the camera answers.
        assertTrue(sound.isChecked());
        // The refusal arrives through the queue, hence the wait.
        waitFor("failure dialog", () -> latestAlert() != null);
        assertEquals(setup.getString(R.string.cameraCmdFailed), message(latestAlert()));
        assertFalse(sound.isChecked()); // put back to the camera's value
        // The camera's value never changed; the toggle went back to it.
        assertEquals(0, (int) cam.getSetting(6009));
    }

    @Test
    public void autoPowerOffCheckMarkFollowsCamera() throws Exception {
        SetupActivity setup = settings(home());
        // The label shows the current timeout in minutes, 3 here.
        assertEquals(setup.getString(R.string.minCount, 3), ((TextView) setup.findViewById(R.id.tvPowerOffvalue)).getText().toString());
        PowerSavingActivity power = open(setup, setup.findViewById(R.id.tvPowerOff), PowerSavingActivity.class);
        assertEquals(View.VISIBLE, power.findViewById(R.id.iv3min).getVisibility());

        buttonWithHandler(power, "on5minClicked").performClick();
        // Tapping 5 minutes writes 2 to setting 3007.
        waitFor("5 min on the camera", () -> cam.getSetting(3007) == 2);
        settle();
        assertEquals(View.VISIBLE, power.findViewById(R.id.iv5min).getVisibility());
        assertEquals(View.INVISIBLE, power.findViewById(R.id.iv3min).getVisibility());

        // The next write to that setting fails.
        cam.failCommand(3007, -1);
        buttonWithHandler(power, "onOffClicked").performClick();
        settle();
        // After the refusal the check mark stays on 5 minutes and Off is never marked.
        assertEquals(View.VISIBLE, power.findViewById(R.id.iv5min).getVisibility());
        assertEquals(View.INVISIBLE, power.findViewById(R.id.ivOff).getVisibility());
    }

    @Test
    public void cameraWifiNameAndPassword() throws Exception {
        SetupActivity setup = settings(home());
        WifiSetupActivity wifi = open(setup, setup.findViewById(R.id.tvWifiSetting), WifiSetupActivity.class);
        EditText name = wifi.findViewById(R.id.editTextName), pass = wifi.findViewById(R.id.editTextPassword);
        Button save = wifi.findViewById(R.id.btnSave);
        // The camera's current name and password are shown before any edit.
        assertEquals("CAM360-0001", name.getText().toString());
        assertEquals("12345678", pass.getText().toString());
        // Save stays disabled while nothing is changed.
        assertFalse(save.isEnabled());

        name.setText("Trip Cam");
        // A password this short keeps Save disabled.
        pass.setText("short");
        assertFalse(save.isEnabled());
        pass.setText("secret pass\t1"); // long enough, but a tab is no WPA passphrase character
        assertTrue(save.isEnabled());
        // Save is enabled, yet this password leads to no confirmation dialog.
        save.performClick();
        assertNull(latestAlert());

        // A valid password brings the confirmation that Wi-Fi settings are about to change.
        pass.setText("newpass-42");
        save.performClick();
        AlertDialog confirm = latestAlert();
        assertEquals(wifi.getString(R.string.remind4SavingAPParameters), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The camera receives cmd=3018 only after the confirmation; the new name and password are
        // checked after it.
        waitFor("Wi-Fi restart", () -> cam.getRequests().contains("cmd=3018"));
        assertEquals("Trip Cam", cam.getSsid());
        assertEquals("newpass-42", cam.getPassword());
        assertTrue(wifi.isFinishing());
        // Read at once: the app marks the camera offline right away and only later sees it return.
        assertFalse(CameraSystem.getCamera().isOnline()); // forced offline while the camera restarts Wi-Fi
        waitFor("camera back", () -> CameraSystem.getCamera().isOnline());
    }

    @Test
    public void cameraDetailsFormatAndFactoryReset() throws Exception {
        cam.seed();
        // 64L << 30 bytes is 64 x 1024^3, shown as "64.0G".
        cam.setTotalSpace(64L << 30);
        SetupActivity setup = settings(home());
        CameraDetailActivity detail = open(setup, setup.findViewById(R.id.tvCameraDetail), CameraDetailActivity.class);
        assertEquals("CAM360-0001", text(detail, R.id.tvCameraName));
        assertEquals("02:36:0C:00:00:01", text(detail, R.id.tvCameraId));
        assertEquals("SI360_190301", text(detail, R.id.tvFwVersion));
        assertEquals("64.0G", text(detail, R.id.tvTotal));
        // seed() must have put files on the card, or the format check below would pass trivially.
        assertFalse(cam.listFiles().isEmpty());

        // Format asks first; only the positive button sends it.
        buttonWithHandler(detail, "onSdFormatClicked").performClick();
        AlertDialog ask = latestAlert();
        assertEquals(detail.getString(R.string.promptSDFormat), message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("card formatted", () -> cam.listFiles().isEmpty());
        settle();
        // After formatting the whole card is free, so available equals the 64.0G total.
        assertEquals("64.0G", text(detail, R.id.tvAvailable));

        // Turns sound off first, so the reset is seen when it returns to 1, the value the sound
        // toggle showed as on earlier.
        cam.setSetting(6009, 0);
        buttonWithHandler(detail, "onFactoryDefaultClicked").performClick();
        ask = latestAlert();
        assertEquals(detail.getString(R.string.toFactoryDefault), message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset is done once the camera's value changes back.
        waitFor("factory reset", () -> cam.getSetting(6009) == 1);
        // The reset disconnects the camera, and the app reports that with its offline message.
        waitFor("offline notice", () -> latestAlert() != null && message(latestAlert()).equals(detail.getString(R.string.cameraDisconnectedMsg)));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the offline notice closes the detail screen.
        assertTrue(detail.isFinishing());
    }

    /**
     * Assumes the view with that id is a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void oldFirmwareGetsThreeStepsNamingItsFile() throws Exception {
        cam.setFwVersion("SI360_801"); // build < 802: the oldest firmware file name
        SetupActivity setup = settings(home());
        CameraDetailActivity detail = open(setup, setup.findViewById(R.id.tvCameraDetail), CameraDetailActivity.class);
        buttonWithHandler(detail, "onFwUpdateClicked").performClick();
        // Each of the three steps names the same firmware file.
        assertEquals(detail.getString(R.string.fwUpdateOldDlg1Msg, "FW96660A.bin"), message(latestAlert()));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(detail.getString(R.string.fwUpdateOldDlg2Msg, "FW96660A.bin", "FW96660A.bin"), message(latestAlert()));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The third step is not an AlertDialog, so it is found as the latest dialog of any kind.
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.fwUpdateOldDlg3Msg), ((TextView) countdown.findViewById(R.id.tvMsg)).getText().toString());
    }

    /** The firmware update's countdown dialog after the first notice. */
    static Dialog fwCountdown(CameraDetailActivity detail) throws Exception {
        // This path reaches the countdown in two steps, unlike the old-firmware path above.
        buttonWithHandler(detail, "onFwUpdateClicked").performClick();
        AlertDialog notice = latestAlert();
        assertEquals(detail.getString(R.string.fwUpdateNewDlg1Msg), message(notice));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The countdown is a custom dialog whose message sits in tvMsg.
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.fwUpdateNewDlg2Msg), ((TextView) countdown.findViewById(R.id.tvMsg)).getText().toString());
        return countdown;
    }

    @Test
    public void firmwareUpdateInPlaybackWithCountdown() throws Exception {
        SetupActivity setup = settings(home());
        CameraDetailActivity detail = open(setup, setup.findViewById(R.id.tvCameraDetail), CameraDetailActivity.class);
        Dialog countdown = fwCountdown(detail);
        Button ok = countdown.findViewById(R.id.btnOk);
        ok.performClick();
        // OK shows the seconds left and starts at 90.
        waitFor("countdown", () -> "90".equals(ok.getText().toString()));
        assertFalse(ok.isEnabled());
        assertFalse(((Button) countdown.findViewById(R.id.btnCancel)).isEnabled());
        // One second of looper time moves the count from 90 to 89.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("89", ok.getText().toString());
        // The update request is sent while the countdown runs, after the camera is switched to
        // playback mode.
        waitFor("update sent", () -> cam.getFwUpdateRequests() == 1);
        assertEquals(2, cam.getMode()); // in playback mode
        // Idling 90 s more surely passes the end, even if the waits above advanced the clock
        // further.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals(detail.getString(R.string.next), ok.getText().toString());
        assertTrue(ok.isEnabled());

        // After the countdown OK reads "next" and brings the final notice.
        ok.performClick();
        assertEquals(detail.getString(R.string.fwUpdateFinishDlgMsg), message(latestAlert()));
    }

    @Test
    public void firmwareUpdateRefusedWhileRecording() throws Exception {
        SetupActivity setup = settings(home());
        CameraDetailActivity detail = open(setup, setup.findViewById(R.id.tvCameraDetail), CameraDetailActivity.class);
        Dialog countdown = fwCountdown(detail);
        // Pressed after the countdown dialog is open, so the mode switch made by OK is the one
        // refused.
        cam.pressShutter(); // the camera starts recording: it refuses the playback mode
        Button ok = countdown.findViewById(R.id.btnOk);
        ok.performClick();
        // The switch to playback is refused, so the app reports a failed command.
        waitFor("failure dialog", () -> latestAlert() != null && message(latestAlert()).equals(detail.getString(R.string.cameraCmdFailed)));
        assertEquals(0, cam.getFwUpdateRequests());
        // The countdown never starts, so OK stays enabled.
        assertTrue(ok.isEnabled()); // OK tries again
        // Neither the update request nor cmd=3013 was sent.
        assertFalse(cam.getRequests().contains("cmd=3013"));
    }

    @Test
    public void faqPrivacyTermsAndAbout() throws Exception {
        SetupActivity setup = settings(home());
        // FAQ opens a browser view intent, not an activity of the app.
        buttonWithHandler(setup, "onFaqClicked").performClick();
        Intent faq = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://support.vendor.example", faq.getData().toString());

        PrivacyPolicyActivity privacy = open(setup, buttonWithHandler(setup, "onPrivacyClicked"), PrivacyPolicyActivity.class);
        String url = shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/PrivicyPolicy.html", url);
        // Opening and closing the asset proves the loaded file is bundled; open throws if it is
        // missing.
        privacy.getAssets().open("PrivicyPolicy.html").close();
        TosActivity tos = open(setup, buttonWithHandler(setup, "onTosClicked"), TosActivity.class);
        url = shadowOf((WebView) tos.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/TermsOfService.html", url);
        tos.getAssets().open("TermsOfService.html").close();

        AboutActivity about = open(setup, buttonWithHandler(setup, "onAboutClicked"), AboutActivity.class);
        android.content.pm.PackageInfo pi = about.getPackageManager().getPackageInfo(about.getPackageName(), 0);
        // The About screen shows the version name followed by the version code in parentheses.
        assertEquals(pi.versionName + "(" + pi.versionCode + ")", text(about, R.id.tvVersion));
        assertNotNull(pi.versionName);
    }
}
