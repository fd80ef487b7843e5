/*
 * Checks the camera before opening the media screen. The camera must be online with its SD card
 * reporting OK, a status refresh must succeed, and the camera must not be recording. Only then
 * does it enter playback mode and start MMainActivity. The refresh and the playback switch run one
 * after the other in nested callbacks, and each shows a waiting dialog that is dismissed before
 * its result is read. Each failure shows feedback and reports its own negative code through
 * onDone, and success reports 0.
 */
package com.obrorex.app.omiStudio.ui.moment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.util.GeneralOnDone;

import org.json.JSONObject;

public class MomentManager implements CameraDefines {
    // 顯示瞬間
    public static void show(Activity rootActivity, int requestCode, GeneralOnDone onDone) {
        if (rootActivity == null) {
            if (onDone != null)
                onDone.onDone(null, -1, null);
            return;
        }

        Camera camera = CameraSystem.getCamera();

        if (!camera.isOnline()) {
            // An offline camera sends the user to the system Wi-Fi settings instead of showing a
            // message.
            CommonUiUtil.gotoSystemWifiSetting(rootActivity);
            if (onDone != null)
                onDone.onDone(null, -2, null);
            return;
        }
        if (camera.getSdStatus() != CameraDefines.SD_CARD_STATUS.ST_SD_OK) {
            // SD error and SD removed each get their own message and analytics event before the
            // alert and the -3 result.
            int errorCode = 0;
            if (camera.getSdStatus() == CameraDefines.SD_CARD_STATUS.ST_SD_ERROR) {
                errorCode = R.string.sdCardError;
                try {
                    AppSystem.getMixpanel().track("Enter moment error", new JSONObject().put("Error", "sdCardError"));
                }catch(Exception e) {}
            }
            else if (camera.getSdStatus() == CameraDefines.SD_CARD_STATUS.ST_SD_REMOVED) {
                errorCode = R.string.sdCardNotDetect;
                try {
                    AppSystem.getMixpanel().track("Enter moment error", new JSONObject().put("Error", "sdCardNotDetect"));
                }catch(Exception e) {}
            }
            CommonUiUtil.showAlertDlg(rootActivity, errorCode);
            if (onDone != null)
                onDone.onDone(null, -3, null);
            return;
        }

        final ProgressDialog waitingDlg = CommonUiUtil.showWaitingView(rootActivity);
        // Status is refreshed first so the recording check below reads current values.
        camera.updateAllCameraStatus(new CameraGeneraOnDone() {
            @Override
            public void onDone(int result) {
                waitingDlg.dismiss();

                if (result < 0) {
                    // 更新狀態失敗
                    CommonUiUtil.showAlertDlg(rootActivity, R.string.cameraCmdFailed);
                    if (onDone != null)
                        onDone.onDone(null, -4, null);
                    return;
                }

                if (camera.getCameraStatus() == CameraDefines.ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING) {
                    CommonUiUtil.showAlertDlg(rootActivity, R.string.stopRecordingToContinue);
                    if (onDone != null)
                        onDone.onDone(null, -5, null);
                    return;
                }

                final ProgressDialog dialog = CommonUiUtil.showWaitingView(rootActivity);
                // This entry into playback mode is undone by MMainActivity.releaseResources when
                // that screen closes.
                camera.enterPlaybackMode(new CameraGeneraOnDone() {
                    @Override
                    public void onDone(int result) {
                        dialog.dismiss();

                        if (result < 0) {
                            CommonUiUtil.showAlertDlg(rootActivity, R.string.cameraCmdFailed);
                            if (onDone != null)
                                onDone.onDone(null, -6, null);
                            return;
                        }

                        Intent intent = new Intent();
                        intent.setClass(rootActivity, MMainActivity.class);
                        if (requestCode >= 0)
                            rootActivity.startActivityForResult(intent, requestCode);
                        else
                            rootActivity.startActivity(intent);

                        if (onDone != null)
                            onDone.onDone(null, 0, null);
                    }
                });
            }
        });
    }
}
