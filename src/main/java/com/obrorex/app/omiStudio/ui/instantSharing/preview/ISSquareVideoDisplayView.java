/*
 * Shows a square video preview drawn through OpenGL and controls it with play and pause buttons
 * and a seek bar. The constructor inflates the layout and sets up the GL surface and renderer.
 * prepareMedia then builds the player for a file, attaches its item to the surface view and sizes
 * the seek bar from the duration. Player time callbacks move the seek bar and the elapsed label,
 * and reaching the end falls back to the paused state. releaseAndRemoveFromParent detaches the
 * view and frees the renderer and the player.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.preview;

import android.content.Context;
import android.opengl.GLSurfaceView;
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
import com.obrorex.player.SimpleAVPlayerListener;
import com.obrorex.player.SquareVideoPlayerItem;
import com.obrorex.ui.common.CustomImageButton;

public class ISSquareVideoDisplayView extends RelativeLayout implements ResultCodes, GLNormalSurfaceView.GLNormalSurfaceViewListener, GLNormalRender.GLNormalRenderListener {
    private final static String TAG = "ISSquareVideoDisplay";
    Context mContext;

    boolean isPlaying = false;

    CustomImageButton btnPlay;
    CustomImageButton btnPause;
    SeekBar seekBar;
    TextView tvCurrentTime;
    TextView tvTotalTime;

    GLNormalRender glSquareRender = null;
    GLNormalSurfaceView glSquareSurfaceView = null;
    GL360Render.GL360ColorSpace gl360ColorSpace;
    SquareVideoPlayerItem mPlayerItem;
    AVPlayerObject mPlayerObject;

    public ISSquareVideoDisplayView(Context context) {
        this(context, null, 0);
        mContext = context;
    }

    public ISSquareVideoDisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    public ISSquareVideoDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // mContext must be set before initView, because the GLNormalRender is created from it.
        mContext = context;
        initView();
    }

    private void initView() {
        // With this view as the root, inflate returns this view itself, so the empty listener sits
        // on the whole display and consumes its taps.
        inflate(getContext(), R.layout.view_instant_sharing_square_video_display, this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leave blank in order to prevent event passed through
            }
        });

        glSquareSurfaceView = (GLNormalSurfaceView) findViewById(R.id.glSquareSurfaceView);
        gl360ColorSpace = GL360Render.GL360ColorSpace.GL360_YUV420;
        glSquareRender = new GLNormalRender(mContext, glSquareSurfaceView);
        glSquareRender.registerListener(this);
        {
            // GLSurfaceView needs the ES 2.0 client version before setRenderer, and the render
            // mode can only be set once a renderer exists, so these calls must keep this order.
            // WHEN_DIRTY draws a frame only when a render is requested, not continuously.
            glSquareSurfaceView.setEGLContextClientVersion(2);
            glSquareSurfaceView.setRenderer(glSquareRender);
            glSquareSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            glSquareSurfaceView.registerListener(this);
        }

        btnPlay = (CustomImageButton) findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clickPlay();
            }
        });
        btnPause = (CustomImageButton) findViewById(R.id.btnPause);
        btnPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clickPause();
            }
        });
        tvCurrentTime = (TextView) findViewById(R.id.tvCurrentTime);
        tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds, matching the max set in prepareMedia, so a release
                // at 12500 seeks to 12.5 s. A seek happens only when the drag ends, and is skipped
                // until a player exists.
                double in_second = seekBar.getProgress() / 1000.0;
                if (mPlayerObject != null) mPlayerObject.seek(in_second);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Removes the view from its parent first. It then unregisters from the renderer and surface
     * view, frees the renderer, and pauses the player before releasing it.
     */
    public void releaseAndRemoveFromParent() {
        ((ViewGroup) getParent()).removeView(this);

        glSquareRender.unregisterListener(this);
        glSquareRender.releaseResource();

        glSquareSurfaceView.unregisterListener(this);

        if (mPlayerObject != null) {
            mPlayerObject.pause();
            mPlayerObject.releaseResource();
            mPlayerObject = null;
        }
        mPlayerItem = null;
        mContext = null;
    }

    /**
     * Each call builds a new player and item, and installs the output listener before the item is
     * attached.
     */
    public void prepareMedia(String localFilePath) {
        SimpleAVPlayerListener fileVideoOutput = new SimpleAVPlayerListener() {
            @Override
            public void videoPlayTimeUpdated(double inSecond) {
                seekBar.setProgress((int) (inSecond * 1000));
                tvCurrentTime.setText(timeToString(inSecond));
            }

            @Override
            public void videoFrameUpdated(byte[] data, int len, int videoFormat) {

            }


            @Override
            public void videoPlayToEnd() {
                // The end of playback goes through the same path as the pause button, so the play
                // button comes back.
                clickPause();
            }
        };

        mPlayerObject = new AVPlayerObject();
        mPlayerObject.setVideoOutput(fileVideoOutput);

        mPlayerItem = new SquareVideoPlayerItem(localFilePath, glSquareSurfaceView);
        mPlayerObject.setPlayerItem(mPlayerItem);

        // Duration is read only after the item is attached. A 95.6 s clip gives a max of 95600 and
        // a label of 01:36.
        double duration = mPlayerObject.getDuration();
        seekBar.setMax((int) (duration * 1000));
        tvTotalTime.setText(timeToString(duration));
    }

    private String timeToString(double inSecond) {
        // Adding 0.5 before truncating rounds non-negative times to the nearest second. Minutes
        // are not wrapped into hours, so 3725 s shows as 62:05.
        int value_in_second = (int) (inSecond + 0.5);
        int min = value_in_second / 60;
        int sec = value_in_second % 60;

        return String.format("%02d:%02d", min, sec);
    }

    private void updateButtonState() {
        if (isPlaying) {
            btnPlay.setVisibility(INVISIBLE);
            btnPause.setVisibility(VISIBLE);
        } else {
            btnPlay.setVisibility(VISIBLE);
            btnPause.setVisibility(INVISIBLE);
        }
    }

    public void clickPause() {
        isPlaying = false;
        if (mPlayerObject != null) mPlayerObject.pause();
        updateButtonState();
    }

    public void clickPlay() {
        // The flag and buttons switch even before prepareMedia has created a player; only the
        // player call is skipped then.
        isPlaying = true;
        if (mPlayerObject != null) mPlayerObject.play();
        updateButtonState();
    }

    /**
     * Gesture callbacks from the surface view and renderer are only logged and do not affect
     * playback.
     */
    @Override
    public void onScreenSingleTap() {
        Log.e(TAG, "onScreenSingleTap: ");
    }

    @Override
    public void onAngleChanged(float angle) {
        Log.e(TAG, "onAngleChanged: ");

    }

    @Override
    public void onOvertureChanged(float overture, int currentAngleOffset) {
        Log.e(TAG, "onOvertureChanged: ");

    }
}
