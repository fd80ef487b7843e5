/*
 * Plays one video file full screen by handing it to an AVPlayerObject, whose player item draws
 * into a GL surface that renders only on request. The seek bar and time labels are driven by the
 * player's time callbacks. The caller must call setFilePath before starting the activity, because
 * onCreate builds the player item from that static path straight away. Teardown goes through
 * releaseResource, which the back key, the back button and onDestroy all reach and which runs only
 * once. Sharing first checks internet access asynchronously, and the result callback either opens
 * the share screen or shows an alert.
 */
package com.obrorex.app.omiStudio.ui.play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.common.InternetAccessHelper;
import com.obrorex.app.omiStudio.ui.util.GL360Render;
import com.obrorex.app.omiStudio.ui.util.GLNormalRender;
import com.obrorex.app.omiStudio.ui.util.GLNormalSurfaceView;
import com.obrorex.player.AVPlayerObject;
import com.obrorex.player.SimpleAVPlayerListener;
import com.obrorex.player.SquareVideoPlayerItem;
import com.obrorex.ui.common.CustomImageButton;

public class SquareVideoPlayerActivity extends AppCompatActivity implements GLNormalSurfaceView.GLNormalSurfaceViewListener, GLNormalRender.GLNormalRenderListener, InternetAccessHelper.IAHelperListener {
    private static String TAG = "VideoPlayerActivity";
    /* 이 동영상 파일의 경로이다. 호출자가 반드시 이 값을 초기화하여야 한다. */
    static String filePath;
    /* 이 activity를 부르는 activity. */
    static PlayListViewActivity parentActivity;
    Context mContext;
    TextView tvCurrentTime;
    TextView tvTotalTime;
    RelativeLayout topLayout;
    RelativeLayout bottomLayout;
    RelativeLayout loadingView;
    SeekBar seekBar;

    CustomImageButton btnPlay;
    CustomImageButton btnPause;
    CustomImageButton btnBack;
    CustomImageButton btnShare;

    /* 렌더러, 콘트롤러, 플레이어들에 대한 멤버변수들이다. */
    GLNormalRender glSquareRender=null;
    GLNormalSurfaceView glSquareSurfaceView=null;
    AVPlayerObject mPlayerObject;
    SquareVideoPlayerItem mPlayerItem;
    GL360Render.GL360ColorSpace gl360ColorSpace;
    boolean isPlaying = false;
    InternetAccessHelper iaHelper;
    boolean isReleaseCalled = false;

