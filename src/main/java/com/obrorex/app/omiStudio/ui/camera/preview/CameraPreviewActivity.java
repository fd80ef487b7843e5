/*
 * Shows a live, dewarped 360 preview of the connected camera. It lets the user switch between
 * video, photo and time-lapse modes, press the shutter, and open the settings or moment pages.
 * Camera and camera-system callbacks all lead into updateUiStatus, which rebuilds the status text,
 * icons and enabled buttons from the camera's current mode, status and SD card state. A
 * StreamManager feeds frames and gyro quaternions to a GL360DewarpRender drawn on a
 * GL360DewarpSurfaceView. The stream is stopped before a video or time-lapse shutter command and
 * before opening a child page, and is started again afterwards on most paths. Leaving the moment
 * page rebuilds the GL view and render and hands the new render to the stream manager.
 */
package com.obrorex.app.omiStudio.ui.camera.preview;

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
import com.obrorex.app.omiStudio.ui.camera.CameraSettingActivity;
import com.obrorex.app.omiStudio.ui.camera.CameraUiUtil;
import com.obrorex.app.omiStudio.ui.camera.RotationAngleHelper;
import com.obrorex.app.omiStudio.ui.camera.StreamManager;
import com.obrorex.app.omiStudio.ui.moment.MomentManager;
import com.obrorex.app.omiStudio.ui.tutorial.Tutorial;
import com.obrorex.app.omiStudio.ui.util.GL360DewarpRender;
import com.obrorex.app.omiStudio.ui.util.GL360DewarpSurfaceView;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.util.GeneralOnDone;

import org.json.JSONObject;

/**
 * <h1>{@link CameraPreviewActivity}</h1>
 *
 * The page shows camera preview, user can modify camera setting.
 * When user press shutter button, the main page will show a waiting dialog,
 * If the shutter command success, the main page will show how long time it record,
 * if the shutter command failed, the user will stay at the camera page.
 *
 *
 */
public class CameraPreviewActivity extends AppCompatActivity implements BasicResultCodes, CameraDefines, Camera.CameraListener, StreamManager.StreamManagerListener, TimeLapseHintDialog.TimeLapseHintListener{

    /**
     * Pulls preview frames from the camera and pushes them to the current render. It is stopped
     * and started around shutter commands and child pages, and is told to use a new render
     * whenever the GL pair is rebuilt.
     */
    StreamManager streamManager;
    Camera camera;

    TextView tvCapRecStatus;
    ImageView imgCapRecStatus;
    View viewMode;
    Button btnVideoMode;
    Button btnPhotoMode;
    Button btnTLMode;
    CustomImageButton btnSetting;
    CustomImageButton btnShutter;
    ImageView imgBatteryStatus;
    TextView tvBatteryStatus;

    RelativeLayout viewPreviewContainer;
    GL360DewarpSurfaceView gl360SurfaceView;
    GL360DewarpRender gl360Render;

    TimeLapseHintDialog timeLapseHintDialog;

    ImageView ivRotateAngle;

    /**
     * Runs on the main looper so the delayed dismissal of the video-start dialog happens on the UI
     * thread.
     */
    Handler mainHanlder;

    /**
     * Elapsed seconds of the current video recording, as last reported by
     * cameraStatusRecordTimeChanged. updateUiStatus resets it to 0 whenever the camera is not
     * recording, and while it is 0 the recording status text stays empty.
     */
    int latestRecordingSecs;
    RotationAngleHelper rotationAngleHelper;

    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell a return from
     * settings apart from a return from the moment page.
     */
    private final int REQ_SHOW_SETTING = 100;
    private final int REQ_SHOW_MOMENT = 101;

