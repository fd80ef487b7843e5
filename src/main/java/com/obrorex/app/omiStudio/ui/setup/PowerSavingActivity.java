/*
 * Lets the user pick the camera's automatic power-off setting: 5 minutes, 3 minutes, or off
 * (ST_POWER_ON). Each choice has a check image. updateUi hides all three and shows the one
 * matching the setting the camera reports. The click handlers, bound from the layout, send the new
 * setting to the camera behind a waiting view and redraw the marks once the camera answers.
 */
package com.obrorex.app.omiStudio.ui.setup;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.ui.common.CommonUiUtil;

public class PowerSavingActivity extends AppCompatActivity implements CameraDefines{
    ImageView iv5min, iv3min, ivOff;
    Camera camera;
    ProgressDialog waitingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_power);

        camera = CameraSystem.getCamera();
        iv5min = (ImageView) findViewById(R.id.iv5min);
        iv3min = (ImageView) findViewById(R.id.iv3min);
        ivOff = (ImageView) findViewById(R.id.ivOff);

        updateUi();
    }

    void updateUi() {

        ST_POWEROFF_SETTING setting = camera.getPowerSetting();
        // All marks are hidden first so only the current setting ends up visible. A value the
        // switch does not handle leaves no mark shown.
        iv5min.setVisibility(View.INVISIBLE);
        iv3min.setVisibility(View.INVISIBLE);
        ivOff.setVisibility(View.INVISIBLE);

        switch (setting) {
            case ST_POWER_ON:
                ivOff.setVisibility(View.VISIBLE);
                break;
            case ST_POWER_3MIN:
                iv3min.setVisibility(View.VISIBLE);
                break;
            case ST_POWER_5MIN:
                iv5min.setVisibility(View.VISIBLE);
                break;
        }
    }

    void setPs(ST_POWEROFF_SETTING setting) {
        waitingView = CommonUiUtil.showWaitingView(this);
        camera.setPowerSaving(setting, new CameraGeneraOnDone() {
            @Override
            public void onDone(int resultCode) {
                // The marks are redrawn from the camera whatever the result code, so after a
                // failed change they show whatever setting the camera still reports.
                waitingView.dismiss();
                updateUi();
            }
        });
    }


    public void on5minClicked(View view) {
        setPs(ST_POWEROFF_SETTING.ST_POWER_5MIN);
    }

    public void on3minClicked(View view) {
        setPs(ST_POWEROFF_SETTING.ST_POWER_3MIN);
    }

    public void onOffClicked(View view) {
        setPs(ST_POWEROFF_SETTING.ST_POWER_ON);
    }

    public void onBackClicked(View view) {
        finish();
    }
}