    /* Activity의 기본 override 함수들이다. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_square_video_player);
        mContext = this;


        /* 기본 Layout들을 얻는다. */
        loadingView = (RelativeLayout) findViewById(R.id.loadingView);
        topLayout = (RelativeLayout) findViewById(R.id.topLayout);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
        btnPlay = (CustomImageButton) findViewById(R.id.btnPlay);
        btnPause = (CustomImageButton) findViewById(R.id.btnPause);
        tvCurrentTime=(TextView) findViewById(R.id.tvCurrentTime);
        tvTotalTime=(TextView) findViewById(R.id.tvTotalTime);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        /* SeekBar의 동기화 함수들이다. */
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seek bar units are milliseconds, so progress 12500 seeks to 12.5 s. The seek
                // happens only when the touch is released, not while dragging.
                double startCuePoint = seekBar.getProgress() / 1000.0;
                mPlayerObject.seek(startCuePoint);

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });

        /* OpenGL rendering에 관련한 객체들을 초기화한다. */
        glSquareSurfaceView=(GLNormalSurfaceView)findViewById(R.id.glSquareSurfaceView);
        gl360ColorSpace= GL360Render.GL360ColorSpace.GL360_YUV420;
        glSquareRender=new GLNormalRender(this, glSquareSurfaceView);
        glSquareRender.registerListener(this);
        // GLSurfaceView needs the client version set before setRenderer, and setRenderMode only
        // after it. With RENDERMODE_WHEN_DIRTY a frame is drawn only when a render is requested.
        glSquareSurfaceView.setEGLContextClientVersion(2);
        glSquareSurfaceView.setRenderer(glSquareRender);
        glSquareSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glSquareSurfaceView.registerListener(this);

        btnBack = (CustomImageButton)findViewById(R.id.btnBack);
        btnShare = (CustomImageButton)findViewById(R.id.btnPost);
        iaHelper = new InternetAccessHelper(mContext);
        iaHelper.registerListener(this);

        SimpleAVPlayerListener avPlayerListener=new SimpleAVPlayerListener() {
            @Override
            public void videoPlayTimeUpdated(double playTime) {
                // Play time in seconds is scaled to milliseconds to match the seek bar maximum set
                // from the duration.
                seekBar.setProgress((int)(playTime*1000));
                tvCurrentTime.setText(timeToString(playTime));
            }

            @Override
            public void videoPlayToEnd() {
                // At the end of the video the pause path is reused, so the play button shows
                // again.
                onPauseClicked(null);
            }

            @Override
            public void videoFrameUpdated(byte[] dstData, int linesize, int srcHeight) {

            }
        };

        // The output listener is attached before the item, and the duration is read only after
        // setPlayerItem.
        mPlayerObject = new AVPlayerObject();
        mPlayerObject.setVideoOutput(avPlayerListener);
        mPlayerItem =new SquareVideoPlayerItem(filePath, glSquareSurfaceView);
        mPlayerObject.setPlayerItem(mPlayerItem);

        double totalTime=mPlayerObject.getDuration();
        // For example, a 95.4 s duration gives a seek bar max of 95400.
        seekBar.setMax((int)(totalTime*1000));
        tvTotalTime.setText(timeToString(totalTime));

        // Keeps the screen on while playing; releaseResource clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If back already released everything, the isReleaseCalled guard makes this call do
        // nothing.
        releaseResource();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback pauses whenever the activity leaves the foreground, including when the share
        // screen opens over it.
        onPauseClicked(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){

        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){

        }
    }

    public void releaseResource() {
        if(isReleaseCalled == true) {
            return;
        }
        isReleaseCalled = true;

        iaHelper.unregisterListener(this);

        mPlayerObject.pause();
        mPlayerObject.releaseResource();
        // After this, onPauseClicked sees null and skips the player, so a later onPause does not
        // touch the released object.
        mPlayerObject=null;
        mPlayerItem =null;

        glSquareRender.unregisterListener(this);
        glSquareRender.releaseResource();
        glSquareSurfaceView.unregisterListener(this);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /* 실제 재생에 대한 동기화를 맞추기 위한 함수들이다. */
    private String timeToString(double time)
    {
        // Rounds to the nearest second: 59.6 becomes 60, shown as "01:00". Minutes are not capped,
        // so 3725 s shows as "62:05".
        int totalSeconds=(int) (time+0.5);
        int min=totalSeconds/60;
        int sec=totalSeconds%60;

        return String.format("%02d:%02d", min, sec);
    }
    /**
     * Static, so the path is shared by every instance and must be set before each launch.
     */
    public static void setFilePath(String param, PlayListViewActivity callerActivity) {
        filePath = param;
        parentActivity=callerActivity;
    }
    /**
     * Exactly one of play and pause is visible, chosen from isPlaying.
     */
    private void updateButtonState() {
        if(isPlaying == true) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.VISIBLE);
        }
        else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same release-then-finish path as the back button. Returning true
        // consumes the event.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClicked(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /* 각종 버튼, 화면 터치에 대한 역할들을 진행하는것들이다. */
    public void onBackClicked(View v)
    {
        // Releasing before finish stops playback at once instead of waiting for onDestroy.
        releaseResource();
        finish();
    }
    public void onPlayClicked(View v)
    {
        isPlaying=true;
        mPlayerObject.play();
        updateButtonState();
    }

    public void onPauseClicked(View v)
    {
        // isPlaying is cleared even when the player has already been released.
        isPlaying=false;
        if(mPlayerObject!=null)
        {
            mPlayerObject.pause();
            updateButtonState();
        }
    }
    public void onShareClicked(View v) {
        // The loading view stays up until onInternetAccessCheckResult hides it.
        loadingView.setVisibility(View.VISIBLE);
        iaHelper.checkInternetAccess();
    }

    public void internalShareClicked() {
        ShareActivity.setSource(filePath, ShareActivity.SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO_SQUARE, false);
        mContext.startActivity(new Intent(mContext, ShareActivity.class));
    }

    @Override
    public void onInternetAccessCheckResult(boolean isAccessible) {
        loadingView.setVisibility(View.GONE);
        if(isAccessible) {
            internalShareClicked();
        }
        else {
            // The dialog cannot be cancelled; only its OK button closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.noInternetAccess);
            builder.setCancelable(false).setPositiveButton(R.string.ok, null).show();
        }
    }

    public void onLoadingViewBackgroundClicked(View v) {

    }

    /* Listener들에 대한 override functions들이다. */
    @Override
    public void onAngleChanged(float angle) {
    }

    @Override
    public void onScreenSingleTap() {
        Log.e(TAG, "onScreenSingleTap: ");
        // Both bars toggle together, keyed off the top layout's visibility.
        if(topLayout.getVisibility() == View.VISIBLE) {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
        else {
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onOvertureChanged(float overture, int degree) {
    }
}
