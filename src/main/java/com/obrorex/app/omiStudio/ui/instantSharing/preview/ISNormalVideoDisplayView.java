/*
 * Plays a local video in an overlay drawn on a GL surface, with play and pause buttons, a seek
 * bar, and current and total time labels. prepareMedia builds a new AVPlayerObject and player item
 * for a path and sizes the seek bar in milliseconds from the duration. It then starts playback one
 * second later. The player's time callbacks move the seek bar and the current time label. A tap on
 * the overlay removes it from its parent and releases the renderer and player, after which the
 * player references are null. isPlaying is the only playback state kept here, and it decides which
 * of the two buttons is visible.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.preview;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.ui.util.GL360Render;
import com.obrorex.app.omiStudio.ui.util.GLNormalRender;
import com.obrorex.app.omiStudio.ui.util.GLNormalSurfaceView;
import com.obrorex.player.AVPlayerObject;
import com.obrorex.player.NormalVideoPlayerItem;
import com.obrorex.player.SimpleAVPlayerListener;
import com.obrorex.ui.common.CustomImageButton;

public class ISNormalVideoDisplayView extends RelativeLayout implements ResultCodes, GLNormalSurfaceView.GLNormalSurfaceViewListener, GLNormalRender.GLNormalRenderListener {
    private static final String TAG = "ISNormalVideoDisplay";
    Context mContext = null;
    GLNormalRender glNormalRender = null;
    GLNormalSurfaceView glNormalSurfaceView = null;
    NormalVideoPlayerItem mPlayerItem = null;
    AVPlayerObject mPlayerObject;
    GL360Render.GL360ColorSpace gl360ColorSpace;
    boolean isPlaying = false;
    SeekBar seekBar;
    CustomImageButton btnPlay;
    CustomImageButton btnPause;
    TextView tvCurrentTime;
    TextView tvTotalTime;

    public ISNormalVideoDisplayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView();
    }

    public ISNormalVideoDisplayView(Context context) {
        this(context, null, 0);
        mContext = context;

    }

    public ISNormalVideoDisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    private void initView() {
        View view = inflate(getContext(), R.layout.view_instant_sharing_normal_video_display, this);
        // inflate with this view as root returns this view, so a tap anywhere on the overlay that
        // no child consumes closes and releases it.
        view.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                releaseAndRemoveFromParent();
            }
        });
        glNormalSurfaceView = (GLNormalSurfaceView) view.findViewById(R.id.glNormalSurfaceView);
        gl360ColorSpace = GL360Render.GL360ColorSpace.GL360_YUV420;
        glNormalRender = new GLNormalRender(mContext, glNormalSurfaceView);
        glNormalRender.registerListener(this);
        // The GLES 2 client version must be set before setRenderer, and setRenderMode must come
        // after it. With RENDERMODE_WHEN_DIRTY, the surface redraws only when a render is
        // requested.
        glNormalSurfaceView.setEGLContextClientVersion(2);
        glNormalSurfaceView.setRenderer(glNormalRender);
        glNormalSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glNormalSurfaceView.registerListener(this);

        btnPlay = (CustomImageButton) view.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickPlay();
            }
        });
        btnPause = (CustomImageButton) view.findViewById(R.id.btnPause);
        btnPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickPause();
            }
        });
        tvCurrentTime = (TextView) view.findViewById(R.id.tvCurrentTime);
        tvTotalTime = (TextView) view.findViewById(R.id.tvTotalTime);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds, so 12500 becomes a seek to 12.5 s. The seek happens
                // only when the drag is released, not while it moves.
                double fSeekTo = (seekBar.getProgress()/1000.0);
                if (mPlayerObject != null)
                    mPlayerObject.seek(fSeekTo);
            }
        });
    }

    /**
     * The view is detached first; then its listeners are unregistered, and the GL renderer and
     * player are released.
     */
    public void releaseAndRemoveFromParent(){
        ViewGroup parentView = (ViewGroup) this.getParent();
        parentView.removeView(this);

        glNormalRender.unregisterListener(this);
        glNormalRender.releaseResource();
        glNormalSurfaceView.unregisterListener(this);
        if (mPlayerObject != null){
            mPlayerObject.pause();
            mPlayerObject.releaseResource();
            mPlayerObject = null;
        }
        mPlayerItem = null;
        mContext = null;
    }

    public void prepareMedia(String localPath){
        // Any current playback is paused, so the flag and buttons are back to the paused state
        // before a new player is built.
        if (isPlaying)
            clickPause();

        SimpleAVPlayerListener tmpListener = new SimpleAVPlayerListener() {
            @Override
            public void videoPlayTimeUpdated(final double time) {
                // Time is converted to milliseconds to match the seek bar's maximum, which is set
                // below from the duration.
                seekBar.setProgress((int)(time*1000));
                tvCurrentTime.setText(timeToString(time));
            }
            @Override
            public void videoPlayToEnd() {
                // At the end, clickPlay is called again, so isPlaying stays true and the pause
                // button stays shown.
                clickPlay();
            }
            @Override
            public void videoFrameUpdated(byte[] data, int width, int height) {

            }
        };
        mPlayerObject = new AVPlayerObject();
        mPlayerObject.setVideoOutput(tmpListener);
        mPlayerItem = new NormalVideoPlayerItem(localPath, glNormalSurfaceView);
        mPlayerObject.setPlayerItem(mPlayerItem);
        // The duration in seconds sets the seek bar's maximum in milliseconds; for example, 90.25
        // s gives 90250.
        double duration = mPlayerObject.getDuration();
        seekBar.setMax((int)(duration*1000));
        tvTotalTime.setText(timeToString(duration));

        // Playback starts one second later through a Handler on the calling thread's Looper, so
        // prepareMedia must run on a thread that has a Looper.
        new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clickPlay();
                    }
        }, 1000);
    }

    /**
     * Seconds are rounded to the nearest whole second, so 59.6 shows as 01:00. Minutes have no
     * upper limit, so 3725 s shows as 62:05.
     */
    private String timeToString(double timeInSeconds) {
        int intDuration = (int) (timeInSeconds + 0.5);

        int minutes = intDuration / 60;
        int seconds = intDuration % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * INVISIBLE rather than GONE keeps both buttons' layout space, so the controls do not shift
     * when they swap.
     */
    private void updateButtonState() {
        if(isPlaying) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.VISIBLE);
        }
        else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The flag and buttons change even when no player exists yet, so the controls can toggle
     * before prepareMedia has run.
     */
    public void clickPause() {
        isPlaying = false;
        if (mPlayerObject != null)
            mPlayerObject.pause();
        updateButtonState();
    }
    public void clickPlay() {
        isPlaying = true;
        if (mPlayerObject != null)
            mPlayerObject.play();
        updateButtonState();
    }
    //GLNormalSurfaceView
    @Override
    public void onScreenSingleTap() {
        // These surface and renderer callbacks only log, so taps and angle or overture changes
        // have no effect on playback here.
        Log.e(TAG, "onScreenSingleTap: " );
    }
    //GLNormalRender
    @Override
    public void onAngleChanged(float horizonAngle) {
        Log.e(TAG, "onAngleChanged: " );
    }
    @Override
    public void onOvertureChanged(float overture, int whatChanged) {
        Log.e(TAG, "onOvertureChanged: " );
    }
}
