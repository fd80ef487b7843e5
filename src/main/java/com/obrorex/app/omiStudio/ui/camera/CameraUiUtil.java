/*
 * Shows a camera's battery state on two views, an icon and a percentage label, using the black or
 * white icon set the caller picks. An offline camera hides both views. A charging camera shows
 * only the charging icon. Each battery level shows a matching icon and a fixed percentage text.
 */
package com.obrorex.app.omiStudio.ui.camera;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;

public class CameraUiUtil {

    /**
     * BLACK uses the battery_black drawables; any other value, including null, falls through to
     * the battery_white ones.
     */
    public static enum BATTERY_STYLE {
        WHITE,
        BLACK
    }

    public static void updateBatteryUi(Camera camera, ImageView ivBattery, TextView tvBatteryValue, BATTERY_STYLE style) {
        // INVISIBLE rather than GONE keeps the views' layout space while the camera is offline.
        if (!camera.isOnline()) {
            ivBattery.setVisibility(View.INVISIBLE);
            tvBatteryValue.setVisibility(View.INVISIBLE);
            return;
        }
        CameraDefines.ST_CAMERA_BATTERY battery = camera.getBatteryStatus();
        // While charging, only the charging icon is shown and the label is hidden; the early
        // return skips the level mapping below.
        if (battery == CameraDefines.ST_CAMERA_BATTERY.ST_CAMERA_BATTERY_CHARGE) {
            if (style == BATTERY_STYLE.BLACK) {
                ivBattery.setImageResource(R.drawable.battery_black_charging);
            } else {
                ivBattery.setImageResource(R.drawable.battery_white_charging);
            }
            ivBattery.setVisibility(View.VISIBLE);
            tvBatteryValue.setVisibility(View.INVISIBLE);
            return;
        }

        // Each branch maps one status to a fixed icon and label; for example LOW with style WHITE
        // gives battery_white_30 and the text 30%.
        int iconId = 0;
        String text = "";
        if (battery == CameraDefines.ST_CAMERA_BATTERY.ST_CAMERA_BATTERY_FULL) {
            iconId = style == BATTERY_STYLE.BLACK ? R.drawable.battery_black_100 : R.drawable.battery_white_100;
            text = "100%";
        } else if (battery == CameraDefines.ST_CAMERA_BATTERY.ST_CAMERA_BATTERY_MED) {
            iconId = style == BATTERY_STYLE.BLACK ? R.drawable.battery_black_60 : R.drawable.battery_white_60;
            text = "50%";
        } else if (battery == CameraDefines.ST_CAMERA_BATTERY.ST_CAMERA_BATTERY_LOW) {
            iconId = style == BATTERY_STYLE.BLACK ? R.drawable.battery_black_30 : R.drawable.battery_white_30;
            text = "30%";
        } else if (battery == CameraDefines.ST_CAMERA_BATTERY.ST_CAMERA_BATTERY_EMPTY) {
            iconId = style == BATTERY_STYLE.BLACK ? R.drawable.battery_black_10 : R.drawable.battery_white_10;
            text = "10%";
        } else if (battery == CameraDefines.ST_CAMERA_BATTERY.ST_CAMERA_BATTERY_EXUAHSTED) {
            iconId = style == BATTERY_STYLE.BLACK ? R.drawable.battery_black_0 : R.drawable.battery_white_0;
            text = "3%";
        }

        ivBattery.setImageResource(iconId);
        tvBatteryValue.setText(text);
        ivBattery.setVisibility(View.VISIBLE);
        tvBatteryValue.setVisibility(View.VISIBLE);
    }
}
