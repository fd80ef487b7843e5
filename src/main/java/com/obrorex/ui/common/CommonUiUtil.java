/*
 * Static helpers for the app's common dialogs and for screen measurement. The two Wi-Fi methods do
 * not open settings themselves: each shows a hint DialogFragment through the activity's fragment
 * manager, and the settings screen opens only if the user presses that dialog's Start button.
 * Every alert and info variant funnels into showDlg. The variants differ only in the icon and the
 * buttons they pass, and -1 means no button.
 */
package com.obrorex.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.obrorex.app.omiStudio.R;

public class CommonUiUtil {
    /**
     * Returns the display height minus the status bar height, which is looked up by name in the
     * system resources. If that lookup returns 0, the full display height is returned. For
     * example, a 1920-pixel display with a 72-pixel status bar gives 1848.
     */
    public static int getClientHeight() {
        int result = 0;
        final int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Resources.getSystem().getDimensionPixelSize(resourceId);
        }

        return Resources.getSystem().getDisplayMetrics().heightPixels - result;
    }

    public static void gotoSystemWifiSetting(Activity activity) {
        ConnectCameraHintDialog dlg = new ConnectCameraHintDialog();
        dlg.show(activity.getFragmentManager(), "ConnectCameraHintDialog");
    }

    public static void gotoSystemWifiSetting2(Activity activity) {
        ConnectWifiHintDialog dlg = new ConnectWifiHintDialog();
        dlg.show(activity.getFragmentManager(), "ConnectWifiHintDialog");
    }

    // === waiting view ===
    public static ProgressDialog showWaitingView(Context context) {
        // The dialog is indeterminate and not cancelable, so the caller must dismiss the returned
        // dialog. The transparent window background lets progress_layout replace the default
        // progress box.
        ProgressDialog dialog = ProgressDialog.show(context, null, null, true, false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.progress_layout);

        return dialog;
    }

    // === alert box ===

    public static void showAlertDlg(Context context, int msgID) {
        // The negative ID of -1 means only an OK button is shown, and it has no action beyond
        // closing the dialog.
        showAlertDlg(context, msgID, android.R.string.ok, null, -1, null);
    }

    public static void showAlertDlg(Context context, int msgID, int positiveButtonID, DialogInterface.OnClickListener positiveAction) {
        showDlg(context, msgID, android.R.drawable.ic_dialog_alert, positiveButtonID, positiveAction, -1, null);
    }

    public static void showAlertDlg(Context context, int msgID, int positiveButtonID, DialogInterface.OnClickListener positiveAction, int negativeButtonID, DialogInterface.OnClickListener negativeAction) {
        showDlg(context, msgID, android.R.drawable.ic_dialog_alert, positiveButtonID, positiveAction, negativeButtonID, negativeAction);
    }

    // === information box ===

    public static void showInfoDlg(Context context, int msgID) {
        showDlg(context, msgID, android.R.drawable.ic_dialog_info, android.R.string.ok, null, -1, null);
    }

    public static void showInfoDlg(Context context, int msgID, int positiveButtonID, DialogInterface.OnClickListener positiveAction) {
        showDlg(context, msgID, android.R.drawable.ic_dialog_info, positiveButtonID, positiveAction, -1, null);
    }

    public static void showInfoDlg(Context context, int msgID, int positiveButtonID, DialogInterface.OnClickListener positiveAction, int negativeButtonID, DialogInterface.OnClickListener negativeAction) {
        showDlg(context, msgID, android.R.drawable.ic_dialog_info, positiveButtonID, positiveAction, negativeButtonID, negativeAction);
    }

    // === common dialog box ===

    static void showDlg(Context context, int msgID, int icon, int positiveButtonID, DialogInterface.OnClickListener positiveAction, int negativeButtonID, DialogInterface.OnClickListener negativeAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(msgID);
        builder.setIcon(icon);
        // The back key and outside touches do not close the dialog, so it closes through its
        // buttons.
        builder.setCancelable(false);

        // Any negative ID, such as the -1 passed by the overloads, leaves that button out.
        if (positiveButtonID >= 0)
            builder.setPositiveButton(positiveButtonID, positiveAction);
        if (negativeButtonID >= 0)
            builder.setNegativeButton(negativeButtonID, negativeAction);

        builder.show();
    }
}
