/*
 * Hint dialog fragment built the same way as the camera hint, but from dialog_connect_wifi_hint.
 * onCreateDialog inflates that layout into an AlertDialog and hooks its Start and Cancel buttons
 * to the listener fields, which already exist from construction. Start sends the user to the
 * system Wi-Fi settings screen, and Cancel only closes the dialog.
 */
package com.obrorex.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.obrorex.app.omiStudio.R;

public class ConnectWifiHintDialog extends DialogFragment {
    Activity activity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cached for onStartClicked, which needs an activity to start the settings screen.
        activity = getActivity();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.dialog_connect_wifi_hint, null);
        builder.setView(rootView);

        Button btnStart = (Button) rootView.findViewById(R.id.btnStart);
        Button btnCancel = (Button) rootView.findViewById(R.id.btnCancel);

        btnStart.setOnClickListener(onStartClicked);
        btnCancel.setOnClickListener(onCancelClicked);

        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    View.OnClickListener onStartClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The settings screen is started first, and the hint is then dismissed so it is gone
            // behind that screen.
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            dismiss();
        }
    };

    View.OnClickListener onCancelClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };
}
