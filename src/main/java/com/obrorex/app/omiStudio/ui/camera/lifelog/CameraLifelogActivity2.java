/*
 * Shows a live 360-degree preview from the connected camera and lets the user start lifelog
 * recording on it. The static show entry point checks the connection, SD card and recording state
 * before it launches the screen. onCreate then wires camera listeners, an OpenGL dewarp renderer
 * and a StreamManager that feeds that renderer. Camera callbacks and the global status listener
 * all lead into updateUiStatus, which rebuilds status text, button states and hint messages from
 * the camera's current values. Quaternion data is forwarded to the stream manager while the screen
 * is open and is switched off before leaving or starting lifelog.
 */
package com.obrorex.app.omiStudio.ui.camera.lifelog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.BasicResultCodes;
import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.app.omiStudio.ui.camera.CameraUiUtil;
import com.obrorex.app.omiStudio.ui.camera.RotationAngleHelper;
import com.obrorex.app.omiStudio.ui.camera.StreamManager;
import com.obrorex.app.omiStudio.ui.tutorial.Tutorial;
import com.obrorex.app.omiStudio.ui.util.GL360DewarpRender;
import com.obrorex.app.omiStudio.ui.util.GL360DewarpSurfaceView;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.util.StrUtil;

import org.json.JSONObject;

/**
 * Implements the camera and stream callbacks itself, so it registers itself with the camera in
 * onCreate and must unregister in onDestroy.
 */
