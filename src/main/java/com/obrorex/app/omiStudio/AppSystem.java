/*
 * An Application subclass that loads the native libraries and, in onCreate, sets up process-wide
 * static state for logging, analytics, error reporting, dewarping, camera, social login and sound
 * selection. It also starts two probes whose results are read later through static getters. A
 * background thread times a dewarp to shrink the preview size, and a callback chain asks
 * V360Generator which encode resolution works, stepping down from 3840x2160 to 2560x1440 and
 * 1920x1080, then trying 1024x1024. Getters called before the probes finish return the defaults.
 */
package com.obrorex.app.omiStudio;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.ui.common.CommonResource;
import com.obrorex.app.omiStudio.ui.instantSharing.edit.ISSoundSelectManager;
import com.obrorex.app.omiStudio.ui.main.StartActivity;
import com.obrorex.app.omiStudio.ui.moment.preview.SoundSelectManager;
import com.obrorex.cloudService.CommService;
import com.obrorex.fbSupport.FbUtil;
import com.obrorex.log.LogSystem;
import com.obrorex.support._360.Dewarp360;
import com.obrorex.support._360.MS360Geometry;
import com.obrorex.support._360.videoGenerator.V360Generator;
import com.obrorex.util.GeneralOnDone;
import com.obrorex.util.StrUtil;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AppSystem extends Application {
    static {
        // Loading happens in the static initializer, so the native methods are bound when the
        // class initializes, before onCreate runs.
        System.loadLibrary("live555");
        System.loadLibrary("openh264");
        System.loadLibrary("ffmpeg");
        System.loadLibrary("native-lib");// load "lib"+TargetName+".so"

    }

    private static final String TAG="AppSystem";
    /**
     * Set in onCreate. getAppContext, getDeviceID, getDeviceID2, getVersionNo and restartAPP all
     * depend on it, so they must not run before then.
     */
    private static Context context;
    /**
     * The default preview size is 1600x800, and the dewarp benchmark thread may shrink it once it
     * finishes.
     */
    private static int suggestPreviewDewarpWidth = 1600;
    private static int suggestPreviewDewarpHeight = 800;
    /**
     * Stays 0 unless testEncoder matches one of the listed device models.
     */
    private static int uvPixelOffset;
    private Boolean isFirstOpen, isRecordingFirstOpen, isLifeLogFirstOpen,
            isIstantSharingFirstOpen, isCameraAlbumFirstOpen;
    private static CommService commService;
    private static MixpanelAPI mixpanel;
    /**
     * Stays -1 only until testEncoder sets 2160. The probe chain then lowers it as resolutions
     * fail.
     */
    private static int supportedRecordingHeight = -1;
    private static boolean _is1024x1024Supported;
    private static String versionNo;
    private static String deviceID;

    /**
     * Returns the text after the last dot, so "a.b.StartActivity" becomes "StartActivity"; a name
     * with no dot is returned whole.
     */
    private static String getShortClassName(String className) {
        int idx = className.lastIndexOf('.');
        if(idx >= 0) {
            return className.substring(idx + 1);
        }
        else {
            return className;
        }
    }

    /**
     * Schedules StartActivity through AlarmManager 100 ms ahead and then kills the process, so the
     * app relaunches fresh from its start screen.
     */
    private static void restartAPP() {
        Intent intent = new Intent(context, StartActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> taskList = am.getAppTasks();
        // The API check is needed because RecentTaskInfo.topActivity exists only from Android M.
        // If the process was recreated while any activity other than StartActivity is on top, the
        // app restarts instead of resuming there.
        if(taskList.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ComponentName topActivity = taskList.get(0).getTaskInfo().topActivity;
            if (topActivity != null) {
                String topActivityShortName = getShortClassName(topActivity.getClassName());
                if(!topActivityShortName.equals("StartActivity")) {
                    restartAPP();
                }
            }
        }
        
        LogSystem.startFileLog(this, "log", 15, 4);

        ErrorReporter instance = new ErrorReporter();
        instance.Init(this);
        
        String versionName;
        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            versionName = null;
        }

        LogSystem.i(TAG, "Startup AppSystem, build " + versionName + "!");

        Dewarp360.setCameraParameters(1, 240);
        Dewarp360.set360PatchPattern(BitmapFactory.decodeResource(this.getResources(), R.drawable.obrorex_black));

        CommonResource.init(this);

        CameraSystem.startup(this);

        // test the dewarp speed, to choose the most appropriate dewarp size for preview
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The input is an untouched 800x800 buffer at 4 bytes per pixel. Its contents do
                // not matter because only the time spent dewarping it to 1600x800 is measured.
                byte[] raw = new byte[800 * 800 * 4];
                byte[] dewarpBuf = new byte[suggestPreviewDewarpWidth * 4 * suggestPreviewDewarpHeight];
                double[][] rMatrix = MS360Geometry.getStarndardRMatrix();
                long t = 0;
                int nLoop = 10;
                for(int n = 0; n < nLoop; n++) {
                    long t1 = (new Date()).getTime();
                    Dewarp360.dewarp(raw, dewarpBuf, 800, 800, 400, 400, 400, rMatrix,
                            suggestPreviewDewarpWidth, suggestPreviewDewarpHeight);
                    t += (new Date()).getTime() - t1;
                }
                // Aims for a 66 ms dewarp. Work scales with area, so height shrinks by the square
                // root of the slowdown. For example, an average of 132 ms gives ratio 2 and
                // 800/1.414 = 565. That becomes 35 after dividing by 16, then (35-2)*16 = 528, so
                // the preview is 1056x528, a multiple of 16.
                final double suggestDewarpSize = 66.0;
                // t and nLoop are integers, so the average is truncated to whole milliseconds
                // before it becomes a double.
                double average1600_800 = t / nLoop;
                if(average1600_800 > suggestDewarpSize) {
                    suggestPreviewDewarpHeight = (int) (800 / Math.sqrt(average1600_800 / suggestDewarpSize));
                    suggestPreviewDewarpHeight = suggestPreviewDewarpHeight / 16;
                    suggestPreviewDewarpHeight = (suggestPreviewDewarpHeight - 2) * 16;
                    suggestPreviewDewarpWidth = suggestPreviewDewarpHeight * 2;
                }

                LogSystem.i(TAG, "Dewarp 1600*800 average::" + average1600_800 + " ms, use size:" +
                                 suggestPreviewDewarpWidth + "*" + suggestPreviewDewarpHeight + " for preview." );
            }
        }).start();

        FbUtil.initAndCheckPermissions(context);

        // Starts the encoder resolution probe; its results arrive asynchronously through
        // callbacks.
        testEncoder();

        // init
        SoundSelectManager.initOnce();
        ISSoundSelectManager.initOnce();
    }

    @Override
    public void onLowMemory() {
        // Flushes buffered logs and analytics while the system signals memory pressure, before the
        // process may be killed.
        LogSystem.flush();
        mixpanel.flush();
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        LogSystem.flush();
        mixpanel.flush();
        super.onTrimMemory(level);
    }

    public static Context getAppContext() {
        return AppSystem.context;
    }

    public static int getSuggestPreviewDewarpWidth() { return suggestPreviewDewarpWidth; }
    public static int getSuggestPreviewDewarpHeight() { return suggestPreviewDewarpHeight; }

    public static int getUVPixelOffset() {
        return uvPixelOffset;
    }

    public static MixpanelAPI getMixpanel() { return mixpanel; }

    /**
     * For HTC models whose lowercase name contains "one" together with "801" or "max",
     * uvPixelOffset becomes 1024. The height is set to 2160 before the probe, so the getter
     * reports the candidate while the probe is pending.
     */
    private static void testEncoder() {
        String modelNumber = Build.MODEL.toLowerCase();
        LogSystem.i(TAG, "Manufacturer: " + Build.MANUFACTURER + ", model #: " + Build.MODEL);
        if (Build.MANUFACTURER.toLowerCase().indexOf("htc") >= 0) {
            if ((modelNumber.indexOf("one") >= 0) && (modelNumber.indexOf("801") >= 0)) {
                uvPixelOffset = 1024;
            }

            if ((modelNumber.indexOf("one") >= 0) && (modelNumber.indexOf("max") >= 0)) {
                uvPixelOffset = 1024;
            }
        }

        supportedRecordingHeight = 2160;
        testResolution(3840, 2160);
    }

    /**
     * A resolution counts as failed either when testResolution returns a negative value
     * immediately or when the callback reports a negative exitCode. Each failure steps down, and a
     * success moves on to the 1024x1024 probe.
     */
    private static void testResolution(final int width, final int height) {
        int videoBitRate = getSuggestedBitRate(height);
        int ret = V360Generator.testResolution(width, height, videoBitRate, new GeneralOnDone() {
            @Override
            public void onDone(Object data, final int exitCode, Object callBack_ctx) {
                if (exitCode < 0)
                    lowerResolutionToTest(height);
                else
                    test1024x1024();
            }
        });

        if (ret < 0)
            lowerResolutionToTest(height);
    }

    /**
     * Steps down 2160 to 1440 and 1440 to 1080, updating supportedRecordingHeight before each
     * retry. Any other height only logs and goes on to the square probe without changing the
     * height.
     */
    private static void lowerResolutionToTest(int current) {
        if (current == 2160) {
            supportedRecordingHeight = 1440;
            testResolution(2560, 1440);
        }
        else if (current == 1440) {
            supportedRecordingHeight = 1080;
            testResolution(1920, 1080);
        }
        else {
            LogSystem.e(TAG, "Supported video generation < 1080p.");
            test1024x1024();
        }
    }

    private static void test1024x1024() {
        int width = 1024;
        int height = 1024;
        // Half the 1080p rate: 6250000 / 2 = 3125000 bits per second.
        int bitRate = getSuggestedBitRate(1080) / 2;

        int ret = V360Generator.testResolution(width, height, bitRate, new GeneralOnDone() {
            @Override
            public void onDone(Object data, int exitCode, Object callBack_ctx) {
                if (exitCode < 0) {
                    LogSystem.i(TAG, "1024 x 1024 encode is not supported!");
                }
                else {
                    LogSystem.i(TAG, "Support 1024 x 1024 encode.");
                    // Set only from this callback, so is1024x1024Supported returns false until the
                    // probe reports success.
                    _is1024x1024Supported = true;
                }
            }
        });

        if (ret < 0) {
            LogSystem.i(TAG, "1024 x 1024 encode is not supported!");
        }
    }

    public static boolean is1024x1024Supported() {
        return _is1024x1024Supported;
    }

    public static int getSupportedRecordingHeight() {
        return supportedRecordingHeight;
    }

    /**
     * Created on first call and reused for every later call.
     */
    public static CommService getCommService() {
        if(commService == null)
            commService = new CommService();

        return commService;
    }

    /**
     * Keeps a random UUID in the "DEVICE_DATA" preferences under "UUID" and generates a new one
     * whenever the stored value fails StrUtil.isValid. commit writes synchronously, so later calls
     * read the same ID.
     */
    public static String getDeviceID() {
        final SharedPreferences preferences = getAppContext().getSharedPreferences("DEVICE_DATA", Context.MODE_PRIVATE);
        String id = preferences.getString("UUID", null);
        if (!StrUtil.isValid(id)) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("UUID", id).commit();
        }

        return id;
    }

    /**
     * Reads ANDROID_ID once and caches it in a static field for later calls.
     */
    public static String getDeviceID2() {
        if (deviceID == null) {
            deviceID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        return deviceID;
    }

    /**
     * Builds "versionName(versionCode)" once. If the package lookup fails, the value stays null
     * and the next call tries again.
     */
    public static String getVersionNo() {
        if (versionNo == null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionNo = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        return versionNo;
    }

    /**
     * Only the four listed page keys are stored; any other page string is ignored.
     */
    public void setIsFirstOpen(String page, Boolean isFirstOpen) {
        if ("recording".equals(page))
            isRecordingFirstOpen = isFirstOpen;
        else if("lifeLog".equals(page))
            isLifeLogFirstOpen = isFirstOpen;
        else if("instantSharing".equals(page))
            isIstantSharingFirstOpen = isFirstOpen;
        else if("cameraAlbum".equals(page))
            isCameraAlbumFirstOpen = isFirstOpen;

    }

    /**
     * The result goes through the shared isFirstOpen field. An unknown page therefore returns
     * whatever the previous lookup left there, or null if none was made.
     */
    public Boolean getIsFirstOpen(String page) {
        if ("recording".equals(page))
            isFirstOpen = isRecordingFirstOpen;
        else if("lifeLog".equals(page))
            isFirstOpen = isLifeLogFirstOpen;
        else if("instantSharing".equals(page))
            isFirstOpen = isIstantSharingFirstOpen;
        else if("cameraAlbum".equals(page))
            isFirstOpen = isCameraAlbumFirstOpen;

        return isFirstOpen;
    }


    /**
     * Maps 2160, 1440 and 1080 to 25, 12.5 and 6.25 Mbit/s, halving per step. Every other height
     * gets 3160000.
     */
    public static int getSuggestedBitRate(int recordingHeight) {
        int videoBitRate;
        if (recordingHeight == 2160)
            videoBitRate = 25000000; //3840 x 2160
        else if (recordingHeight == 1440)
            videoBitRate = 12500000; //2560 x 1440
        else if (recordingHeight == 1080)
            videoBitRate = 6250000;  //1920 x 1080
        else
            videoBitRate = 3160000;

        return videoBitRate;
    }
}
