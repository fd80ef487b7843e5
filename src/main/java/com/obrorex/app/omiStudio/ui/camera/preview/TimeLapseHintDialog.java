/*
 * Builds the hint as an AlertDialog around an inflated layout and wires its two buttons to click
 * listeners held in fields. The caller sets a TimeLapseHintListener before showing the fragment;
 * only the start button reaches it.
 */
package com.obrorex.app.omiStudio.ui.camera.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.obrorex.app.omiStudio.R;

/**
 * Hint shown before a timelapse starts. Start closes the dialog and tells the listener; cancel only
 * closes it.
 */
public class TimeLapseHintDialog extends DialogFragment {
    Activity activity;
    TimeLapseHintListener listener;

    /**
     * Without a listener the start button only dismisses the dialog.
     */
    public void setListener(TimeLapseHintListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.dialog_time_lapse_hint, null);
        builder.setView(rootView);

        Button btnStart = (Button) rootView.findViewById(R.id.btnStart);
        Button btnCancel = (Button) rootView.findViewById(R.id.btnCancel);

        btnStart.setOnClickListener(onStartClicked);
        btnCancel.setOnClickListener(onCancelClicked);

        AlertDialog dialog = builder.create();
        // Touches outside no longer close the dialog; the back key is not blocked here and closes
        // it without telling the listener.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    View.OnClickListener onStartClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog is dismissed before the listener runs, so the listener sees it already
            // closing.
            dismiss();
            if (listener != null)
                listener.startTimelapseClicked();
        }
    };

    View.OnClickListener onCancelClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    public interface TimeLapseHintListener {
        void startTimelapseClicked();
    }
}
