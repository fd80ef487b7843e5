/*
 * Shows a splash screen that makes sure storage read and write permissions are held, waits
 * briefly, tries to resume instant sharing, and then opens the main screen. When permission is
 * missing, onCreate only sends the request, and onRequestPermissionsResult either starts the
 * sequence through init or closes the activity. init waits 1.5 seconds on a worker thread and then
 * calls checkState on the UI thread. checkState moves curState forward through the enum's steps.
 * If instant sharing takes over, the sequence pauses until onActivityResult receives
 * REQ_RESUME_INSTANT_SHARING and calls checkState again.
 */
package com.obrorex.app.omiStudio.ui.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.instantSharing.InstantSharingManager;
import com.obrorex.log.LogSystem;

public class StartActivity extends AppCompatActivity {

    private static final String TAG = "StartActivity";
    /**
     * Request code handed to the instant sharing resume; onActivityResult matches on it to pick
     * the start-up sequence back up.
     */
    private static final int REQ_RESUME_INSTANT_SHARING = 600;

    /**
     * Steps of the start-up sequence; checkState and onActivityResult only ever move it forward,
     * from NONE to SHOW_MAIN_ACTIVITY.
     */
    enum START_ACTIVITY_STATE {
        NONE,
        STATE_RESUME_INSTAL_SHARE,
        SHOW_MAIN_ACTIVITY
    };

    START_ACTIVITY_STATE curState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // When this returns false the permission request is already out, so init is left to
        // onRequestPermissionsResult.
        if(isStoragePermissionGranted()) {
            init();
        }
    }

    protected void init() {
        // State迴圈
        curState = START_ACTIVITY_STATE.NONE;
        // The delay runs off the UI thread so the splash layout stays responsive; an interrupt
        // only logs the trace and moves on early.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // checkState starts activities and creates a Handler, so it is posted back to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkState();
                    }
                });
            }
        }).start();
    }


    @Override
    protected void onResume() {
        super.onResume();

        LogSystem.flush();
    }

    /**
     * The three ifs are tested in order and each can change curState for the next, so a single
     * call can go from NONE straight to launching the main screen when resume returns false.
     */
    public void checkState() {
        if(curState == START_ACTIVITY_STATE.NONE)
        {
            curState = START_ACTIVITY_STATE.STATE_RESUME_INSTAL_SHARE;
        }

        // 繼續前鏡
        if(curState == START_ACTIVITY_STATE.STATE_RESUME_INSTAL_SHARE)
        {
            // A true result leaves curState on the resume step, and nothing more happens until
            // onActivityResult gets REQ_RESUME_INSTANT_SHARING.
            if(!InstantSharingManager.getManager().resume(this, REQ_RESUME_INSTANT_SHARING)) {
                curState = START_ACTIVITY_STATE.SHOW_MAIN_ACTIVITY;
            }
        }

        // 進入主程式
        if(curState == START_ACTIVITY_STATE.SHOW_MAIN_ACTIVITY)
        {
            // The main screen is opened 300 ms after the state is reached; the Handler is bound to
            // the UI thread's looper.
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClass(StartActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                    },
                    300);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code for this request moves on to the main screen; other request codes are
        // ignored here.
        if(requestCode == REQ_RESUME_INSTANT_SHARING) {
            curState = START_ACTIVITY_STATE.SHOW_MAIN_ACTIVITY;
            checkState();
        }
    }

    /**
     * Returns true when both permissions are held or the SDK is below 23. Otherwise it asks for
     * only the missing ones under request code 1 and returns false. For example, with read held
     * and write missing, only WRITE_EXTERNAL_STORAGE is requested.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            boolean isRead = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED;
            boolean isWrite = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED;

            if ((isRead && isWrite)){
                LogSystem.d(TAG, "SDK_INT >= 23, Permission is Granted");
                return true;
            } else {
                LogSystem.d(TAG, "SDK_INT >= 23, Permission is not Granted");
                if (isRead && !isWrite) {
                    LogSystem.d(TAG, "request WRITE_EXTERNAL_STORAGE");
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else if (!isRead && isWrite) {
                    LogSystem.d(TAG, "request READ_EXTERNAL_STORAGE");
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                } else {
                    LogSystem.d(TAG, "request READ and WRITE_EXTERNAL_STORAGE");
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result decides the outcome, so when read and write were requested
        // together, the first entry alone chooses between init and finish.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // an interrupted request delivers empty arrays and counts as denied
        if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            LogSystem.d(TAG, "onRequestPermissionsResult Permission: " + permissions[0] + " was " + grantResults[0]);
            // 初始化
            init();

        }else{
            LogSystem.e(TAG, "onRequestPermissionsResult failed, finish app");
            finish();
        }
    }
}
