/*
 * Lets the user choose how the connected camera should lifelog (photo or video mode, regular or
 * long-period lifelog mode) and then starts lifelog on the camera. The static show() entry point
 * opens the screen only after checking that the camera is online, that its SD card is OK and,
 * after a status refresh, that it is not recording. Choices are held in tarMode and tarLifelogMode
 * and reach the camera only when Start is pressed. The start sequence is camera mode first (only
 * if it differs), then lifelog mode, then the start command, each sent from the previous call's
 * done callback. updateUi() redraws every label and selection icon from these targets and the
 * camera's interval, duration and battery values, and runs again on camera status updates and on
 * return from the settings screen.
 */
package com.obrorex.app.omiStudio.ui.camera.lifelog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.app.omiStudio.ui.camera.CameraSettingActivity;
import com.obrorex.app.omiStudio.ui.camera.CameraUiUtil;
import com.obrorex.app.omiStudio.ui.tutorial.Tutorial;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.util.StrUtil;

import java.util.Locale;

import org.json.JSONObject;

public class CameraLifelogActivity extends AppCompatActivity implements CameraDefines {

    TextView tvMsg1;
    TextView tvMsg2;
    TextView tvRegularMsg;
    TextView tvLongPeriodMsg;
    CustomImageButton btnModeToggle;
    ImageView imgRegularSelected;
    ImageView imgLongPeriodSelected;
    ImageView imgBatteryStatus;
    TextView tvBatteryStatus;
    Camera camera;
    /**
     * Mode picked on this screen; it can differ from the camera's current mode until
     * onStartClicked sends it.
     */
    ST_CAMERA_MODE tarMode;
    /**
     * Lifelog mode picked on this screen, sent to the camera by startLifelog; re-read from the
     * camera after returning from settings.
     */
    ST_CAMERA_LIFELOG_MODE tarLifelogMode;
    /**
     * True when the firmware build number (text after the first underscore) parses to at least
     * 190211; it selects which value table the video interval and duration labels use.
     */
    boolean isFwAfter190211;

