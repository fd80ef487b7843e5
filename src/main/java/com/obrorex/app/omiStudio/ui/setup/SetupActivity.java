/*
 * Main settings screen that mirrors the shared camera's state and opens the detail screens.
 * updateCameraSettingView fills in the network name, power-off value and sound toggle when the
 * camera is online. When it is offline, it greys out the rows and disables the toggle. That
 * refresh runs on every resume and whenever the status listener reports the camera coming online
 * or going offline. The listener is registered in onCreate and removed in onDestroy. Power-off,
 * Wi-Fi and camera-detail taps do nothing while offline. FAQ, privacy, terms and about open in
 * either state.
 */
package com.obrorex.app.omiStudio.ui.setup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.ui.common.CommonUiUtil;

public class SetupActivity extends AppCompatActivity implements CameraDefines {
    Camera camera;
    TextView tvCameraStatus, tvPowerOffvalue, tvCameraDetail, tvWifiSetting,
        tvSoundIndicatior, tvPowerOff;


    ProgressDialog waitingView;
    ToggleButton toggleSound;
    /**
     * Text colors for the online and offline states. disableColor is a fixed opaque grey.
     */
    int enableColor, disableColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        enableColor = ContextCompat.getColor(this, R.color.textColorPrimary);
        disableColor = 0xFF888888;

        tvCameraStatus = (TextView) findViewById(R.id.tvCameraStatus);
        toggleSound = (ToggleButton) findViewById(R.id.toggleSound);
        tvPowerOffvalue = (TextView) findViewById(R.id.tvPowerOffvalue);
        tvSoundIndicatior = (TextView) findViewById(R.id.tvSoundIndicatior);
        tvPowerOff = (TextView) findViewById(R.id.tvPowerOff);
        tvWifiSetting = (TextView) findViewById(R.id.tvWifiSetting);
        tvCameraDetail = (TextView) findViewById(R.id.tvCameraDetail);





        toggleSound.setOnClickListener(onSoundIndicatorClicked);

        camera  =  CameraSystem.getCamera();


        // Paired with the unregister in onDestroy, so status events reach this screen only while
        // the activity exists.
        CameraSystem.registerListener(cameraStatusListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();



        CameraSystem.unregisterListener(cameraStatusListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume picks up changes made in the screens this activity opens, such as a
        // new power-off choice.
        updateCameraSettingView();
    }

    void updateCameraSettingView() {




        if (camera.isOnline()) {
            tvCameraStatus.setText(camera.getSsid());
            String pofTitle = "";
            // ST_POWER_ON means automatic power-off is disabled, so it is shown as Off. Any other
            // value matches no case and leaves the text empty.
            switch (camera.getPowerSetting()) {


                case ST_POWER_ON:
                    pofTitle = getString(R.string.Off);
                    break;
                case ST_POWER_3MIN:
                    pofTitle = getString(R.string.minCount, 3);
                    break;
                case ST_POWER_5MIN:
                    pofTitle = getString(R.string.minCount, 5);
                    break;
            }
            tvPowerOffvalue.setText(pofTitle);
            toggleSound.setChecked(camera.getSoundIndicator());
        } else {
            tvCameraStatus.setText(R.string.main_no_connect);
            // The sound toggle keeps its last checked state while offline; it is only disabled
            // further down.
            tvPowerOffvalue.setText("");
        }





        if (camera.isOnline() ) {
            toggleSound.setEnabled(true);
            tvCameraStatus.setTextColor(enableColor);
            tvPowerOffvalue.setTextColor(enableColor);
            tvSoundIndicatior.setTextColor(enableColor);
            tvPowerOff.setTextColor(enableColor);
            tvWifiSetting.setTextColor(enableColor);
            tvCameraDetail.setTextColor(enableColor);

        }
        else {
            toggleSound.setEnabled(false);
            tvCameraStatus.setTextColor(disableColor);
            tvPowerOffvalue.setTextColor(disableColor);
            tvSoundIndicatior.setTextColor(disableColor);
            tvPowerOff.setTextColor(disableColor);
            tvWifiSetting.setTextColor(disableColor);
            tvCameraDetail.setTextColor(disableColor);
        }

    }

    public void onPowerOffClicked(View view) {


        // Power-off, Wi-Fi and detail settings need a connected camera, so taps while offline are
        // ignored.
        if (!camera.isOnline())
            return;

        Intent intent = new Intent();
        intent.setClass(this, PowerSavingActivity.class);
        startActivity(intent);
    }

    public void onWifiSettingClicked(View view) {


        if (!camera.isOnline())
            return;


        Intent intent = new Intent();
        intent.setClass(this, WifiSetupActivity.class);
        startActivity(intent);
    }

    public void onCameraDetailClicked(View view) {
        if (!camera.isOnline())
            return;

        Intent intent = new Intent();
        intent.setClass(this, CameraDetailActivity.class);
        startActivity(intent);
    }
    public void onFaqClicked(View view) {

        // Opens the support page in whichever app handles ACTION_VIEW for this URI.
        Uri uri = Uri.parse("https://support.vendor.example");
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
    }

    public void onPrivacyClicked(View view) {
        Intent intent  = new Intent() ;
        intent .setClass(this , PrivacyPolicyActivity.class) ;
        startActivity(intent) ;
    }

    public void onTosClicked(View view) {
        Intent intent  = new Intent() ;
        intent .setClass(this , TosActivity.class) ;
        startActivity(intent) ;
    }

    public void onAboutClicked(View view) {
        Intent intent  = new Intent() ;
        intent .setClass(this , AboutActivity.class) ;
        startActivity(intent) ;
    }



    public void onBackClicked(View view) {
        finish();
    }

    View.OnClickListener onSoundIndicatorClicked = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (!camera.isOnline())
                return;

            // By the time this listener runs, the ToggleButton has already flipped itself, so
            // isChecked gives the state the user is asking for.
            boolean toBeChecked = toggleSound.isChecked();
            waitingView = CommonUiUtil.showWaitingView(SetupActivity.this);

            camera.setSoundIndicator(toBeChecked, new CameraGeneraOnDone() {
                @Override
                public void onDone(int resultCode) {
                    waitingView.dismiss();
                    waitingView = null;
                    // The toggle is reset from the camera's reported value, so after the reply it
                    // shows the camera's state rather than the tap, including when the command
                    // failed.
                    toggleSound.setChecked(camera.getSoundIndicator());
                    if (resultCode < 0) {
                        CommonUiUtil.showInfoDlg(SetupActivity.this, R.string.cameraCmdFailed);
                    }

                }
            });
        }
    };



    /**
     * Both events rerun the same refresh, which chooses the online or offline layout on its own.
     */
    SimpleCameraStatusListener cameraStatusListener  = new SimpleCameraStatusListener() {
        @Override
        public void detectCameraOnline(Camera _camera) {
            updateCameraSettingView();
        }

        @Override
        public void detectCameraOffline(Camera _camera) {
            updateCameraSettingView();
        }
    };
}
