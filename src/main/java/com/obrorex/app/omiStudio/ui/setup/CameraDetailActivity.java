/*
 * Shows details of the camera held by CameraSystem and offers SD formatting, factory reset and
 * firmware update. updateInfo fills in the name, ID, firmware version and storage, and from the
 * version string it also picks the old or new update dialog sequence and the firmware file name.
 * The status listener is registered in onCreate and removed in onDestroy. It refreshes the screen
 * when the camera comes back and offers to leave when it goes offline, except during an update.
 * Each update flow is a chain of dialogs ending in a countdown dialog whose start handler hides
 * the disconnect prompt until OK is pressed on the finish dialog.
 */
package com.obrorex.app.omiStudio.ui.setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.util.GeneralOnDone;
import com.obrorex.util.StrUtil;

public class CameraDetailActivity extends AppCompatActivity implements CameraDefines {

    TextView tvCameraName;
    TextView tvCameraId;
    TextView tvFwVersion;
    TextView tvTotal;
    TextView tvAvailable;

    Camera camera;
    /**
     * Chooses the dialog sequence in onFwUpdateClicked; it is set to true when the version string
     * has no underscore-separated build part.
     */
    boolean isOldFw = true; // fw build < 815
    /**
     * True while the camera is expected to drop offline during a firmware update, so the
     * disconnect dialog is not shown.
     */
    boolean ignoreCameraOffline = false;