    /**
     * Gyro use flag, on by default. It is handed to the settings page through the static
     * CameraSettingActivity.isUsingGyro field and read back from that field when settings returns.
     */
    boolean isUsingGyro = true;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);

        // Two listeners are registered here: the system-level one reports the camera going offline
        // and general status updates, and the camera-level one (this activity) reports mode,
        // status, recording time and quaternion changes. Both are unregistered in onDestroy.
        CameraSystem.registerListener(cameraStatusListener);
        camera = CameraSystem.getCamera();
        camera.registerListener(this);
        // Enables the quaternion callbacks that cameraReceiveQuaternionsData forwards to the
        // stream manager. leaveAndRelease turns them off again.
        camera.setShouldReceiveQuaternionsData(true);

        this.mainHanlder = new Handler(Looper.getMainLooper());

        tvCapRecStatus = (TextView)findViewById(R.id.tvCapRecStatus);
        imgCapRecStatus = (ImageView)findViewById(R.id.imgCapRecStatus) ;
        viewMode = findViewById(R.id.viewMode);
        btnVideoMode = (Button)findViewById(R.id.btnVideoMode);
        btnPhotoMode = (Button)findViewById(R.id.btnPhotoMode);
        btnTLMode = (Button)findViewById(R.id.btnTlMode);
        btnSetting = (CustomImageButton)findViewById(R.id.btnSetting);
        btnShutter = (CustomImageButton)findViewById(R.id.btnShutter);
        imgBatteryStatus = (ImageView) findViewById(R.id.imgBatteryStatus);
        tvBatteryStatus = (TextView)findViewById(R.id.tvBatteryStatus);
        gl360SurfaceView = (GL360DewarpSurfaceView) findViewById(R.id.gl360SurfaceView);
        viewPreviewContainer = (RelativeLayout) findViewById(R.id.viewPreviewContainer);
        ivRotateAngle = (ImageView) findViewById(R.id.ivRotateAngle);

        // show tutorial if user never shown.
        SharedPreferences TUT = getSharedPreferences("TUT", MODE_PRIVATE);
        // The tutorial shows only when the "recording" preference is true (it defaults to true
        // when never written) and the app holds no first-open value for "recording". Setting that
        // value to false makes the null check fail on later creations.
        boolean isShowTut = TUT.getBoolean("recording", true);
        AppSystem app = (AppSystem) getApplicationContext();
        Boolean isFirstOpen = app.getIsFirstOpen("recording");
        if ( isShowTut && isFirstOpen == null){
            new Tutorial(this, 1, "recording");
            app.setIsFirstOpen("recording", false);
        }

        // Must be built before allocGlRelatidResource, which registers this helper as a listener
        // on the new render.
        rotationAngleHelper = new RotationAngleHelper(this, ivRotateAngle);
        allocGlRelatidResource();
        ivRotateAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at click time, so the click always resets whichever render is
                // current after a rebuild.
                gl360Render.resetAngle();
            }
        });

        this.streamManager = new StreamManager(camera, gl360Render);
        this.streamManager.listener = this;
        this.streamManager.start();
        // The stream-failure check is off only while a time-lapse is recording and is on in every
        // other case. cameraStatusModeChanged applies the same rule, so the two places must stay
        // in step.
        if ( camera.getCameraMode() == ST_CAMERA_MODE.ST_CAMERA_MODE_TIMELAPSE &&
                camera.getCameraStatus() == ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING){
            this.streamManager.setNeedCheckingStreamFailed(false);
        }else{
            this.streamManager.setNeedCheckingStreamFailed(true);
        }
        updateUiStatus();
        streamManager.setIsUseGyroData(isUsingGyro);
    }

    /**
     * Stops quaternion delivery and the stream before finishing. The rest of the cleanup
     * (listeners, GL resources) happens in onDestroy.
     */
    void leaveAndRelease(){
        camera.setShouldReceiveQuaternionsData(false);
        streamManager.stop();
        finish();
    }



    /**
     * Builds the GL surface view and render only when no surface view exists, so calling it again
     * while the pair is still in place does nothing. After onGotoMomentClicked nulls both fields,
     * this call recreates them.
     */
    void allocGlRelatidResource(){
        if ( gl360SurfaceView != null ){
            return;
        }
        gl360SurfaceView = new GL360DewarpSurfaceView(this);
        // The view fills the preview container so the dewarped image covers the whole area.
        viewPreviewContainer.addView(gl360SurfaceView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        gl360Render = new GL360DewarpRender(this, gl360SurfaceView, GL360DewarpRender.GL360ColorSpace.GL360_RGBA);
        // GLSurfaceView requires the client version to be set before setRenderer. Version 2
        // selects an OpenGL ES 2.0 context.
        gl360SurfaceView.setEGLContextClientVersion(2);
        gl360SurfaceView.setRenderer(gl360Render);
        // With RENDERMODE_WHEN_DIRTY, a frame is drawn only when a render is requested rather than
        // continuously.
        gl360SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        gl360Render.registerListener(rotationAngleHelper);
    }

    public void onHelpClicked(View v){
        // Analytics event. Any exception from building or sending it is swallowed so the help
        // action still runs.
        try {
            AppSystem.getMixpanel().track("Preview page", new JSONObject().put("Action", "HelpInfo"));
        } catch (Exception e1) {
        }
        new Tutorial(this, 1,"recording");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Late camera callbacks are blocked by unregistering first and then nulling camera, which
        // makes updateUiStatus return early.
        CameraSystem.unregisterListener(cameraStatusListener);
        camera.unregisterListener(this);
        streamManager.releaseResource();
        // Both GL objects may already be null after the moment page released them, hence the
        // separate null checks.
        if ( gl360Render != null){
            gl360Render.releaseResource();
            gl360Render = null;
        }
        if ( gl360SurfaceView != null){
            viewPreviewContainer.removeView(gl360SurfaceView);
            gl360SurfaceView = null;
        }
        camera = null;
        super.onDestroy();
    }

    SimpleCameraStatusListener cameraStatusListener = new SimpleCameraStatusListener(){
        @Override
        public void detectCameraOffline(Camera camera) {
            // Reports the disconnect; only pressing OK leaves the page and releases the stream.
            CommonUiUtil.showInfoDlg(CameraPreviewActivity.this, R.string.cameraDisconnectedMsg, android.R.string.ok, new DialogInterface.OnClickListener() {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*
        * Only reinit streamManager when camera online
        * or camera will offline anytime.
        * */
        if (!camera.isOnline()){
            leaveAndRelease();
            return;
        }
        if (requestCode == REQ_SHOW_SETTING){
            // Picks up the gyro choice the settings page left in its static field, then restarts
            // the stream that onSettingClicked stopped.
            isUsingGyro =  CameraSettingActivity.isUsingGyro;
            streamManager.setIsUseGyroData(isUsingGyro);
            streamManager.start();
        }
        else if ( requestCode == REQ_SHOW_MOMENT){
            // The moment page may leave the camera in playback mode. The full status is refreshed
            // first to see whether the camera came back to a capture mode before the preview is
            // rebuilt.
            if ( camera.getCameraMode() == ST_CAMERA_MODE.ST_CAMERA_MODE_PLAYBACK ){

                ProgressDialog waitingDlg = CommonUiUtil.showWaitingView(this);
                camera.updateAllCameraStatus(new CameraGeneraOnDone() {
                    @Override
                    public void onDone(int result) {
                        waitingDlg.dismiss();
                        // The page is left when the refresh fails or the camera is still in
                        // playback. Otherwise the GL pair released in onGotoMomentClicked is
                        // recreated and the new render is passed to the stream manager before it
                        // restarts.
                        if ( result < 0 || CameraPreviewActivity.this.camera.getCameraMode() == ST_CAMERA_MODE.ST_CAMERA_MODE_PLAYBACK){
                            leaveAndRelease();
                            return;
                        }
                        updateUiStatus();
                        allocGlRelatidResource();
                        streamManager.changeRender(CameraPreviewActivity.this.gl360Render);
                        streamManager.start();
                    }
                });
            }else{ //! playback mode
                updateUiStatus();
                allocGlRelatidResource();
                streamManager.changeRender(this.gl360Render);
                streamManager.start();
            }
        }
    }


    /**
     * Derives every status element from the camera's current mode, status and SD state, so it can
     * be called after any change without tracking earlier UI state.
     */
    void updateUiStatus(){
        if ( camera == null ){
            return;
        }

        ST_CAMERA_MODE cameraMode = camera.getCameraMode();
        ST_CAMERA_STATUS cameraStatus = camera.getCameraStatus();
        int moveToBtn = 0;
        int orangecolor = Color.parseColor("#F5AA2D");
        // All three mode labels are reset to white first, so only the current mode ends up orange.
        btnVideoMode.setTextColor(Color.WHITE);
        btnPhotoMode.setTextColor(Color.WHITE);
        btnTLMode.setTextColor(Color.WHITE);
        switch (cameraMode){
            case ST_CAMERA_MODE_TIMELAPSE:
                // The shift is the video button's centre minus the selected button's centre. For
                // example, video at x=0 width 100 and time-lapse at x=200 width 100 gives 50 - 250
                // = -200. In record mode, and in any other mode, the shift stays 0. Before the
                // first layout pass, positions and widths read as 0.
                moveToBtn = btnTLMode.getWidth()/2;
                moveToBtn = (int) (btnVideoMode.getX() + btnVideoMode.getWidth()/2 - btnTLMode.getX() - moveToBtn);
                btnTLMode.setTextColor(orangecolor);
                break;
            case ST_CAMERA_MODE_PHOTO:
                moveToBtn = btnPhotoMode.getWidth()/2;
                moveToBtn = (int) (btnVideoMode.getX() + btnVideoMode.getWidth()/2 - btnPhotoMode.getX() - moveToBtn);
                btnPhotoMode.setTextColor(orangecolor);
                break;
            case ST_CAMERA_MODE_RECORD:
                btnVideoMode.setTextColor(orangecolor);
                break;
        }

        viewMode.animate().translationX(moveToBtn).setDuration(500);

        // Clears the stored recording time whenever the camera is not recording, so a later
        // recording starts with no stale time shown.
        if ( cameraStatus != ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING ){
            latestRecordingSecs = 0;
        }
        int statusImgId = 0;
        String statusText = "";
        boolean isBtnSettingAbleClick = true;


        // SD card problems take priority over every camera status. Any non-OK state other than
        // error or removed gives an empty text with the gray icon.
        if ( camera.getSdStatus() != SD_CARD_STATUS.ST_SD_OK ){
            if ( camera.getSdStatus() == SD_CARD_STATUS.ST_SD_ERROR ){
                statusText = getString(R.string.sdCardError);
            }
            else if ( camera.getSdStatus() == SD_CARD_STATUS.ST_SD_REMOVED ){
                statusText = getString(R.string.sdCardNotDetect);
            }
            statusImgId = R.drawable.notification_gray;
        }
        else if ( cameraStatus == ST_CAMERA_STATUS.ST_CAMERA_STATUS_STANDBY){
            if ( cameraMode == ST_CAMERA_MODE.ST_CAMERA_MODE_RECORD ||
                    cameraMode == ST_CAMERA_MODE.ST_CAMERA_MODE_TIMELAPSE){

                // Free recording seconds are shown as mm:ss. For example, 125 gives 125/60 = 2 and
                // 125%60 = 5, so "02:05".
                int freeRecSec = camera.getFreeRecSec();
                int min = freeRecSec/60;
                int second = freeRecSec%60;
                String time = String.format("%02d:%02d", min, second);
                time = getResources().getString(R.string.availableNumber, time);
                statusText = time;
            }
            else if ( cameraMode == ST_CAMERA_MODE.ST_CAMERA_MODE_PHOTO ){
                String freeCapNumFmt = String.valueOf(camera.getFreeCapNum());
                freeCapNumFmt = getResources().getString(R.string.availableNumber, freeCapNumFmt);
                statusText = freeCapNumFmt;
            }
            statusImgId = R.drawable.notification_yellow;
        }
        else if (cameraStatus == ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING){
            // Shows elapsed time only once a record-time callback has stored a positive value. The
            // settings button is disabled while recording.
            if (latestRecordingSecs > 0) {
                int min = latestRecordingSecs / 60;
                int second = latestRecordingSecs % 60;
                String time = String.format("%02d:%02d", min, second);
                time = getResources().getString(R.string.recordingTotalTime, time);
                statusText = time;
            }
            statusImgId = R.drawable.notification_red;
            isBtnSettingAbleClick = false;

        }

        tvCapRecStatus.setText(statusText);
        imgCapRecStatus.setImageResource(statusImgId);
        btnSetting.setEnabled(isBtnSettingAbleClick);
        int shutterId = R.drawable.ic_shutter_video;
        // Photo and time-lapse icons take precedence over the recording status, so the recording
        // icon appears only when the mode is neither photo nor time-lapse.
        if ( cameraMode == ST_CAMERA_MODE.ST_CAMERA_MODE_PHOTO){
            shutterId = R.drawable.ic_shutter_photo;
        }
        else if ( cameraMode == ST_CAMERA_MODE.ST_CAMERA_MODE_TIMELAPSE){
            shutterId = R.drawable.ic_shutter_timelapse;
        }
        else if ( cameraStatus == ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING){
            shutterId = R.drawable.ic_shutter_recording;
        }
        btnShutter.setImageResource(shutterId);
        // The shutter is disabled whenever the SD card is not OK or the card is slow, regardless
        // of mode.
        if ( camera.getSdStatus() != SD_CARD_STATUS.ST_SD_OK || camera.isSlowCard()){
            btnShutter.setEnabled(false);
        }else{
            btnShutter.setEnabled(true);
        }
        CameraUiUtil.updateBatteryUi(camera, imgBatteryStatus, tvBatteryStatus, CameraUiUtil.BATTERY_STYLE.WHITE);

    }

    void changeCameraMode(final ST_CAMERA_MODE mode){
        // Selecting the mode already active does nothing and shows no waiting dialog.
        if ( camera.getCameraMode() == mode ){
            return;
        }
        final ProgressDialog dlg = CommonUiUtil.showWaitingView(this);
        int ret = camera.setCameraMode(mode, new CameraGeneraOnDone() {
            @Override
            public void onDone(int result) {
                dlg.dismiss();
                if ( result < 0){
                    showcmdError();
                }
                else{
                    updateUiStatus();
                }
            }
        });
        // A negative return from the call itself is treated as an immediate failure: the dialog is
        // dismissed here and no error alert is shown on this path.
        if ( ret < 0 ){
            dlg.dismiss();
        }
    }


    void showcmdError(){
        CommonUiUtil.showAlertDlg(this, R.string.cameraCmdFailed);
    }

    @Override
    public void cameraStatusChanged(ST_CAMERA_STATUS status) {
        updateUiStatus();
    }

    @Override
    public void cameraStatusRecordTimeChanged(int sec) {
        // Recording-time callbacks are ignored in standby so they do not overwrite the free-space
        // text.
        if ( camera.getCameraStatus() == ST_CAMERA_STATUS.ST_CAMERA_STATUS_STANDBY){
            return;
        }
        String timeText = "";
        // Time-lapse shows a fixed text and does not store the seconds. Other modes store them so
        // updateUiStatus can repeat the time: 3725 gives 62 and 5, so "62:05", with minutes not
        // capped at 59.
        if ( camera.getCameraMode() == ST_CAMERA_MODE.ST_CAMERA_MODE_TIMELAPSE ){
            timeText = getResources().getString(R.string.tlRecording);
        }else {
            this.latestRecordingSecs = sec;
            int min = latestRecordingSecs / 60;
            int second = latestRecordingSecs % 60;
            String time = String.format("%02d:%02d", min, second);
            time = getResources().getString(R.string.recordingTotalTime, time);
            timeText = time;
        }
        tvCapRecStatus.setText(timeText);
    }

    @Override
    public void cameraStatusModeChanged(ST_CAMERA_MODE s) {
        updateUiStatus();
        // Re-evaluates the stream-failure check after the mode changes, using the same rule as
        // onCreate.
        if ( camera.getCameraMode() == ST_CAMERA_MODE.ST_CAMERA_MODE_TIMELAPSE &&
                camera.getCameraStatus() == ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING){
            this.streamManager.setNeedCheckingStreamFailed(false);
        }else{
            this.streamManager.setNeedCheckingStreamFailed(true);
        }
    }

    @Override
    public void cameraReceiveQuaternionsData(double[] quaternions) {
        streamManager.updateQurternionsData(quaternions);
    }


    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back is consumed here so the stream and quaternion delivery are stopped before
        // finishing, and the default handling does not run as well.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            leaveAndRelease();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void receiveStreamTimeout() {
        CommonUiUtil.showInfoDlg(this, R.string.cameraStreamFailed, android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finishes without stopping the stream here. The remaining listener and GL cleanup
                // happens in onDestroy.
                CameraPreviewActivity.this.finish();
            }
        }, -1, null);
    }

    ///////////////
    ////////////// events handler
    public void onVideoModeClicked(View v){
        try {
            AppSystem.getMixpanel().track("Preview page", new JSONObject().put("Action", "video mode"));
        } catch (Exception e1) {
        }
        changeCameraMode(ST_CAMERA_MODE.ST_CAMERA_MODE_RECORD);
    }
    public void onPhotoModeClicked(View v){
        try {
            AppSystem.getMixpanel().track("Preview page", new JSONObject().put("Action", "timelapse mode"));
        } catch (Exception e1) {
        }
        changeCameraMode(ST_CAMERA_MODE.ST_CAMERA_MODE_PHOTO);
    }
    public void onTimelapseModeClicked(View v){
        try {
            AppSystem.getMixpanel().track("Preview page", new JSONObject().put("Action", "video mode"));
        } catch (Exception e1) {
        }
        changeCameraMode(ST_CAMERA_MODE.ST_CAMERA_MODE_TIMELAPSE);
    }

    /**
     * Photo mode fires the shutter with the stream still running. Video mode stops the stream
     * around the command. Time-lapse asks for confirmation first through TimeLapseHintDialog.
     */
    public void onShutterClicked(View v){
        ST_CAMERA_MODE mode = camera.getCameraMode();
        if ( mode == ST_CAMERA_MODE.ST_CAMERA_MODE_PHOTO ){
            final ProgressDialog waitDlg = CommonUiUtil.showWaitingView(this);
            camera.pressShutter(new CameraGeneraOnDone() {
                @Override
                public void onDone(int result) {
                    waitDlg.dismiss();
                    if ( result < 0 ){
                        showcmdError();
                    }
                    updateUiStatus();
                }
            });
        }else if (mode == ST_CAMERA_MODE.ST_CAMERA_MODE_RECORD ){
            streamManager.stop();
            // start record
            final ProgressDialog waitDlg = CommonUiUtil.showWaitingView(this);
            camera.pressShutter(new CameraGeneraOnDone() {
                @Override
                public void onDone(int ret) {
                    // The stream is restarted whatever the result. On success, the waiting dialog
                    // stays up for another 2000 ms on the main handler before being dismissed.
                    streamManager.start();
                    if ( ret < 0 ){
                        waitDlg.dismiss();
                        showcmdError();
                    }
                    else {
                        mainHanlder.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                waitDlg.dismiss();
                            }
                        }, 2000);
                    }
                    updateUiStatus();
                }
            });
        }else if (mode == ST_CAMERA_MODE.ST_CAMERA_MODE_TIMELAPSE){
            // The hint dialog is created once and reused. Its confirm action calls
            // startTimelapseClicked on this activity.
            if ( timeLapseHintDialog == null){
                timeLapseHintDialog = new TimeLapseHintDialog();
                timeLapseHintDialog.setListener(this);
            }
            timeLapseHintDialog.show(getFragmentManager(), "TimeLapseHintDialog");
        }
    }

    @Override
    public void startTimelapseClicked() {
        // The stream is restarted only if the command fails. After a successful start the page
        // closes once the user confirms the dialog.
        streamManager.stop();
        final ProgressDialog waitDlg = CommonUiUtil.showWaitingView(this);
        camera.pressShutter(new CameraGeneraOnDone() {
            @Override
            public void onDone(int result) {
                waitDlg.dismiss();
                if ( result < 0 ){
                    streamManager.start();
                    showcmdError();
                    return;
                }
                CommonUiUtil.showInfoDlg(CameraPreviewActivity.this, R.string.cameraDisconnectedWhenTimeLapse, android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, -1, null);
            }
        });
    }

    public void onSettingClicked(View v){
        try {
            AppSystem.getMixpanel().track("Preview page", new JSONObject().put("Action", "setting"));
        } catch (Exception e1) {
        }
        // The stream is stopped before leaving for settings and restarted in onActivityResult once
        // the camera is confirmed online.
        streamManager.stop();
        Intent intent = new Intent();
        CameraSettingActivity.isUsingGyro = isUsingGyro;
        intent.setClass(this, CameraSettingActivity.class);
        startActivityForResult(intent, REQ_SHOW_SETTING);
    }
    public void onGotoMomentClicked(View v){
        streamManager.stop();
        MomentManager.show(this, REQ_SHOW_MOMENT, new GeneralOnDone() {
            @Override
            public void onDone(Object requestId, int status, Object data) {
                // A negative status means the moment page was not shown, so the stream is
                // restarted here.
                if (status < 0 ){
                    streamManager.start();
                }
                else{

                    try {
                        AppSystem.getMixpanel().track("Preview page", new JSONObject().put("Action", "moment"));
                    } catch (Exception e1) {
                    }
                    // Once the moment page opens, the GL render and surface view are released and
                    // both fields are nulled. This lets allocGlRelatidResource rebuild them when
                    // the moment page returns.
                    gl360Render.releaseResource();
                    gl360Render = null;
                    viewPreviewContainer.removeView(gl360SurfaceView);
                    gl360SurfaceView = null;
                }
            }
        });
    }

    public void onBackClicked(View v){
        leaveAndRelease();

    }
}