public class CameraLifelogActivity2 extends AppCompatActivity implements BasicResultCodes, CameraDefines,
    Camera.CameraListener, StreamManager.StreamManagerListener
{
    Handler mainHanlder;

    TextView tvMsg1;
    TextView tvMsg2;

    TextView tvCapRecStatus;
    ImageView imgCapRecStatus;

    CustomImageButton btnSetting;
    Button btnShutter;

    ImageView imgBatteryStatus;
    TextView tvBatteryStatus;

    GL360DewarpSurfaceView gl360SurfaceView;
    GL360DewarpRender gl360Render;
    RelativeLayout viewPreviewContainer;
    ImageView ivRotateAngle;

    StreamManager streamManager;
    Camera camera;

    RotationAngleHelper rotationAngleHelper;

    /**
     * Set once in onCreate from the camera firmware string; it switches the value tables in
     * getVideoLifelogInterval and getVideoLifelogDuration.
     */
    boolean isFwAfter190211;

    // define activity requests codes
    private final int REQ_SHOW_SETTING      = 1001;

    /**
     * Seconds of the current non-timelapse recording, as last reported by
     * cameraStatusRecordTimeChanged; updateUiStatus resets it to 0 whenever the camera is not
     * recording, so an old time is not shown again.
     */
    int latestRecordingSecs;

    /**
     * Whether gyro data should be used by the stream manager; handed to the settings screen
     * through a static field before it opens and read back from that field in onActivityResult.
     */
    boolean isUsingGyro = true;

    /**
     * Entry point for other screens. It sends the user to system Wi-Fi settings when the camera is
     * offline and alerts when the SD card is not OK. Otherwise it refreshes all camera status
     * first, and starts this activity only if the refresh succeeds and the camera is not
     * recording.
     */
    public static void show(Activity rootActivity) {
        Camera camera = CameraSystem.getCamera();

        if (!camera.isOnline()) {
            CommonUiUtil.gotoSystemWifiSetting(rootActivity);
            return;
        }

        // check SD card status
        if (camera.getSdStatus() != CameraDefines.SD_CARD_STATUS.ST_SD_OK) {
            // Only the error and removed states have a message id here.
            int strId = 0;
            if (camera.getSdStatus() == CameraDefines.SD_CARD_STATUS.ST_SD_ERROR){
                strId = R.string.sdCardError;
            } else if (camera.getSdStatus() == CameraDefines.SD_CARD_STATUS.ST_SD_REMOVED){
                strId = R.string.sdCardNotDetect;
            }
            CommonUiUtil.showAlertDlg(rootActivity, strId);
            return;
        }

        // The waiting dialog is dismissed in the callback for every result, success or failure.
        ProgressDialog waitingDlg = CommonUiUtil.showWaitingView(rootActivity);
        camera.updateAllCameraStatus(new CameraGeneraOnDone() {
            @Override
            public void onDone(int result) {
                waitingDlg.dismiss();
                // A negative result means the status refresh failed.
                if (result < 0) {
                    CommonUiUtil.showAlertDlg(rootActivity, R.string.cameraCmdFailed);
                } else if (camera.getCameraStatus() == ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING) {
                    CommonUiUtil.showAlertDlg(rootActivity, R.string.stopRecordingToContinue);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(rootActivity, CameraLifelogActivity2.class);
                    rootActivity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Global status listener. Offline detection shows a dialog whose OK leaves the screen, and any
     * status update refreshes the UI. startLifelog unregisters it once lifelog has started.
     */
    SimpleCameraStatusListener cameraStatusListener = new SimpleCameraStatusListener()
    {
        @Override
        public void detectCameraOffline(Camera camera) {
            CommonUiUtil.showInfoDlg(CameraLifelogActivity2.this,
                R.string.cameraDisconnectedMsg, android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveAndRelease();
                    }
                }, -1, null);
        }

        @Override
        public void cameraStatusUpdated() {
            updateUiStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.activity_camera_lifelog2);

        // register camera status update
        CameraSystem.registerListener(cameraStatusListener);

        camera = CameraSystem.getCamera();
        // Pairs with unregisterListener in onDestroy; without it, status, record time, mode and
        // quaternion callbacks would not reach this activity.
        camera.registerListener(this);

        // enable raw data
        camera.setShouldReceiveQuaternionsData(true);

        mainHanlder = new Handler(Looper.getMainLooper());

        // find UI object references from resource id
        tvMsg1 = (TextView)findViewById(R.id.tvMsg1);
        tvMsg2 = (TextView)findViewById(R.id.tvMsg2);

        tvCapRecStatus = (TextView)findViewById(R.id.tvCapRecStatus);
        imgCapRecStatus = (ImageView)findViewById(R.id.imgCapRecStatus);

        btnSetting = (CustomImageButton)findViewById(R.id.btnSetting);
        btnShutter = (Button)findViewById(R.id.btnShutter);

        imgBatteryStatus = (ImageView)findViewById(R.id.imgBatteryStatus);
        tvBatteryStatus = (TextView)findViewById(R.id.tvBatteryStatus);

        gl360SurfaceView = (GL360DewarpSurfaceView)findViewById(R.id.gl360SurfaceView);
        viewPreviewContainer = (RelativeLayout)findViewById(R.id.viewPreviewContainer);
        ivRotateAngle = (ImageView)findViewById(R.id.ivRotateAngle);

        // check show tutorial
        SharedPreferences tutPref = getSharedPreferences ("TUT", 0);
        // The tutorial is built only when the saved TUT/lifeLog flag is true (default true) and
        // the app has no first-open entry for lifeLog yet. Setting that entry to false makes
        // isOpen non-null, so later onCreate calls skip the tutorial while the app keeps that
        // entry.
        boolean showTutorial = tutPref.getBoolean("lifeLog", true);
        AppSystem app = (AppSystem)getApplicationContext();
        Boolean isOpen = app.getIsFirstOpen("lifeLog");
        if (showTutorial && isOpen == null) {
            Tutorial tutorial = new Tutorial(this, 1, "lifeLog");
            app.setIsFirstOpen("lifeLog", false);
        }

        // register rotation angle helper
        rotationAngleHelper = new RotationAngleHelper(this, ivRotateAngle);

        // Must run after rotationAngleHelper exists, because the new renderer registers it as a
        // listener, and before the StreamManager is built, because the manager takes the renderer.
        allocGlRelatidResource();

        // click to reset angle
        ivRotateAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gl360Render.resetAngle();
            }
        });

        // create new stream manager instance, preparing streams
        streamManager = new StreamManager(camera, gl360Render);
        streamManager.listener = this;

        streamManager.start();

        // check camera activity, set checking camera preview or not
        if ((camera.getCameraMode() == ST_CAMERA_MODE.ST_CAMERA_MODE_TIMELAPSE) &&
                (camera.getCameraStatus() == ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING)) {
            streamManager.setNeedCheckingStreamFailed(false);
        } else {
            streamManager.setNeedCheckingStreamFailed(true);
        }

        // FW after 190211 has different setting value
        isFwAfter190211 = false;
        // The firmware string is split on underscores and its second part parsed as an integer.
        // For example, a second part of 190305 sets the flag and 190101 does not. A missing or
        // non-numeric part leaves val at 0, so the older tables apply.
        if (StrUtil.isValid(camera.getFwVersion())) {
            String[] arr = camera.getFwVersion().split("_");
            if (arr.length >= 2) {
                String verString = arr[1];
                int val = 0;
                try {
                    val = Integer.parseInt(verString);
                } catch (Exception e) {
                }

                if (val >= 190211) {
                    isFwAfter190211 = true;
                }
            }
        }

        // Runs after isFwAfter190211 is set, since the hint text depends on it.
        updateUiStatus();
        streamManager.setIsUseGyroData(isUsingGyro);
    }

    /**
     * Shared exit path for the back key, the back button, the offline dialog and the offline check
     * after settings. It turns quaternion data off and stops streaming before finishing; listener
     * and GL cleanup happen later in onDestroy.
     */
    void leaveAndRelease() {
        // disable raw data
        camera.setShouldReceiveQuaternionsData(false);

        streamManager.stop();
        finish();
    }

    /**
     * Builds the surface view and RGBA dewarp renderer only when no surface view is set yet. The
     * view fills the preview container and uses OpenGL ES 2.
     */
    void allocGlRelatidResource() {
        if (gl360SurfaceView != null) {
            return;
        }

        // create opengl surface view
        gl360SurfaceView = new GL360DewarpSurfaceView(this);
        viewPreviewContainer.addView(gl360SurfaceView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // create gl360 render object
        gl360Render = new GL360DewarpRender(this, gl360SurfaceView, GL360DewarpRender.GL360ColorSpace.GL360_RGBA);
        gl360SurfaceView.setEGLContextClientVersion(2);
        gl360SurfaceView.setRenderer(gl360Render);
        // Frames are drawn only when a render is requested, not continuously.
        gl360SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        gl360Render.registerListener(rotationAngleHelper);
    }

    /**
     * Releases in order: listeners first so no callback reaches released objects, then the stream
     * manager, the renderer, and the surface view. camera is cleared last, which makes
     * updateUiStatus return early if it is still called.
     */
    @Override
    protected void onDestroy() {
        CameraSystem.unregisterListener(cameraStatusListener);
        camera.unregisterListener(this);

        streamManager.releaseResource();

        if (gl360Render != null) {
            gl360Render.releaseResource();
            gl360Render = null;
        }

        if (gl360SurfaceView != null) {
            viewPreviewContainer.removeView(gl360SurfaceView);
            gl360SurfaceView = null;
        }

        camera = null;

        super.onDestroy();
    }

    /**
     * If the camera dropped while settings were open, the screen leaves at once. After the
     * settings screen it reads back the gyro choice and restarts the stream that onSettingClicked
     * stopped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // check if camera is offline
        if (!camera.isOnline()) {
            leaveAndRelease();
            return;
        }

        if (requestCode == REQ_SHOW_SETTING) {
            isUsingGyro = com.obrorex.app.omiStudio.ui.camera.CameraSettingActivity.isUsingGyro;
            streamManager.setIsUseGyroData(isUsingGyro);
            streamManager.start();
            updateUiStatus();
        }
    }

    /**
     * Recomputes caption, icon and button states. SD OK in standby shows remaining capacity with a
     * yellow icon and both buttons on. SD OK while recording shows elapsed time, a red icon and
     * both buttons off. SD not OK shows the SD message and a gray icon, with the shutter off and
     * setting on. Any other status with SD OK keeps an empty caption, icon 0 and both buttons on.
     */
    void updateUiStatus() {
        if (camera == null) {
            return;
        }

        int iconId = 0;
        boolean needShutter = true;
        boolean needSetting = true;
        String strCap = "";

        ST_CAMERA_MODE cameraMode = camera.getCameraMode();
        ST_CAMERA_STATUS cameraStatus = camera.getCameraStatus();

        if (cameraStatus != ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING) {
            latestRecordingSecs = 0;
        }

        if (camera.getSdStatus() == SD_CARD_STATUS.ST_SD_OK){
            if (cameraStatus == ST_CAMERA_STATUS.ST_CAMERA_STATUS_STANDBY) {
                if ((cameraMode == ST_CAMERA_MODE.ST_CAMERA_MODE_RECORD) ||
                        (cameraMode == ST_CAMERA_MODE.ST_CAMERA_MODE_TIMELAPSE)) {
                    // calculate remain recording time
                    int freeSec = camera.getFreeRecSec();
                    // Remaining seconds as minutes:seconds, e.g. 3725 free seconds gives 62:05;
                    // minutes are not capped at 59.
                    String sTime = String.format("%02d:%02d", freeSec / 60, freeSec % 60);
                    strCap = getResources().getString(R.string.availableNumber, sTime);
                }
                else if (cameraMode == ST_CAMERA_MODE.ST_CAMERA_MODE_PHOTO) {
                    // get remain number of photos
                    String freeNum = String.valueOf(camera.getFreeCapNum());
                    strCap = getResources().getString(R.string.availableNumber, freeNum);
                }

                iconId = R.drawable.notification_yellow;
                needShutter = true;
                needSetting = true;
            }
            else if (cameraStatus == ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING) {
                // Elapsed time only appears once a record-time callback has set
                // latestRecordingSecs above 0.
                if (latestRecordingSecs > 0) {
                    String sTime = String.format("%02d:%02d", latestRecordingSecs / 60, latestRecordingSecs % 60);
                    strCap = getResources().getString(R.string.recordingTotalTime, sTime);
                }

                iconId = R.drawable.notification_red;
                needShutter = false;
                needSetting = false;
            }
        }
        else {
            // SD Card is not available
            if (camera.getSdStatus() == SD_CARD_STATUS.ST_SD_ERROR){
                strCap = getString(R.string.sdCardError);
            }
            else if(camera.getSdStatus() == SD_CARD_STATUS.ST_SD_REMOVED){
                strCap = getString(R.string.sdCardNotDetect);
            }

            iconId = R.drawable.notification_gray;
            needShutter = false;
            needSetting = true;
        }

        tvCapRecStatus.setText(strCap);
        imgCapRecStatus.setImageResource(iconId);

        btnSetting.setEnabled(needSetting);

        if (needShutter) {
            btnShutter.setEnabled(true);
            btnShutter.setBackgroundColor(Color.TRANSPARENT);
        } else {
            btnShutter.setEnabled(false);
            // A disabled shutter gets a translucent black cover (alpha 0x99).
            btnShutter.setBackgroundColor(Color.parseColor("#99000000"));
        }

        // The first hint embeds the duration and interval strings and bolds those two parts.
        String strMsg1 = CameraLifelogActivity2.this.getString(
                R.string.lifelogHintMsg1, getVideoLifelogDuration(), getVideoLifelogInterval());
        tvMsg1.setText(CameraLifelogActivity.makeSectionOfTextBold(strMsg1, getVideoLifelogDuration(), getVideoLifelogInterval()));

        // Regular lifelog mode shows the ALIVE text; every other mode shows HIBERNATED, each in
        // bold inside its hint.
        if (camera.getLifelogMode() == ST_CAMERA_LIFELOG_MODE.ST_CAMERA_LIFELOG_REGULAR)
        {
            String strMsg2 = getString(R.string.ALIVE);
            String strMsg3 = CameraLifelogActivity2.this.getString(R.string.lifelogHintMsg2Regular, strMsg2);
            tvMsg2.setText(CameraLifelogActivity.makeSectionOfTextBold(strMsg3, strMsg2));
        }
        else // for long period, the status is hibernating
        {
            String strMsg2 = getString(R.string.HIBERNATED);
            String strMsg3 = CameraLifelogActivity2.this.getString(R.string.lifelogHintMsg2LongPeriod, strMsg2);
            tvMsg2.setText(CameraLifelogActivity.makeSectionOfTextBold(strMsg3, strMsg2));
        }

        CameraUiUtil.updateBatteryUi(camera, imgBatteryStatus, tvBatteryStatus, CameraUiUtil.BATTERY_STYLE.WHITE);
    }

    void showcmdError() {
        CommonUiUtil.showAlertDlg(CameraLifelogActivity2.this, R.string.cameraCmdFailed);
    }

    @Override
    public void cameraStatusChanged(ST_CAMERA_STATUS status) {
        updateUiStatus();
    }

    /**
     * Ignored in standby. During timelapse it shows a fixed recording text without storing a time.
     * Otherwise it stores the seconds so updateUiStatus can redraw them, e.g. 95 gives 01:35.
     */
    @Override
    public void cameraStatusRecordTimeChanged(int recordTimeSec) {
        if (camera.getCameraStatus() == ST_CAMERA_STATUS.ST_CAMERA_STATUS_STANDBY){
            return;
        }

        String strCap = "";
        if (camera.getCameraMode() == ST_CAMERA_MODE.ST_CAMERA_MODE_TIMELAPSE) {
            strCap = getResources().getString(R.string.tlRecording);
        } else {
            latestRecordingSecs = recordTimeSec;

            String sTime = String.format("%02d:%02d", latestRecordingSecs / 60, latestRecordingSecs % 60);
            strCap = getResources().getString(R.string.recordingTotalTime, sTime);
        }

        tvCapRecStatus.setText(strCap);
    }

    /**
     * Refreshes the UI, then applies the same stream-failure rule as onCreate for the new mode.
     */
    @Override
    public void cameraStatusModeChanged(ST_CAMERA_MODE mode) {
        updateUiStatus();

        if ((camera.getCameraMode() == ST_CAMERA_MODE.ST_CAMERA_MODE_TIMELAPSE) &&
                (camera.getCameraStatus() == ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING)) {
            streamManager.setNeedCheckingStreamFailed(false);
        } else {
            streamManager.setNeedCheckingStreamFailed(true);
        }
    }

    /**
     * Reaches here only while this activity is registered with the camera; delivery depends on
     * setShouldReceiveQuaternionsData being on.
     */
    @Override
    public void cameraReceiveQuaternionsData(double[] qauternionsData) {
        streamManager.updateQurternionsData(qauternionsData);
    }

    /**
     * The back key goes through leaveAndRelease so quaternion data and streaming stop before
     * finishing; returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            leaveAndRelease();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * On OK the activity finishes directly, without going through leaveAndRelease.
     */
    @Override
    public void receiveStreamTimeout() {
        CommonUiUtil.showInfoDlg(this, R.string.cameraStreamFailed, android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, -1, null);
    }

    /**
     * Analytics errors are caught so a tracking failure does not stop the tutorial from being
     * built.
     */
    public void onHelpClicked(View view) {
        try {
            JSONObject props = new JSONObject().put("Action", "HelpInfo");
            AppSystem.getMixpanel().track("Lifelog page", props);
        } catch (Exception e) {
        }

        Tutorial tutorial = new Tutorial(this, 1, "lifeLog");
    }

    /**
     * Lifelog starts only from record mode. If another mode is active, the camera is switched
     * first, and startLifelog runs only after a successful switch; a failed switch shows the
     * command error and stops.
     */
    public void onStartClicked(View view) {
        try {
            JSONObject props = new JSONObject().put("Action", "start");
            AppSystem.getMixpanel().track("Lifelog page", props);
        } catch (Exception e) {
        }

        if (camera.getCameraMode() != ST_CAMERA_MODE.ST_CAMERA_MODE_RECORD)
        {
            ProgressDialog modeWaitDlg = CommonUiUtil.showWaitingView(CameraLifelogActivity2.this);
            camera.setCameraMode(ST_CAMERA_MODE.ST_CAMERA_MODE_RECORD, new CameraGeneraOnDone() {
                @Override
                public void onDone(int result) {
                    modeWaitDlg.dismiss();

                    if (result < 0) {
                        showcmdError();
                        return;
                    }

                    startLifelog();
                }
            });
        }
        else
        {
            startLifelog();
        }
    }

    /**
     * Quaternion data is turned off before the start command. On success the global status
     * listener is removed, so the camera going offline does not raise the offline dialog. A
     * message about the disconnect is shown instead, and its OK finishes the activity.
     */
    void startLifelog() {
        ProgressDialog waitDlg = CommonUiUtil.showWaitingView(this);

        // disable raw data before start lifelog
        camera.setShouldReceiveQuaternionsData(false);

        camera.startLifelog(new CameraGeneraOnDone() {
            @Override
            public void onDone(int result) {
                waitDlg.dismiss();

                if (result < 0) {
                    showcmdError();
                } else {
                    // unregister listener, to avoid detecting camera offline
                    CameraSystem.unregisterListener(cameraStatusListener);

                    // show message for user if camera is disconnected
                    CommonUiUtil.showInfoDlg(CameraLifelogActivity2.this, R.string.cameraDisconnectedWhenLifelogMsg,
                            android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }, -1, null);
                }
            }
        });
    }

    /**
     * Streaming stops before settings open, and onActivityResult restarts it. The gyro choice
     * travels through the static CameraSettingActivity.isUsingGyro field, not through the intent.
     */
    public void onSettingClicked(View view) {
        try {
            JSONObject props = new JSONObject().put("Action", "setting");
            AppSystem.getMixpanel().track("Preview page", props);
        } catch (Exception e) {
        }

        // stop streaming
        streamManager.stop();

        // go setting page
        Intent intent = new Intent();
        com.obrorex.app.omiStudio.ui.camera.CameraSettingActivity.isUsingGyro = isUsingGyro;
        intent.setClass(this, com.obrorex.app.omiStudio.ui.camera.CameraSettingActivity.class);
        startActivityForResult(intent, REQ_SHOW_SETTING);
    }

    public void onBackClicked(View view) {
        leaveAndRelease();
    }

    /**
     * Maps the interval setting to minutes text. With the newer firmware flag, ST_VLI_3MIN shows
     * 1, ST_VLI_5MIN shows 3 and ST_VLI_10MIN shows 5. Otherwise they show 3, 5 and 10. Any other
     * value shows 0. The number is followed by the R.string.min text.
     */
    String getVideoLifelogInterval() {
        int val = 0;
        ST_VIDEO_LIFELOG_INTERVAL val2 = camera.getVideoLifelogInterval();

        if (isFwAfter190211) {
            if (val2 == ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_3MIN) {
                val = 1;
            } else if (val2 == ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_5MIN) {
                val = 3;
            } else if (val2 == ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_10MIN) {
                val = 5;
            }
        } else {
            if (val2 == ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_3MIN) {
                val = 3;
            } else if (val2 == ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_5MIN) {
                val = 5;
            } else if (val2 == ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_10MIN) {
                val = 10;
            }
        }

        return String.format("%d%s", val, getString(R.string.min));
    }

    /**
     * Maps the duration setting to seconds text. With the newer firmware flag, ST_VLD_5SEC,
     * ST_VLD_10SEC and ST_VLD_15SEC show 5, 15 and 30. Otherwise they show 5, 10 and 15. Any other
     * value shows 0. The number is followed by the R.string.sec text.
     */
    String getVideoLifelogDuration() {
        int val = 0;
        ST_VIDEO_LIFELOG_DURATION val2 = camera.getVideoLifelogDuration();

        if (isFwAfter190211) {
            if (val2 == ST_VIDEO_LIFELOG_DURATION.ST_VLD_5SEC) {
                val = 5;
            } else if (val2 == ST_VIDEO_LIFELOG_DURATION.ST_VLD_10SEC) {
                val = 15;
            } else if (val2 == ST_VIDEO_LIFELOG_DURATION.ST_VLD_15SEC) {
                val = 30;
            }
        } else {
            if (val2 == ST_VIDEO_LIFELOG_DURATION.ST_VLD_5SEC) {
                val = 5;
            } else if (val2 == ST_VIDEO_LIFELOG_DURATION.ST_VLD_10SEC) {
                val = 10;
            } else if (val2 == ST_VIDEO_LIFELOG_DURATION.ST_VLD_15SEC) {
                val = 15;
            }
        }

        return String.format("%d%s", val, getString(R.string.sec));
    }
}