    /**
     * Registered in onCreate and removed in onDestroy, or earlier once lifelog has started. An
     * offline event shows an alert whose OK button closes the screen; a status update redraws the
     * UI.
     */
    SimpleCameraStatusListener cameraStatusListener = new SimpleCameraStatusListener() {
        @Override
        public void detectCameraOffline( Camera viewCamera ) {
            CommonUiUtil.showAlertDlg( CameraLifelogActivity.this, R.string.cameraDisconnectedMsg, android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CameraLifelogActivity.this.finish();
                }
            }, -1, null );
        }

        @Override
        public void cameraStatusUpdated() {
            updateUi();
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_camera_lifelog );

        tvMsg1 = (TextView)findViewById( R.id.tvMsg1 );
        tvMsg2 = (TextView)findViewById( R.id.tvMsg2 );
        tvRegularMsg = (TextView)findViewById( R.id.tvRegularMsg );
        tvLongPeriodMsg = (TextView)findViewById( R.id.tvLongPeriodMsg );
        btnModeToggle = (CustomImageButton)findViewById( R.id.btnModeToggle );
        imgRegularSelected = (ImageView)findViewById( R.id.imgRegularSelected );
        imgLongPeriodSelected = (ImageView)findViewById( R.id.imgLongPeriodSelected );
        imgBatteryStatus = (ImageView)findViewById( R.id.imgBatteryStatus );
        tvBatteryStatus = (TextView)findViewById( R.id.tvBatteryStatus );

        // The tutorial opens only if the "lifeLog" preference under "TUT" is still true (true when
        // unset) and the app-level first-open flag has not been set. The flag is then set to
        // false, so later openings skip the tutorial.
        boolean needTutorial = getSharedPreferences( "TUT", 0 ).getBoolean( "lifeLog", true );
        AppSystem appSystem = (AppSystem)getApplicationContext();
        Boolean isFirstOpen = appSystem.getIsFirstOpen( "lifeLog" );
        if( needTutorial && isFirstOpen == null ) {
            new Tutorial(this, 1, "lifeLog");

            appSystem.setIsFirstOpen("lifeLog", false);
        }

        camera = CameraSystem.getCamera();

        // Registered before the camera state is read, so status updates from now on trigger
        // updateUi.
        CameraSystem.registerListener( cameraStatusListener );

        // Targets start equal to the camera's state, so pressing Start without changes skips
        // setCameraMode.
        tarMode = camera.getCameraMode();
        tarLifelogMode = camera.getLifelogMode();

        isFwAfter190211 = false;
        if( StrUtil.isValid( camera.getFwVersion() ) ) {
            // Example: version "V1_190300" splits into ["V1", "190300"], and 190300 >= 190211 sets
            // the flag. With no underscore, or an unparsable second part (buildVer stays 0), the
            // flag stays false.
            String[] tmp = camera.getFwVersion().split( "_" );
            if( tmp.length >= 2 ) {
                int buildVer = 0;
                try {
                    buildVer = Integer.parseInt( tmp[ 1 ] );
                } catch ( Exception ex ) {}
                if( buildVer >= 190211 ) {
                    isFwAfter190211 = true;
                }
            }
        }

        updateUi();
    }

    @Override
    protected void onDestroy() {
        CameraSystem.unregisterListener( cameraStatusListener );
        super.onDestroy();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // The settings screen may have changed the camera's lifelog mode, so the target is
        // reloaded. tarMode is not reloaded and keeps the user's pick.
        tarLifelogMode = camera.getLifelogMode();
        updateUi();
        super.onActivityResult( requestCode, resultCode, data );
    }

    public void onHelpClicked(View view) {
        try {

            AppSystem.getMixpanel().
                    track("Lifelog page",
                            new JSONObject().put("Action", "HelpInfo"));
        } catch (Exception e){}

        new Tutorial(this, 1, "lifeLog");
    }

    /**
     * Shows texts for tarMode, not the camera's mode, so toggling is previewed before Start.
     */
    void updateUi() {
        if( tarMode == ST_CAMERA_MODE.ST_CAMERA_MODE_RECORD ) {
            String interval = getVideoLifelogInterval();
            String duration = getVideoLifelogDuration();
            // Both formatted values are placed into the resource string and then bolded where they
            // first appear in it.
            String tmp = getString( R.string.lifelogHintVideoMsg1, duration, interval );
            tvMsg1.setText( makeSectionOfTextBold( tmp, duration, interval ) );
            tvRegularMsg.setText( R.string.lifelogHintVideoMsg3_1 );
            tvLongPeriodMsg.setText( R.string.lifelogHintVideoMsg3_2 );

            btnModeToggle.setImageResource( R.drawable.lifelog_toggle_right );
        } else {
            String interval = getPhotoLifelogInterval();
            String tmp = getString( R.string.lifelogHintPhotoMsg1, interval );
            tvMsg1.setText( makeSectionOfTextBold( tmp, interval ) );
            tvRegularMsg.setText( R.string.lifelogHintPhotoMsg3_1 );
            tvLongPeriodMsg.setText( R.string.lifelogHintPhotoMsg3_2 );

            btnModeToggle.setImageResource( R.drawable.lifelog_toggle_left );
        }

        // The second part is appended to the first so that makeSectionOfTextBold can find and bold
        // exactly that part.
        String tmp = getString( R.string.lifelogHintAllMsg2_1 );
        String tmp2 = getString( R.string.lifelogHintAllMsg2_2 );
        tmp = tmp + tmp2;
        tvMsg2.setText( makeSectionOfTextBold( tmp, tmp2 ) );

        // Any lifelog mode other than regular is shown as long period.
        if( tarLifelogMode == ST_CAMERA_LIFELOG_MODE.ST_CAMERA_LIFELOG_REGULAR ) {
            imgRegularSelected.setImageResource( R.drawable.ic_selected_button );
            imgLongPeriodSelected.setImageResource( R.drawable.ic_unselect_button );
        } else {
            imgRegularSelected.setImageResource( R.drawable.ic_unselect_button );
            imgLongPeriodSelected.setImageResource( R.drawable.ic_selected_button );
        }

        CameraUiUtil.updateBatteryUi( camera, imgBatteryStatus, tvBatteryStatus, CameraUiUtil.BATTERY_STYLE.BLACK );
    }

    /**
     * Uses the camera's current interval and duration settings; only the lifelog mode is sent from
     * this screen.
     */
    void startLifelog() {
        final ProgressDialog waitDlg = CommonUiUtil.showWaitingView( this );
        camera.setLifelogMode( tarLifelogMode, new CameraGeneraOnDone() {
            @Override
            public void onDone(int retVal) {
                if( retVal < 0 ) {
                    // Dismissed here because the start step will not run. On success the same
                    // dialog stays up until startLifelog's callback.
                    waitDlg.dismiss();
                    showcmdError();
                } else {
                    // Quaternion data is switched off before the start command is sent.
                    camera.setShouldReceiveQuaternionsData( false );
                    camera.startLifelog(new CameraGeneraOnDone() {
                        @Override
                        public void onDone(int retVal) {
                            waitDlg.dismiss();
                            if( retVal < 0 ) {
                                showcmdError();
                            } else {
                                // Unregistered before the dialog so that a later offline detection
                                // does not raise the disconnected alert over it; the dialog's OK
                                // closes the screen.
                                CameraSystem.unregisterListener( cameraStatusListener );
                                CommonUiUtil.showInfoDlg( CameraLifelogActivity.this, R.string.cameraDisconnectedWhenLifelogMsg, android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        CameraLifelogActivity.this.finish();
                                    }
                                }, -1, null );
                            }
                        }
                    });
                }
            }
        } );
    }

    void showcmdError() {
        CommonUiUtil.showAlertDlg( this, R.string.cameraCmdFailed );
    }

    /**
     * Each click flips between record and photo and logs an analytics event. Any non-record mode
     * flips to record.
     */
    @SuppressWarnings("unused")
    public void onModeSwitchClicked(View view) {
        if( tarMode == ST_CAMERA_MODE.ST_CAMERA_MODE_RECORD ) {
            tarMode = ST_CAMERA_MODE.ST_CAMERA_MODE_PHOTO;

            try {

                AppSystem.getMixpanel().
                        track("Lifelog page",
                                new JSONObject().put("Action", "photo mode"));
            } catch (Exception e){}

        } else {
            tarMode = ST_CAMERA_MODE.ST_CAMERA_MODE_RECORD;

            try {

                AppSystem.getMixpanel().
                        track("Lifelog page",
                                new JSONObject().put("Action", "video mode"));
            } catch (Exception e){}
        }
        updateUi();
    }

    @SuppressWarnings("unused")
    public void onRegularClicked(View view) {
        // Re-selecting the current mode returns early, so no duplicate analytics event or redraw
        // occurs.
        if( tarLifelogMode == ST_CAMERA_LIFELOG_MODE.ST_CAMERA_LIFELOG_REGULAR ) {
            return;
        }

        tarLifelogMode = ST_CAMERA_LIFELOG_MODE.ST_CAMERA_LIFELOG_REGULAR;

        try {

            AppSystem.getMixpanel().
                    track("Lifelog page",
                            new JSONObject().put("Action", "regular mode"));
        } catch (Exception e){}

        updateUi();
    }

    @SuppressWarnings("unused")
    public void onLongPeriodClicked(View view) {
        // Same early return as onRegularClicked, for the long-period option.
        if( tarLifelogMode == ST_CAMERA_LIFELOG_MODE.ST_CAMERA_LIFELOG_LONG_PERIOD ) {
            return;
        }

        tarLifelogMode = ST_CAMERA_LIFELOG_MODE.ST_CAMERA_LIFELOG_LONG_PERIOD;

        try {

            AppSystem.getMixpanel().
                    track("Lifelog page",
                            new JSONObject().put("Action", "long period mode"));
        } catch (Exception e){}

        updateUi();
    }

    @SuppressWarnings("unused")
    public void onStartClicked(View view) {

        // Analytics failures are swallowed so they never block starting.
        try {

            AppSystem.getMixpanel().
                    track("Lifelog page",
                            new JSONObject().put("Action", "start"));
        } catch (Exception e){}

        // Camera mode is changed first only when it differs. Its wait dialog is dismissed before
        // startLifelog opens its own.
        if( tarMode == camera.getCameraMode() ) {
            startLifelog();
        } else {
            final ProgressDialog waitingDlg = CommonUiUtil.showWaitingView( this );
            camera.setCameraMode(tarMode, new CameraGeneraOnDone() {
                @Override
                public void onDone( int retVal ) {
                    waitingDlg.dismiss();
                    if( retVal < 0 ) {
                        showcmdError();
                    } else {
                        startLifelog();
                    }
                }
            } );
        }
    }

    @SuppressWarnings("unused")
    public void onSettingClicked(View view) {

        try {

            AppSystem.getMixpanel().
                    track("Lifelog page",
                            new JSONObject().put("Action", "setting"));
        } catch (Exception e){}

        Intent intent = new Intent();
        intent.setClass( this, CameraSettingActivity.class );
        // Request code 0; onActivityResult ignores the code and result and always refreshes.
        startActivityForResult( intent, 0 );
    }

    @SuppressWarnings("unused")
    public void onBackClicked(View view) {
        finish();
    }

    /**
     * Returns the interval label, e.g. "5" plus the R.string.min text. Unrecognised values show 0.
     */
    String getVideoLifelogInterval() {
        ST_VIDEO_LIFELOG_INTERVAL interval = camera.getVideoLifelogInterval();
        int val = 0;
        // With newer firmware the enum values map to a shorter table: ST_VLI_3MIN shows 1,
        // ST_VLI_5MIN shows 3, and ST_VLI_10MIN shows 5. Older firmware shows 3, 5 and 10.
        if( isFwAfter190211 ) {
            if( interval == ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_3MIN ) {
                val = 1;
            } else if( interval == ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_5MIN ) {
                val = 3;
            } else if( interval == ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_10MIN ) {
                val = 5;
            }
        } else {
            if( interval == ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_3MIN ) {
                val = 3;
            } else if( interval == ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_5MIN ) {
                val = 5;
            } else if( interval == ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_10MIN ) {
                val = 10;
            }
        }

        return String.format( "%d%s", val, getString( R.string.min ) );
    }

    /**
     * Returns the clip length label with the R.string.sec suffix. Unrecognised values show 0.
     */
    String getVideoLifelogDuration() {
        ST_VIDEO_LIFELOG_DURATION duration = camera.getVideoLifelogDuration();
        int val = 0;
        // Newer firmware maps ST_VLD_5SEC, ST_VLD_10SEC and ST_VLD_15SEC to 5, 15 and 30 seconds.
        // Older firmware maps them to 5, 10 and 15. Example: newer firmware with ST_VLD_10SEC
        // gives "15" plus the sec text.
        if( isFwAfter190211 ) {
            if( duration == ST_VIDEO_LIFELOG_DURATION.ST_VLD_5SEC ) {
                val = 5;
            } else if( duration == ST_VIDEO_LIFELOG_DURATION.ST_VLD_10SEC ) {
                val = 15;
            } else if( duration == ST_VIDEO_LIFELOG_DURATION.ST_VLD_15SEC ) {
                val = 30;
            }
        } else {
            if( duration == ST_VIDEO_LIFELOG_DURATION.ST_VLD_5SEC ) {
                val = 5;
            } else if( duration == ST_VIDEO_LIFELOG_DURATION.ST_VLD_10SEC ) {
                val = 10;
            } else if( duration == ST_VIDEO_LIFELOG_DURATION.ST_VLD_15SEC ) {
                val = 15;
            }
        }

        return String.format( "%d%s", val, getString( R.string.sec ) );
    }

    /**
     * Maps 30, 60 and 120 second intervals to their numbers; any other value shows 0.
     */
    String getPhotoLifelogInterval() {
        ST_PHOTO_LIFELOG_INTERVAL interval = camera.getPhotoLifelogInterval();
        int val;
        switch( interval ) {
            case ST_PLI_30SEC:
                val = 30;
                break;
            case ST_PLI_60SEC:
                val = 60;
                break;
            case ST_PLI_120SEC:
                val = 120;
                break;
            default:
                val = 0;
                break;
        }

        return String.format( "%d%s", val, getString( R.string.sec ) );
    }

    /**
     * Bolds, in a copy of wholeText, the first case-insensitive occurrence of each given string.
     * Empty or whitespace-only strings and strings not found are skipped. Example: wholeText
     * "Record 10sec every 5min" with "10sec" and "5MIN" bolds indexes 7 to 12 and 19 to 23.
     */
    public static SpannableStringBuilder makeSectionOfTextBold( String wholeText, String... strs ) {
        SpannableStringBuilder sp = new SpannableStringBuilder( wholeText );
        for( String str : strs ) {
            if( str.length() > 0 && !str.trim().equals( "" ) ) {
                String tmp = wholeText.toLowerCase( Locale.US );
                String tmpStr = str.toLowerCase( Locale.US );
                // Matching is on US-locale lowercase copies, so the indexes are applied to the
                // original text. Only the first match is bolded; indexOf returns -1 when there is
                // no match.
                int start = tmp.indexOf( tmpStr );
                int end = start + tmpStr.length();
                if( start >= 0 && end >= 0 ) {
                    sp.setSpan( new StyleSpan(Typeface.BOLD), start, end, 0);
                }
            }
        }
        return sp;
    }

    /**
     * Entry point called from another activity. It opens this screen only if every precondition
     * holds, otherwise it shows why.
     */
    public static void show( final Activity rootActivity ) {
        final Camera camera = CameraSystem.getCamera();
        if( !camera.isOnline() ) {
            // An offline camera sends the user to the system Wi-Fi settings instead.
            CommonUiUtil.gotoSystemWifiSetting( rootActivity );
            return;
        }

        // For any SD status other than OK, an alert is shown and the screen is not opened. Error
        // and removed states get specific messages.
        if( camera.getSdStatus() != SD_CARD_STATUS.ST_SD_OK ) {
            int msgId = 0;
            if( camera.getSdStatus() == SD_CARD_STATUS.ST_SD_ERROR ) {
                msgId = R.string.sdCardError;
            } else if( camera.getSdStatus() == SD_CARD_STATUS.ST_SD_REMOVED ) {
                msgId = R.string.sdCardNotDetect;
            }
            CommonUiUtil.showAlertDlg( rootActivity, msgId );
            return;
        }

        final ProgressDialog waitingDlg = CommonUiUtil.showWaitingView( rootActivity );
        // Status is refreshed before checking for recording, so the check uses current camera
        // state.
        camera.updateAllCameraStatus( new CameraGeneraOnDone() {
            @Override
            public void onDone( int retVal ) {
                waitingDlg.dismiss();
                if( retVal < 0 ) {
                    CommonUiUtil.showAlertDlg( rootActivity, R.string.cameraCmdFailed );
                    return;
                }

                // A camera that is recording must be stopped by the user first.
                if( camera.getCameraStatus() == ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING ) {
                    CommonUiUtil.showAlertDlg( rootActivity, R.string.stopRecordingToContinue );
                    return;
                }

                Intent intent = new Intent();
                intent.setClass( rootActivity, CameraLifelogActivity.class );
                rootActivity.startActivity( intent );
            }
        });
    }
}
