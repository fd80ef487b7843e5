package com.obrorex.app.omiStudio.ui.camera.preview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.ui.common.CommonUiUtil;

/**
 * Checks the camera before opening the live preview: offline sends the user to the Wi-Fi hint, a
 * bad SD card shows an alert. A running recording is no obstacle: the preview is where it stops.
 */
public class CameraPreviewManager implements CameraDefines {

    public static void showPreview(final Activity rootActivity) {
        final Camera camera = CameraSystem.getCamera();

        if (!camera.isOnline()) {
            CommonUiUtil.gotoSystemWifiSetting(rootActivity);
            return;
        }

        if (camera.getSdStatus() != SD_CARD_STATUS.ST_SD_OK) {
            int strId = 0;
            if (camera.getSdStatus() == SD_CARD_STATUS.ST_SD_ERROR) {
                strId = R.string.sdCardError;
            } else if (camera.getSdStatus() == SD_CARD_STATUS.ST_SD_REMOVED) {
                strId = R.string.sdCardNotDetect;
            }
            CommonUiUtil.showAlertDlg(rootActivity, strId);
            return;
        }

        // The status is refreshed first so the preview opens on the current camera state.
        final ProgressDialog waitingDlg = CommonUiUtil.showWaitingView(rootActivity);
        camera.updateAllCameraStatus(new CameraGeneraOnDone() {
            @Override
            public void onDone(int result) {
                waitingDlg.dismiss();
                if (result < 0) {
                    CommonUiUtil.showAlertDlg(rootActivity, R.string.cameraCmdFailed);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(rootActivity, CameraPreviewActivity.class);
                    rootActivity.startActivity(intent);
                }
            }
        });
    }
}
