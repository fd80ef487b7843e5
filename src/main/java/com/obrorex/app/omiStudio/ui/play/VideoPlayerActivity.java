/*
 * Plays one local 360-degree video full screen, drawing frames on a GL surface view while a player
 * object reports playback time back to a seek bar and time labels. The static setFilePath must run
 * before the activity starts, because onCreate builds the player item from the static path and
 * reads the index, count and VR flag stored there. There are two modes: a normal 360 view with top
 * and bottom bars and a minimap redrawn from angle callbacks, and a VR view whose previous, play
 * and next icons follow the view angle and respond to taps while the cursor is over them. Sharing
 * first runs an internet check and then opens the share screen. releaseResource runs once, from
 * back or destroy, and tears down the player, the renderer listeners and the keep-screen-on flag.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.common.InternetAccessHelper;
import com.obrorex.app.omiStudio.ui.util.GL360LargeRender;
import com.obrorex.app.omiStudio.ui.util.GL360LargeSurfaceView;
import com.obrorex.app.omiStudio.ui.util.GL360Render;
import com.obrorex.player.AVPlayerObject;
import com.obrorex.player.LargeVideoPlayerItem;
import com.obrorex.player.SimpleAVPlayerListener;
import com.obrorex.ui.common.CustomImageButton;

import java.io.File;

public class VideoPlayerActivity extends AppCompatActivity implements GL360LargeSurfaceView.GL360LargeSurfaceViewListener, GL360LargeRender.GL360LargeRenderListener, InternetAccessHelper.IAHelperListener {
    private static String TAG = "VideoPlayerActivity";
    Context mContext;
    GL360LargeRender gl360LargeRender = null;
    GL360LargeSurfaceView gl360LargeSurfaceView = null;
    GL360Render.GL360ColorSpace gl360ColorSpace;

    AVPlayerObject mPlayerObject;
    LargeVideoPlayerItem mPlayerItem;


    RelativeLayout loadingView;
    RelativeLayout topLayout;
    RelativeLayout bottomLayout;
    CursorView cursorViewLeft;
    CursorView cursorViewRight;

    CustomImageButton btnPlay, btnPause;
    CustomImageButton btnGyroOn, btnGyroOff;
    CustomImageButton btnVR;
    CustomImageButton btnBack;
    CustomImageButton btnShare;
    CustomImageButton btn360;
    CustomImageButton btn3602;
    CustomImageButton btnDown360;
    TextView tvCurrentTime, tvTotalTime;
    SeekBar seekBar;
    ImageView ivRotateAngle;
    RelativeLayout vrBorderMask;
    RelativeLayout vrControlLayout;
    View vrCenterLineLeft;
    ImageView ivVRPrevLeft;
    ImageView ivVRPlayLeft;
    ImageView ivVRPauseLeft;
    ImageView ivVRNextLeft;
    View vrCenterLineRight;
    ImageView ivVRPrevRight;
    ImageView ivVRPlayRight;
    ImageView ivVRPauseRight;
    ImageView ivVRNextRight;


    boolean isPlaying = false;
    /**
     * Set by the first releaseResource call so that the later call from onDestroy, after back has
     * already released, does nothing.
     */
    boolean isReleaseCalled = false;
    boolean isVRWorking = false;
    boolean isGyroWorking = false;
    /**
     * These three cursor flags are recomputed on every VR angle change and read by
     * onScreenSingleTap to decide which VR control a tap activates.
     */
    boolean isCursorInVRPlay = false;
    boolean isCursorInVRPrev = false;
    boolean isCursorInVRNext = false;
    /**
     * Reference angle for the VR control row. A value of 0 means unset, so the next angle reported
     * becomes the new reference.
     */
    float degreeOfVRControl = 0;
    /**
     * Records which of the two 360 buttons was last shown, so that showing the VR controls again
     * restores the same button state.
     */
    boolean isBtn360Down = false;

    Bitmap originalAngleImage;
    Bitmap scaledAngleImage;
    /**
     * Size and offset in pixels of the radar icon inside the 44dp minimap. onOvertureChanged
     * rewrites these values, and VR mode also uses iconX as the gap between control icons.
     */
    int iconW;
    int iconH;
    int iconX;
    int iconY;

    /**
     * These statics carry the launch arguments from setFilePath into onCreate, because they are
     * not passed through the Intent.
     */
    static String filePath;
    static int fileIndex, totalFilesCount;
    static boolean isActiveFromVR;
    static PlayListViewActivity parentActivity;

    // InternetAccessHelper

    InternetAccessHelper iaHelper;
    /**
     * When true at creation, a share is started automatically one second after setup. It is
     * cleared right away so that it fires only once.
     */
    static boolean isActiveFromOriginalShare = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title must be removed before setContentView, because Android rejects
        // requestWindowFeature after content has been set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);
        mContext = this;

        loadingView = (RelativeLayout) this.findViewById(R.id.loadingView);
        cursorViewLeft = (CursorView) this.findViewById(R.id.cursorLeft);
        cursorViewRight = (CursorView) this.findViewById(R.id.cursorRight);
        vrBorderMask = (RelativeLayout) this.findViewById(R.id.vrBorderMask);
        topLayout = (RelativeLayout) this.findViewById(R.id.topLayout);
        bottomLayout = (RelativeLayout) this.findViewById(R.id.bottomLayout);
        vrControlLayout = (RelativeLayout) this.findViewById(R.id.vrControlLayout);
        vrCenterLineLeft = (View) this.findViewById(R.id.vrCenterLineLeft);
        ivVRPrevLeft = (ImageView) this.findViewById(R.id.ivVRPreviousLeft);
        ivVRPlayLeft = (ImageView) this.findViewById(R.id.ivVRPlayLeft);
        ivVRPauseLeft = (ImageView) this.findViewById(R.id.ivVRPauseLeft);
        ivVRNextLeft = (ImageView) this.findViewById(R.id.ivVRNextLeft);
        vrCenterLineRight = (View) this.findViewById(R.id.vrCenterLineRight);
        ivVRPrevRight  = (ImageView) this.findViewById(R.id.ivVRPreviousRight);
        ivVRPlayRight  = (ImageView) this.findViewById(R.id.ivVRPlayRight);
        ivVRPauseRight  = (ImageView) this.findViewById(R.id.ivVRPauseRight);
        ivVRNextRight  = (ImageView) this.findViewById(R.id.ivVRNextRight);

        btnPlay = (CustomImageButton) this.findViewById(R.id.btnPlay);
        btnPause = (CustomImageButton) this.findViewById(R.id.btnPause);
        tvCurrentTime = (TextView) this.findViewById(R.id.tvCurrentTime);
        tvTotalTime = (TextView) this.findViewById(R.id.tvTotalTime);
        seekBar = (SeekBar) this.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Seeking happens only when the drag ends, so the player gets one seek per gesture
            // instead of one per progress step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // The bar counts milliseconds, so progress 12345 seeks to 12.345 seconds.
                double targetTime = (double) progress / 1000;
                mPlayerObject.seek(targetTime);
            }
        });
        ivRotateAngle = (ImageView) this.findViewById(R.id.ivRotateAngle);
        ivRotateAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gl360LargeRender.resetAngle();
            }
        });

        gl360LargeSurfaceView = (GL360LargeSurfaceView) this.findViewById(R.id.gl360LargeSurfaceView);
        gl360ColorSpace = GL360Render.GL360ColorSpace.GL360_YUV420;
        // The renderer is built with isGyroWorking, which is still false here, so the gyro starts
        // off until the user or VR mode turns it on.
        gl360LargeRender = new GL360LargeRender(this, gl360LargeSurfaceView, isGyroWorking);
        gl360LargeRender.registerListener(this);
        // GLSurfaceView needs the client version to be set before setRenderer. Rendering is on
        // demand, so a frame is drawn only when a redraw is requested.
        gl360LargeSurfaceView.setEGLContextClientVersion(2);
        gl360LargeSurfaceView.setRenderer(gl360LargeRender);
        gl360LargeSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        gl360LargeSurfaceView.registerListener(this);

        // Starts with the normal radar icon at 14x8dp. With density 2 that is 28x16px at offset
        // (30,20), which centers it across the 88px minimap because 30+14 equals 44.
        float scale = getResources().getDisplayMetrics().density;
        this.iconW = (int)(14*scale);
        this.iconH = (int)(8*scale);
        this.iconX = (int)(15*scale);
        this.iconY = (int)(10*scale);
        this.originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
        this.scaledAngleImage = Bitmap.createScaledBitmap(this.originalAngleImage, this.iconW, this.iconH, false);
        // Draws the first minimap. isVRWorking is still false, so this takes the non-VR branch,
        // and it must come after the icon bitmap and ivRotateAngle have been set.
        this.onAngleChanged(0);

        btnGyroOn = (CustomImageButton) this.findViewById(R.id.btnGyroOn);
        btnGyroOff = (CustomImageButton) this.findViewById(R.id.btnGyroOff);
        btnVR = (CustomImageButton) this.findViewById(R.id.btnVR);
        btnBack = (CustomImageButton) this.findViewById(R.id.btnBack);
        btnShare = (CustomImageButton) this.findViewById(R.id.btnPost);
        btn360 = (CustomImageButton) this.findViewById(R.id.btn360);
        btn3602 = (CustomImageButton) this.findViewById(R.id.btn3602);
        btnDown360 = (CustomImageButton) this.findViewById(R.id.btnDown360);

        // InternetAccessHelper
        iaHelper = new InternetAccessHelper(mContext);
        iaHelper.registerListener(this);

        SimpleAVPlayerListener listener = new SimpleAVPlayerListener() {
            @Override
            public void videoPlayTimeUpdated(double timestamp) {
                // Player timestamps are in seconds. Multiplying by 1000 matches the millisecond
                // scale that setMax uses below.
                VideoPlayerActivity.this.seekBar.setProgress((int) (timestamp * 1000));
                VideoPlayerActivity.this.tvCurrentTime.setText(VideoPlayerActivity.this.timeToString(timestamp));
            }

            @Override
            public void videoPlayToEnd() {
                // At the end of the video, playback goes through the normal pause path so that the
                // play and pause icons switch back.
                VideoPlayerActivity.this.onPauseClicked(null);
            }

            @Override
            public void videoFrameUpdated(byte[] videoFrameData, int width, int height) {
            }
        };
        mPlayerObject = new AVPlayerObject();
        mPlayerObject.setVideoOutput(listener);
        // filePath comes from setFilePath. If it was never set, new File(null) throws a
        // NullPointerException here.
        mPlayerItem = new LargeVideoPlayerItem(Uri.fromFile(new File(filePath)), gl360LargeSurfaceView);
        mPlayerObject.setPlayerItem(mPlayerItem);
        double duration = mPlayerObject.getDuration();
        // Duration is read right after the item is attached and sets the bar range in
        // milliseconds. A 90.5-second file gives a max of 90500.
        this.seekBar.setMax((int) (duration * 1000));
        this.tvTotalTime.setText(timeToString(duration));

        if (isActiveFromVR) {
            // Starts VR directly when launched from VR, without the confirmation dialog that
            // onVRClicked shows.
            onVRClickedInternal(null);
        }

        // 如果VideoPlayerActivity启动后直接分享，则等待视频设置后再分享
        if (isActiveFromOriginalShare) {
            isActiveFromOriginalShare = false;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    VideoPlayerActivity.this.onShareClicked(null);
                }
            }, 1000);
        }

        // Keeps the screen awake while this activity is open. releaseResource clears the flag
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.releaseResource();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground pauses playback. After back has released the player, this reaches
        // onPauseClicked with a null player, which that method checks for.
        this.onPauseClicked(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }


    /**
     * Tears down in a fixed order. The player is paused before its resources are released, then
     * the references are nulled so that later pause calls skip it, and then this activity is
     * removed as a listener from the renderer and surface view before the renderer frees its
     * resources.
     */
    public void releaseResource() {
        if (this.isReleaseCalled) return;
        this.isReleaseCalled = true;

        this.iaHelper.unregisterListener(this);

        this.mPlayerObject.pause();
        this.mPlayerObject.releaseResource();
        this.mPlayerObject = null;
        this.mPlayerItem = null;

        this.gl360LargeRender.unregisterListener(this);
        this.gl360LargeRender.releaseResource();
        this.gl360LargeSurfaceView.unregisterListener(this);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    private String timeToString(double timeTicks) {
        // Adds 0.5 before truncating to round to the nearest second. For example, 59.6 seconds
        // becomes 60 and prints 01:00. Minutes are not wrapped into hours, so 3725 seconds prints
        // 62:05.
        int totalSeconds = (int) (timeTicks+0.5); // 四舍五入到整数秒
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Must be called before starting this activity. parent is stored only as a static reference,
     * and the VR file switch uses PlayListViewActivity's static fields.
     */
    public static void setFilePath(String path, int index, int total, boolean isVR, PlayListViewActivity parent) {
        VideoPlayerActivity.filePath = path;
        VideoPlayerActivity.fileIndex = index;
        VideoPlayerActivity.totalFilesCount = total;
        VideoPlayerActivity.isActiveFromVR = isVR;
        VideoPlayerActivity.parentActivity = parent;
    }

    /**
     * Keeps the 2D play and pause buttons and both VR play and pause icon pairs in step with
     * isPlaying, showing exactly one of each pair.
     */
    private void updateButtonState() {
        if (isPlaying) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.VISIBLE);
            ivVRPlayLeft.setVisibility(View.INVISIBLE);
            ivVRPlayRight.setVisibility(View.INVISIBLE);
            ivVRPauseLeft.setVisibility(View.VISIBLE);
            ivVRPauseRight.setVisibility(View.VISIBLE);
        }
        else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.INVISIBLE);
            ivVRPlayLeft.setVisibility(View.VISIBLE);
            ivVRPlayRight.setVisibility(View.VISIBLE);
            ivVRPauseLeft.setVisibility(View.INVISIBLE);
            ivVRPauseRight.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isGyroWorking() {
        return isGyroWorking;
    }


    /*
     * KeyDown事件
     *
     * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so that resources are released before finish, instead of the default
        // back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClicked(null);
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    //
    // Buttons
    //
    public void onBackClicked(View v) {
        this.releaseResource();
        finish();
    }

    public void onPlayClicked(View v) {
        isPlaying = true;
        this.mPlayerObject.play();
        updateButtonState();
    }

    public void onPauseClicked(View v) {
        isPlaying = false;
        // The player may already be null after releaseResource, for example when onPause follows
        // back. The icons are updated only while the player exists.
        if (this.mPlayerObject != null) {
            this.mPlayerObject.pause();
            updateButtonState();
        }
    }

    public void onGyroOnClicked(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.enableGyroTitle);
        builder.setMessage(R.string.enableGyroContent);
        builder.setCancelable(true)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VideoPlayerActivity.this.onGyroOnClickedInternal(null, false);
                }
            })
            .show();
    }


    /**
     * In VR mode both gyro buttons are hidden, so the gyro cannot be turned off there. In normal
     * mode the off button is shown so that the user can switch it back.
     */
    private void onGyroOnClickedInternal(View v, boolean isVRMode) {
        isGyroWorking = true;
        btnGyroOn.setVisibility(View.GONE);
        if (isVRMode) {
            btnGyroOff.setVisibility(View.GONE);
        }
        else {
            btnGyroOff.setVisibility(View.VISIBLE);
        }
        gl360LargeRender.setOmiGyroEnable(true);
    }

    public void onGyroOffClicked(View v) {
        isGyroWorking = false;
        btnGyroOn.setVisibility(View.VISIBLE);
        btnGyroOff.setVisibility(View.GONE);
        gl360LargeRender.setOmiGyroEnable(false);
    }

    @Override
    public void onInternetAccessCheckResult(boolean hasAccess) {
        // Hides the loading overlay that onShareClicked showed, whatever the result.
        loadingView.setVisibility(View.GONE);
        if (hasAccess) {
            this.internalShareClicked();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.noInternetAccess);
            // The dialog cannot be cancelled, so the user must dismiss it with OK.
            builder.setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .show();
        }
    }

    /**
     * Sharing is asynchronous. The loading view stays visible until onInternetAccessCheckResult
     * arrives.
     */
    public void onShareClicked(View v) {
        loadingView.setVisibility(View.VISIBLE);
        this.iaHelper.checkInternetAccess();
    }

    public void internalShareClicked() {
        // The share target is passed through a static setter before the activity starts, in the
        // same way this activity receives its own file path.
        ShareActivity.setSource(VideoPlayerActivity.filePath, ShareActivity.SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO, false);
        mContext.startActivity(new Intent(mContext, ShareActivity.class));
    }


    //
    // VR Control
    //
    public void onVRClicked(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.enableVRTitle);
        builder.setMessage(R.string.enableVRContent);
        builder.setCancelable(true)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VideoPlayerActivity.this.onVRClickedInternal(null);
                }
            })
            .show();
    }

    public void onVRClickedInternal(View v) {
        isVRWorking = true;
        // Sets the renderer's overture field directly to 7 on entering VR, while on360Clicked sets
        // it back to 4.
        this.gl360LargeRender.overture = 7;
        gl360LargeRender.setVRWorking(true);
        btnBack.setVisibility(View.GONE);
        btnVR.setVisibility(View.GONE);
        btnGyroOn.setVisibility(View.GONE);
        btnGyroOff.setVisibility(View.GONE);
        btnShare.setVisibility(View.GONE);
        topLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        vrBorderMask.setVisibility(View.VISIBLE);
        vrControlLayout.setVisibility(View.VISIBLE);
        // Hides previous or next at the ends of the playlist before the controls are first seen.
        this.checkVRControlButtonVisibility();
        // VR is locked to landscape. on360Clicked hands orientation back to the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        gl360LargeSurfaceView.setVREnable(true);
        // 设置VR模式下，陀螺仪始终是开的状态
        onGyroOnClickedInternal(null, true);
    }

    public void on360Clicked(View v) {
        isVRWorking = false;
        this.gl360LargeRender.overture = 4;
        gl360LargeRender.setVRWorking(false);
        // Leaving VR pauses playback and calls updateButtonState, which brings the 2D play and
        // pause buttons back in step with the VR toggle state.
        this.onPauseClicked(null);
        btnBack.setVisibility(View.VISIBLE);
        btnVR.setVisibility(View.VISIBLE);
        btnGyroOn.setVisibility(View.GONE);
        // The gyro stays on from VR mode, so the off button is shown rather than the on button.
        btnGyroOff.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        vrBorderMask.setVisibility(View.GONE);
        vrControlLayout.setVisibility(View.GONE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        gl360LargeSurfaceView.setVREnable(false);
        this.btn360.setVisibility(View.VISIBLE);
        this.btn3602.setVisibility(View.GONE);
        this.btnDown360.setVisibility(View.VISIBLE);
        isBtn360Down = false;
    }

    /**
     * Swaps btn360 and btnDown360 for btn3602 and remembers this in isBtn360Down, so that
     * onScreenSingleTap can restore the same state after hiding the VR controls.
     */
    public void onDown360Clicked(View v) {
        this.btn360.setVisibility(View.GONE);
        this.btn3602.setVisibility(View.VISIBLE);
        this.btnDown360.setVisibility(View.GONE);
        isBtn360Down = true;
    }


    /*
     * 在执行VR显示时，设置上/下一个是否显示
     *
     * */
    public void checkVRControlButtonVisibility() {
        // Only one end is handled per call. For index 0 in a list of 3, the previous icons are
        // hidden and the next icons keep whatever visibility they already had.
        if (fileIndex == 0) {
            // 如果当前已经是第一个，则不显示上一个
            ivVRPrevLeft.setVisibility(View.INVISIBLE);
            ivVRPrevRight.setVisibility(View.INVISIBLE);
        }
        else if (fileIndex == totalFilesCount-1) {
            // 如果当前已经是最后一个视频，则不显示下一个
            ivVRNextLeft.setVisibility(View.INVISIBLE);
            ivVRNextRight.setVisibility(View.INVISIBLE);
        }
        else {
            ivVRPrevLeft.setVisibility(View.VISIBLE);
            ivVRPrevRight.setVisibility(View.VISIBLE);
            ivVRNextLeft.setVisibility(View.VISIBLE);
            ivVRNextRight.setVisibility(View.VISIBLE);
        }
    }


    /*
     * 监听屏幕单击事件
     *
     * */
    @Override
    public void onScreenSingleTap() {
        if (isVRWorking) {
            int vrCLVisibility = vrControlLayout.getVisibility();
            // A cursor flag counts only while the VR controls are visible, so a tap with the
            // controls hidden falls through to the show and hide toggle.
            if (isCursorInVRPrev && vrCLVisibility == View.VISIBLE) {
                // Guards the playlist edge even if the icon under the cursor is hidden. Index 0
                // has no previous file, so the tap does nothing.
                if (fileIndex == 0) {
                    return;
                }
                // The target index goes into a static field on the playlist activity, the result
                // code tells it to switch, and the back path releases resources and finishes this
                // activity.
                PlayListViewActivity.vrSwitchToFileIndex = fileIndex-1;
                this.setResult(PlayListViewActivity.REASON_VR_SWITCH_FILE);
                this.onBackClicked(null);
            }
            else if (isCursorInVRNext && vrCLVisibility == View.VISIBLE) {
                if (fileIndex == totalFilesCount-1) {
                    return;
                }
                PlayListViewActivity.vrSwitchToFileIndex = fileIndex+1;
                this.setResult(PlayListViewActivity.REASON_VR_SWITCH_FILE);
                this.onBackClicked(null);
            }
            else if (isCursorInVRPlay && vrCLVisibility == View.VISIBLE) {
                // Only the VR icons are updated here. The 2D buttons catch up on the next
                // updateButtonState, for example when on360Clicked pauses.
                if (isPlaying) {
                    isPlaying = false;
                    mPlayerObject.pause();
                    ivVRPlayLeft.setVisibility(View.VISIBLE);
                    ivVRPlayRight.setVisibility(View.VISIBLE);
                    ivVRPauseLeft.setVisibility(View.INVISIBLE);
                    ivVRPauseRight.setVisibility(View.INVISIBLE);
                }
                else {
                    isPlaying = true;
                    mPlayerObject.play();
                    ivVRPlayLeft.setVisibility(View.INVISIBLE);
                    ivVRPlayRight.setVisibility(View.INVISIBLE);
                    ivVRPauseLeft.setVisibility(View.VISIBLE);
                    ivVRPauseRight.setVisibility(View.VISIBLE);
                }
            }
            else {
                // 隐藏后显示时，参照系将重置到当前位置
                if (vrCLVisibility == View.VISIBLE) {
                    vrControlLayout.setVisibility(View.GONE);
                    btn360.setVisibility(View.GONE);
                    btn3602.setVisibility(View.GONE);
                    btnDown360.setVisibility(View.GONE);
                }
                else {
                    // Clearing the reference makes the next angle change anchor the control row at
                    // the current view direction.
                    degreeOfVRControl = 0;
                    this.checkVRControlButtonVisibility();
                    if (isPlaying) {
                        ivVRPlayLeft.setVisibility(View.INVISIBLE);
                        ivVRPlayRight.setVisibility(View.INVISIBLE);
                        ivVRPauseLeft.setVisibility(View.VISIBLE);
                        ivVRPauseRight.setVisibility(View.VISIBLE);
                    }
                    else {
                        ivVRPlayLeft.setVisibility(View.VISIBLE);
                        ivVRPlayRight.setVisibility(View.VISIBLE);
                        ivVRPauseLeft.setVisibility(View.INVISIBLE);
                        ivVRPauseRight.setVisibility(View.INVISIBLE);
                    }
                    if (isBtn360Down) {
                        this.btn360.setVisibility(View.GONE);
                        this.btn3602.setVisibility(View.VISIBLE);
                        this.btnDown360.setVisibility(View.GONE);
                    }
                    else {
                        this.btn360.setVisibility(View.VISIBLE);
                        this.btn3602.setVisibility(View.GONE);
                        this.btnDown360.setVisibility(View.VISIBLE);
                    }
                    vrControlLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            // Outside VR a tap toggles both bars together, using the top bar's visibility as the
            // state.
            if (topLayout.getVisibility() == View.VISIBLE) {
                topLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
            }
            else {
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Compares only the horizontal center of the left cursor with the button's left edge and
     * width, with strict bounds. A center exactly on an edge does not count as inside, and
     * vertical position is ignored.
     */
    public boolean isCursorInView(ImageView ivBtn) {
        float centerX = cursorViewLeft.getX() + cursorViewLeft.getWidth() / 2.0f;
        float viewX = ivBtn.getX();
        float viewW = (float)ivBtn.getWidth();
        return (centerX > viewX && centerX < viewX+viewW);
    }

    @Override
    public void onAngleChanged(float angle) {
        if (isVRWorking) {
            if (degreeOfVRControl == 0) {
                degreeOfVRControl = angle;
            }

            // The control row moves 3 pixels per degree away from the reference. With a reference
            // of 10 and an angle of 15, both play icons shift 15 pixels from their centered spots.
            float offsetMovement = 3;
            float offsetD = angle - degreeOfVRControl;
            // The play icon is centered on the eye's center line, and previous and next sit one
            // icon width plus iconX on either side. The right eye repeats the same offset from its
            // own center line.
            float firstX = vrCenterLineLeft.getX() - ivVRPlayLeft.getWidth()*0.5f + offsetD*offsetMovement;
            ivVRPlayLeft.setX(firstX);
            ivVRPauseLeft.setX(firstX);
            ivVRNextLeft.setX(firstX+ivVRPlayLeft.getWidth()+iconX);
            ivVRPrevLeft.setX(firstX-ivVRPrevLeft.getWidth()-iconX);

            float secondX = vrCenterLineRight.getX()-ivVRPlayLeft.getWidth()*0.5f+offsetD*offsetMovement;
            ivVRPlayRight.setX(secondX);
            ivVRPauseRight.setX(secondX);
            ivVRNextRight.setX(secondX+ivVRPlayRight.getWidth()+iconX);
            ivVRPrevRight.setX(secondX-ivVRPrevRight.getWidth()-iconX);

            // Hits are tested against the left eye's icons only, since both eyes move by the same
            // offset. Both cursors enlarge together when any control is under them.
            isCursorInVRPlay = this.isCursorInView(ivVRPlayLeft);
            isCursorInVRPrev = this.isCursorInView(ivVRPrevLeft);
            isCursorInVRNext = this.isCursorInView(ivVRNextLeft);
            if (isCursorInVRPlay || isCursorInVRPrev || isCursorInVRNext) {
                cursorViewLeft.enlarge();
                cursorViewRight.enlarge();
            }
            else {
                cursorViewLeft.shrink();
                cursorViewRight.shrink();
            }
        }
        else {
            // Redraws the minimap in two passes. The radar icon is drawn at (iconX, iconY) on a
            // blank 44dp square, and that square is then drawn rotated by angle about its 22dp
            // center into a new bitmap.
            float scale = getResources().getDisplayMetrics().density;
            int svLength = (int)(44*scale);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Bitmap scaledBackgroundImage = Bitmap.createBitmap(svLength, svLength, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBackgroundImage);
            canvas.drawBitmap(this.scaledAngleImage, iconX, iconY, paint);

            Matrix matrix = new Matrix();
            int pivotPosInScreen = (int)(22*scale);
            matrix.setRotate(angle, pivotPosInScreen, pivotPosInScreen);
            Bitmap bitmap = Bitmap.createBitmap(svLength, svLength, Bitmap.Config.ARGB_8888);
            Canvas canvasSV = new Canvas(bitmap);
            canvasSV.drawBitmap(scaledBackgroundImage, matrix, paint);
            ivRotateAngle.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onOvertureChanged(float curBearing, int overture) {
        float scale = getResources().getDisplayMetrics().density;
        int svLength = (int)(44*scale);
        // 小地图的中心点
        int pivotPosInMiniMap = (int)(22*scale);

        // Picks the icon by threshold. An overture of 15 or more is wide, 4 to 14 is normal, and
        // anything lower is narrow. The 7 set for VR and the 4 set for 360 both fall in the normal
        // band.
        if (overture >= 15) {
            // wide
            this.iconW = (int)(20*scale);
            this.iconH = (int)(8*scale);
            this.iconX = (int)(12*scale);
            this.iconY = (int)(10*scale);
            // These fields are shared with onAngleChanged, so later angle redraws and the VR icon
            // spacing use the variant chosen here.
            this.originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_wide);
            this.scaledAngleImage = Bitmap.createScaledBitmap(this.originalAngleImage, this.iconW, this.iconH, false);
        }
        else if (overture >= 4) {
            // normal
            this.iconW = (int)(14*scale);
            this.iconH = (int)(8*scale);
            this.iconX = (int)(15*scale);
            this.iconY = (int)(10*scale);
            this.originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
            this.scaledAngleImage = Bitmap.createScaledBitmap(this.originalAngleImage, this.iconW, this.iconH, false);
        }
        else {
            // narrow
            this.iconW = (int)(8*scale);
            this.iconH = (int)(8*scale);
            this.iconX = (int)(18*scale);
            this.iconY = (int)(10*scale);
            this.originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_narrow);
            this.scaledAngleImage = Bitmap.createScaledBitmap(this.originalAngleImage, this.iconW, this.iconH, false);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap scaledBackgroundImage = Bitmap.createBitmap(svLength, svLength, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBackgroundImage);

        canvas.drawBitmap(this.scaledAngleImage, this.iconX, this.iconY, paint);

        Matrix matrix = new Matrix();

        // Rotates by the bearing passed in, about the same center point that onAngleChanged uses,
        // so both methods draw the minimap the same way.
        matrix.setRotate(curBearing, pivotPosInMiniMap, pivotPosInMiniMap);

        Bitmap bitmap = Bitmap.createBitmap(svLength, svLength, Bitmap.Config.ARGB_8888);
        Canvas canvasSV = new Canvas(bitmap);
        canvasSV.drawBitmap(scaledBackgroundImage, matrix, paint);

        ivRotateAngle.setImageBitmap(bitmap);
    }


    public void onLoadingViewBackgroundClicked(View v) {
    }
}
