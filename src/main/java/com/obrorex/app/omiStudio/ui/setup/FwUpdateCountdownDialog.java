/*
 * Shows a non-cancelable dialog that asks to start a camera firmware update, then runs a 90-second
 * countdown before the caller may move on. Pressing OK in the START_FW_UPDATE state sends the
 * start command to the shared camera. On success, the state moves to COUNTING, both buttons are
 * disabled, and a main-thread handler counts the OK label down once per second. When the count
 * reaches zero, the state becomes COUNTDOWN_FINISH, and OK (now relabelled) dismisses the dialog
 * and fires the next handler once. setMessage may be called before or after the views exist.
 */
package com.obrorex.app.omiStudio.ui.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.util.GeneralOnDone;

public class FwUpdateCountdownDialog extends DialogFragment {

    Context context;
    ProgressDialog waitingView;
    Button btnOk, btnCancel;
    TextView tvMsg ;
    /**
     * Optional callbacks, each called with null, 0, null. The first runs once the camera accepts
     * the start command. The second runs when OK is pressed after the countdown.
     */
    GeneralOnDone  onStartUpdateHanlder, onNextHanlder;
    String message;
    /**
     * Seconds left in the countdown. It is set to 90 when the update starts and lowered by one on
     * each tick.
     */
    int countdownVal;

    Camera camera;
    /**
     * Decides what OK does: start the update, nothing while counting (the button is disabled), or
     * close the dialog and continue.
     */
    enum COUNTDOWN_STATE {
        START_FW_UPDATE,
        COUNTING,
        COUNTDOWN_FINISH;
    }

    COUNTDOWN_STATE countdownState;
    Handler handler;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        context = getActivity();

        // Together with setCanceledOnTouchOutside below, this stops the back key and outside taps
        // from closing the dialog, so only the buttons end it.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_fw_update_countdown,null);
        builder.setView(v);

        camera = CameraSystem.getCamera();
        countdownState = COUNTDOWN_STATE.START_FW_UPDATE;
        // Ticks are posted on the main looper so they can update the button views directly.
        handler = new Handler(Looper.getMainLooper());



        tvMsg = (TextView) v.findViewById(R.id.tvMsg);
        btnOk = (Button) v.findViewById(R.id.btnOk);
        btnCancel = (Button) v.findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(onOkClicked);
        btnCancel.setOnClickListener(onCancelClicked);



        AlertDialog  dialog  = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        


        // Applies a message that setMessage stored before the views were inflated.
        tvMsg.setText(message);
        return dialog;
    }

    View.OnClickListener onOkClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doFwUpdateProcess();
        }
    };

    View.OnClickListener onCancelClicked  =new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            FwUpdateCountdownDialog.this.dismiss();
        }
    };


    void setMessage(String msg) {
        message = msg;
        // Before onCreateDialog runs, tvMsg is null, so the text is only stored and is applied
        // when the dialog is built.
        if (tvMsg != null) {
            tvMsg.setText(message);
        }

    }

    void doFwUpdateProcess() {
        if (countdownState == COUNTDOWN_STATE.START_FW_UPDATE) {
            waitingView = CommonUiUtil.showWaitingView(context);

            camera.startFwUpdate(new CameraDefines.CameraGeneraOnDone() {
                @Override
                public void onDone(int resultCode) {
                    waitingView.dismiss();
                    waitingView = null;
                    // On a negative result, the state stays START_FW_UPDATE and OK stays enabled,
                    // so pressing OK again resends the start command.
                    if (resultCode < 0) {
                        CommonUiUtil.showAlertDlg(context, R.string.cameraCmdFailed);
                        return;
                    }

                    if (onStartUpdateHanlder != null) {
                        onStartUpdateHanlder.onDone(null, 0, null);
                    }

                    countdownState = COUNTDOWN_STATE.COUNTING;
                    btnOk.setEnabled(false);
                    btnCancel.setEnabled(false);
                    countdownVal = 90;
                    btnOk.setText(String.valueOf(countdownVal));
                    startCounting();
                }
            });

        } else if (countdownState == COUNTDOWN_STATE.COUNTDOWN_FINISH) {
            dismiss();
            if (onNextHanlder != null) {
                onNextHanlder.onDone(null, 0, null);
                // Cleared after use so the next-step callback runs at most once.
                onNextHanlder = null;
            }
        }
    }

    /**
     * Schedules one tick one second ahead, and each tick reschedules itself while time remains.
     * For example, starting from 90, the label shows 89, 88 and so on down to 1, and the tick that
     * reaches 0 ends the countdown about 90 seconds after the start.
     */
    void startCounting() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                countdownVal--;
                if (countdownVal > 0) {
                    btnOk.setText(String.valueOf(countdownVal));
                    startCounting();
                    return;
                } else {
                    countdownState = COUNTDOWN_STATE.COUNTDOWN_FINISH;
                    btnOk.setEnabled(true);
                    btnOk.setText(R.string.next);
                }
            }
        }, 1000l);
    }

}