    /**
     * File name put into the old-firmware dialog texts; it is reset and recomputed on every
     * updateInfo.
     */
    String fwUpdateName; //fw_name

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_camera_detail);

        // Taken once; the status callbacks refresh from this field rather than from the camera
        // they receive.
        camera = CameraSystem.getCamera();

        tvCameraName = (TextView) findViewById(R.id.tvCameraName);
        tvCameraId = (TextView) findViewById(R.id.tvCameraId);
        tvFwVersion = (TextView) findViewById(R.id.tvFwVersion);
        tvAvailable = (TextView) findViewById(R.id.tvAvailable);
        tvTotal = (TextView) findViewById(R.id.tvTotal);

        // The views are bound before the listener is registered, because detectCameraOnline calls
        // updateInfo, which writes to them.
        updateInfo();
        
        CameraSystem.registerListener(cameraStatusListener);
    }

    SimpleCameraStatusListener cameraStatusListener = new SimpleCameraStatusListener() {
        @Override
        public void detectCameraOnline(Camera camera) {
            // update all setup info
            updateInfo();
        }

        @Override
        public void detectCameraOffline(Camera camera) {
            if (ignoreCameraOffline) return;

            CommonUiUtil.showInfoDlg(CameraDetailActivity.this, R.string.cameraDisconnectedMsg, android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK closes this screen; Cancel leaves it open.
                    onBackClicked(null);
                }
            }, android.R.string.cancel, null);
        }
    };

    ProgressDialog waitingView;

    void updateInfo() {
        tvCameraName.setText(camera.getCameraName());
        tvCameraId.setText(camera.getID());
        tvFwVersion.setText(camera.getFwVersion());
        // Byte counts are divided by 1024^3 = 1073741824, so 32212254720 bytes shows as 30.0G.
        double gbUnit = 1024 * 1024 * 1024;
        double gbRemain = ((double)camera.getRemainSpace()) / gbUnit;
        double gbTotal = ((double)camera.getTotalSpace()) / gbUnit;
        tvAvailable.setText(String.format("%.1fG", gbRemain));
        tvTotal.setText(String.format("%.1fG", gbTotal));

        // check if new/old fw by fw_ver
        fwUpdateName = "OMIVR1.bin";
        // The build is the second underscore-separated piece. A_810 gives build 810: old firmware
        // (below 815) that keeps OMIVR1.bin. A_790 also switches the file to FW96660A.bin, and
        // A_820 selects the new flow. A build that will not parse counts as 0. An invalid version
        // leaves isOldFw at its previous value.
        if (StrUtil.isValid(camera.getFwVersion())) {
            String[] gotArr = camera.getFwVersion().split("_");
            if (gotArr.length >= 2) {
                String svrBuild = gotArr[1];
                int build;
                try {
                    build = Integer.parseInt(svrBuild);
                } catch (Exception e) {
                    build = 0;
                }

                if (build < 815) {
                    isOldFw = true;
                } else {
                    isOldFw = false;
                }

                if (build < 802) {
                    fwUpdateName = "FW96660A.bin";
                }
            } else {
                isOldFw = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops camera callbacks from touching this finished activity's views.
        CameraSystem.unregisterListener(this.cameraStatusListener);
        super.onDestroy();
    }

    /**
     * Formats only after the user confirms. The waiting view stays up until the camera reports
     * done, and then storage is read again with the same GB conversion as updateInfo, whatever the
     * result code.
     */
    public void onSdFormatClicked(View view) {
        CommonUiUtil.showInfoDlg(CameraDetailActivity.this, R.string.promptSDFormat, android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                waitingView = CommonUiUtil.showWaitingView(CameraDetailActivity.this);
                camera.formatSd(new CameraGeneraOnDone() {
                    @Override
                    public void onDone(int resultCode) {
                        waitingView.dismiss();
                        double gbUnit = 1024 * 1024 * 1024;
                        double gbRemain = ((double)camera.getRemainSpace()) / gbUnit;
                        double gbTotal = ((double)camera.getTotalSpace()) / gbUnit;
                        tvAvailable.setText(String.format("%.1fG", gbRemain));
                        tvTotal.setText(String.format("%.1fG", gbTotal));
                    }
                });
            }
        }, android.R.string.cancel, null);
    }

    /**
     * Resets only after the user confirms; the waiting view is dismissed when the camera reports
     * done, whatever the result code.
     */
    public void onFactoryDefaultClicked(View view) {
        CommonUiUtil.showInfoDlg(CameraDetailActivity.this, R.string.toFactoryDefault, android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                waitingView = CommonUiUtil.showWaitingView(CameraDetailActivity.this);
                camera.toFactoryDefault(new CameraGeneraOnDone() {
                    @Override
                    public void onDone(int resultCode) {
                        waitingView.dismiss();
                    }
                });
            }
        }, android.R.string.cancel, null);
    }

    /**
     * Relies on isOldFw from the most recent updateInfo.
     */
    public void onFwUpdateClicked(View view) {
        if (isOldFw)
            showOldFwUpdateProcess();
        else
            showNewFwUpdateProcess();
    }

    /**
     * First step of the old flow. Links found by Linkify become clickable only because the message
     * TextView gets LinkMovementMethod after show(), when that view exists.
     */
    void showOldFwUpdateProcess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        SpannableString str = new SpannableString(getString(R.string.fwUpdateOldDlg1Msg, fwUpdateName));
        Linkify.addLinks(str, Linkify.ALL);
        builder.setMessage(str);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showOldFwUpdateMsg2();
            }
        });

        AlertDialog dialog = builder.show();
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    void showOldFwUpdateMsg2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The string takes the firmware file name in two places.
        builder.setMessage(getString(R.string.fwUpdateOldDlg2Msg, fwUpdateName, fwUpdateName));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showOldFwUpdateMsg3();
            }
        });

        AlertDialog dialog = builder.show();
    }

    void showOldFwUpdateMsg3() {
        // Keeps the screen on for the rest of the update; showFwUpdateFinishDialog clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FwUpdateCountdownDialog countdownDialog = new FwUpdateCountdownDialog();
        countdownDialog.setMessage(getString(R.string.fwUpdateOldDlg3Msg));
        countdownDialog.show(getFragmentManager(), "FwUpdateCountdownDialog");
        // Once the update starts, the camera going offline is expected, so the disconnect prompt
        // is suppressed.
        countdownDialog.onStartUpdateHanlder = new GeneralOnDone() {
            @Override
            public void onDone(Object sender, int resultCode, Object data) {
                ignoreCameraOffline = true;
            }
        };
        // Next leads to the finish dialog.
        countdownDialog.onNextHanlder = new GeneralOnDone() {
            @Override
            public void onDone(Object sender, int resultCode, Object data) {
                showFwUpdateFinishDialog();
            }
        };
    }

    /**
     * Same pattern as the old flow, but with one intro dialog before the countdown and no file
     * name in the texts.
     */
    void showNewFwUpdateProcess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        SpannableString str = new SpannableString(getString(R.string.fwUpdateNewDlg1Msg));
        Linkify.addLinks(str, Linkify.ALL);

        builder.setMessage(str);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showNewFwUpdateMsg2();
            }
        });

        AlertDialog dialog = builder.show();
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    void showNewFwUpdateMsg2() {

        // Kept on until showFwUpdateFinishDialog clears it, as in the old flow.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FwUpdateCountdownDialog countdownDialog = new FwUpdateCountdownDialog();
        countdownDialog.setMessage(getString(R.string.fwUpdateNewDlg2Msg));
        countdownDialog.show(getFragmentManager(), "FwUpdateCountdownDialog");
        countdownDialog.onStartUpdateHanlder = new GeneralOnDone() {
            @Override
            public void onDone(Object sender, int resultCode, Object data) {
                ignoreCameraOffline = true;
            }
        };
        countdownDialog.onNextHanlder = new GeneralOnDone() {
            @Override
            public void onDone(Object sender, int resultCode, Object data) {
                showFwUpdateFinishDialog();
            }
        };
    }

    /**
     * Stops keeping the screen on. Disconnect prompts come back only when OK is pressed.
     */
    void showFwUpdateFinishDialog() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        SpannableString str = new SpannableString(getString(R.string.fwUpdateFinishDlgMsg));
        Linkify.addLinks(str, Linkify.ALL);

        builder.setMessage(str);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ignoreCameraOffline = false;
            }
        });

        AlertDialog dialog = builder.show();
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Also called with a null view from the disconnect dialog.
     */
    public void onBackClicked(View view) {
        finish();
    }

}
