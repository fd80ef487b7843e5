/*
 * Plays one streamed video from a chosen link onto a GL surface view through an AVPlayerObject,
 * with seeking, play and pause, gyro control, a resolution picker, sharing and a stereo VR mode.
 * The video and its neighbours come from static fields that setSource fills before launch;
 * chooseBestWatchUrl then picks videoLink, and every later source change builds a new
 * LargeVideoPlayerItem and reattaches the prepare and buffer callbacks. The renderer reports view
 * angle and overture changes, which redraw a small direction indicator or slide the VR gaze
 * buttons. Taps from the surface view toggle the chrome, or act on the VR button under the cursor.
 * releaseResource tears everything down once, whether it is reached through back or through
 * onDestroy.
 */
package com.obrorex.app.omiStudio.ui.omiSocial;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.common.InternetAccessHelper;
import com.obrorex.app.omiStudio.ui.play.CursorView;
import com.obrorex.app.omiStudio.ui.util.GL360LargeRender;
import com.obrorex.app.omiStudio.ui.util.GL360LargeSurfaceView;
import com.obrorex.app.omiStudio.ui.util.GL360Render;
import com.obrorex.log.LogSystem;
import com.obrorex.omiSocial.OmiSocialVideo;
import com.obrorex.player.AVPlayerObject;
import com.obrorex.player.LargeVideoPlayerItem;
import com.obrorex.player.SimpleAVPlayerListener;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.vimeo.VimeoUtil;

import java.util.Date;
import java.util.List;

/**
 * Listens to three sources: single taps from the surface view, angle and overture updates from the
 * renderer, and internet check results from the helper.
 */
public class SocialVideoPlayerActivity extends AppCompatActivity implements GL360LargeSurfaceView.GL360LargeSurfaceViewListener, GL360LargeRender.GL360LargeRenderListener, InternetAccessHelper.IAHelperListener {

    private static String TAG = "SVPActivity";

    /**
     * The video now playing; it is static, so it outlives this activity, and
     * trySwitchContentToIndex(OmiSocialVideo) replaces it when the user moves to another video in
     * VR.
     */
    static OmiSocialVideo video;
    /**
     * The playlist for VR previous and next; the current position is always found with
     * indexOf(video) rather than kept as a stored index.
     */
    static List<OmiSocialVideo> allVideos;

    /**
     * Must be called before the activity starts; onCreate finishes at once if video is still null.
     * The list must be non-null before VR mode is used, since the VR controls call indexOf on it.
     */
    public static void setSource(OmiSocialVideo video, List<OmiSocialVideo> videos) {
        SocialVideoPlayerActivity.video = video;
        SocialVideoPlayerActivity.allVideos = videos;
    }

    Context mContext;
    RelativeLayout rootView;

    AVPlayerObject mPlayerObject;
    LargeVideoPlayerItem mPlayerItem;

    RelativeLayout loadingView;
    GL360LargeRender gl360LargeRender = null;
    GL360LargeSurfaceView gl360LargeSurfaceView = null;
    GL360Render.GL360ColorSpace gl360ColorSpace;

    /**
     * The link being played; updateResolutionButton and the buffer listener read its height, so it
     * must be set before either runs.
     */
    OmiSocialVideo.LinkInfo videoLink;
    boolean isPlaying = false;
    /**
     * Makes releaseResource run only once, so a back press followed by onDestroy does not release
     * the player twice.
     */
    boolean isReleaseCalled = false;
    boolean isVRWorking = false;
    boolean isGyroWorking = false;

    InternetAccessHelper iaHelper;
    ProgressDialog waitingDlg;
    VimeoUtil vimeoUtil;

    CursorView cursorViewLeft;
    CursorView cursorViewRight;
    RelativeLayout vrBorderMask;

    RelativeLayout topLayout;
    RelativeLayout bottomLayout;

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
    /**
     * These three flags are recomputed on every VR angle update and are read by onScreenSingleTap
     * to decide which button a tap hits.
     */
    boolean isCursorInVRPlay = false;
    boolean isCursorInVRPrev = false;
    boolean isCursorInVRNext = false;
    /**
     * The view angle that becomes the baseline for sliding the VR buttons; 0 means no baseline
     * yet, and onScreenSingleTap resets it to 0 whenever it reshows the controls.
     */
    float degreeOfVRControl = 0;
    /**
     * Remembers which 360 button variant was last chosen, so reshowing the VR controls restores
     * the same buttons.
     */
    boolean isBtn360Down = false;

    CustomImageButton btnPlay;
    CustomImageButton btnPause;
    TextView tvCurrentTime;
    TextView tvTotalTime;
    SeekBar seekBar;
    CustomImageButton btnBack;
    CustomImageButton btnShare;
    CustomImageButton btnResolution;

    CustomImageButton btnVR;
    CustomImageButton btnGyroOn;
    CustomImageButton btnGyroOff;
    CustomImageButton btn360;
    CustomImageButton btn3602;
    CustomImageButton btnDown360;

    ImageView ivRotateAngle;
    /**
     * Size and offset in pixels of the direction indicator inside its 44 dp square;
     * onOvertureChanged swaps these together with scaledAngleImage.
     */
    int iconW;
    int iconH;
    int iconX;
    int iconY;
    Bitmap originalAngleImage;
    Bitmap scaledAngleImage;

    /**
     * Built on the first resolution click and then kept in rootView for reuse.
     */
    SelectVideoResolutionView selectVideoResolutionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no video there is nothing to play; releaseResource copes with the empty fields
        // because each step is null-checked.
        if (video == null) {
            releaseResource();
            finish();
            return;
        }
        // A window feature must be requested before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_community_video_player);

        mContext = this;
        // Must run before the player item is built below, because that item is created from
        // videoLink.link.
        chooseBestWatchUrl();
        rootView = (RelativeLayout) findViewById(R.id.rootView);
        loadingView = (RelativeLayout) findViewById(R.id.loadingView);
        cursorViewLeft = (CursorView) findViewById(R.id.cursorLeft);
        cursorViewRight = (CursorView) findViewById(R.id.cursorRight);
        vrBorderMask = (RelativeLayout) findViewById(R.id.vrBorderMask);

        topLayout = (RelativeLayout) findViewById(R.id.topLayout);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);

        vrControlLayout = (RelativeLayout) findViewById(R.id.vrControlLayout);
        vrCenterLineLeft = findViewById(R.id.vrCenterLineLeft);
        ivVRPrevLeft = (ImageView) findViewById(R.id.ivVRPreviousLeft);
        ivVRPlayLeft = (ImageView) findViewById(R.id.ivVRPlayLeft);
        ivVRPauseLeft = (ImageView) findViewById(R.id.ivVRPauseLeft);
        ivVRNextLeft = (ImageView) findViewById(R.id.ivVRNextLeft);
        vrCenterLineRight = findViewById(R.id.vrCenterLineRight);
        ivVRPrevRight = (ImageView) findViewById(R.id.ivVRPreviousRight);
        ivVRPlayRight = (ImageView) findViewById(R.id.ivVRPlayRight);
        ivVRPauseRight = (ImageView) findViewById(R.id.ivVRPauseRight);
        ivVRNextRight = (ImageView) findViewById(R.id.ivVRNextRight);

        btnPlay = (CustomImageButton) findViewById(R.id.btnPlay);
        btnPause = (CustomImageButton) findViewById(R.id.btnPause);
        tvCurrentTime = (TextView) findViewById(R.id.tvCurrentTime);
        tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek bar counts milliseconds, so progress 83500 seeks to 83.5 s; seeking
                // happens only when the thumb is released, not while it is dragged.
                double time = seekBar.getProgress() / 1000.0;
                mPlayerObject.seek(time);
            }
        });

        ivRotateAngle = (ImageView) findViewById(R.id.ivRotateAngle);
        ivRotateAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the direction indicator returns the view to its starting angle.
                gl360LargeRender.resetAngle();
            }
        });
        gl360LargeSurfaceView = (GL360LargeSurfaceView) findViewById(R.id.gl360LargeSurfaceView);
        gl360ColorSpace = GL360Render.GL360ColorSpace.GL360_YUV420;
        // isGyroWorking is still false here, so the renderer starts with the gyro off.
        gl360LargeRender = new GL360LargeRender(this, gl360LargeSurfaceView, isGyroWorking);
        gl360LargeRender.registerListener(this);
        // GLSurfaceView needs the EGL client version set before setRenderer, and the render mode
        // set after it.
        gl360LargeSurfaceView.setEGLContextClientVersion(2);
        gl360LargeSurfaceView.setRenderer(gl360LargeRender);
        // Frames are drawn only when a redraw is requested, not continuously.
        gl360LargeSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        gl360LargeSurfaceView.registerListener(this);

        // Converts dp to pixels; at density 3.0 the indicator is 42 by 24 px and is drawn at
        // offset (45, 30).
        float density = getResources().getDisplayMetrics().density;
        iconW = (int)(14 * density);
        iconH = (int)(8 * density);
        iconX = (int)(15 * density);
        iconY = (int)(10 * density);
        originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
        scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        // Draws the first indicator; VR is off here, so the bitmap branch of onAngleChanged runs.
        onAngleChanged(0);

        btnGyroOn = (CustomImageButton) findViewById(R.id.btnGyroOn);
        btnGyroOff = (CustomImageButton) findViewById(R.id.btnGyroOff);
        btnVR = (CustomImageButton) findViewById(R.id.btnVR);
        btnBack = (CustomImageButton) findViewById(R.id.btnBack);
        btnShare = (CustomImageButton) findViewById(R.id.btnPost);
        btn360 = (CustomImageButton) findViewById(R.id.btn360);
        btn3602 = (CustomImageButton) findViewById(R.id.btn3602);
        btnDown360 = (CustomImageButton) findViewById(R.id.btnDown360);
        btnResolution = (CustomImageButton) findViewById(R.id.btnResolution);

        iaHelper = new InternetAccessHelper(mContext);
        iaHelper.registerListener(this);

        // Playback time drives the seek bar and the elapsed label, and reaching the end goes
        // through the normal pause path, so the play button shows again.
        SimpleAVPlayerListener listener =  new SimpleAVPlayerListener() {
            @Override
            public void videoPlayTimeUpdated(double time) {
                seekBar.setProgress((int)(time * 1000.0));
                tvCurrentTime.setText(timeToString(time));
            }
            @Override
            public void videoPlayToEnd() {
                onPauseClicked(null);
            }
            @Override
            public void videoFrameUpdated(byte[] frameData, int width, int height) {
            }
        };

        mPlayerObject = new AVPlayerObject();
        mPlayerObject.setVideoOutput(listener);
        mPlayerItem = new LargeVideoPlayerItem(Uri.parse(videoLink.link), gl360LargeSurfaceView);
        mPlayerObject.setPlayerItem(mPlayerItem);
        double duration = mPlayerObject.getDuration();
        // Duration in seconds becomes a maximum in milliseconds: 125.4 s gives 125400.
        seekBar.setMax((int)(duration * 1000.0));
        tvTotalTime.setText(timeToString(duration));

        // The screen stays on until releaseResource clears this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        vimeoUtil = new VimeoUtil();
        // The waiting dialog stays up until the player item reports its prepare result; the
        // callback dismisses it and clears the field.
        waitingDlg = CommonUiUtil.showWaitingView(this);
        mPlayerItem.setOnPrepared(new LargeVideoPlayerItem.OnPreparedCallback() {
            @Override
            public void onPrepareResult(int errCode) {
                waitingDlg.dismiss();
                waitingDlg = null;
                // A negative code means the source could not be prepared; confirming the alert
                // closes the player through onBackClicked.
                if (errCode < 0) {
                    CommonUiUtil.showAlertDlg(mContext, R.string.errNetBusy, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackClicked(null);
                        }
                    });
                }
            }
        });
        // All player items share one buffer listener, so a stall on any source can step down the
        // resolution.
        mPlayerItem.setOnBufferInfoListener(onBufferInfoListener);
        // Reads videoLink.height, which is why chooseBestWatchUrl has to have run first.
        updateResolutionButton();
    }

    /**
     * This sets videoLink for the current video. When the supported height is negative, a 720
     * link is taken; if none exists, the first link is used. Otherwise the target is
     * 1440 on Wi-Fi and 1080 without it, falling back to the first link.
     */
    void chooseBestWatchUrl() {
        int height = AppSystem.getSupportedRecordingHeight();
        if (height < 0) {
            // get(0) needs at least one link, and this first entry stays the choice if no 720 link
            // exists.
            videoLink = video.linkList.get(0);
            for (int idx=0; idx<video.linkList.size(); idx++) {
                OmiSocialVideo.LinkInfo link = video.linkList.get(idx);
                if (link.height == 720) {
                    this.videoLink = link;
                    break;
                }
            }
        } else {
            // A positive supported height only selects this branch; the value itself is replaced
            // by 1440 or 1080 depending on Wi-Fi.
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo niWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (niWifi.isConnected() == true) {
                height = 1440;
            } else {
                height = 1080;
            }

            videoLink = video.linkList.get(0);
            // Starts at index 1 because index 0 is already the default. With heights [2160, 1440,
            // 1080] this picks 1440 on Wi-Fi and 1080 without it; with [2160, 720] it keeps 2160.
            for (int idx=1; idx<video.linkList.size(); idx++) {
                OmiSocialVideo.LinkInfo link = video.linkList.get(idx);
                if (link.height == height) {
                    this.videoLink = link;
                    break;
                }
            }
        }
        // Reached only if the chosen list entry is itself null.
        if (videoLink == null) {
            LogSystem.e(TAG, "Can not find any link for play? supportHeight=" + height);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases after the platform teardown; if back was pressed earlier, the guard makes this
        // a no-op.
        releaseResource();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is paused whenever the activity leaves the foreground and is not resumed
        // automatically on return.
        onPauseClicked(null);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        switch (config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
        }
    }

    public void releaseResource() {
        // Each resource below is null-checked and, where it is nulled, not touched again.
        if (isReleaseCalled) return;
        isReleaseCalled = true;
        if (iaHelper != null) {
            iaHelper.unregisterListener(this);
            iaHelper = null;
        }
        if (mPlayerObject != null) {
            // The player is paused before it is released.
            mPlayerObject.pause();
            mPlayerObject.releaseResource();
            mPlayerObject = null;
        }
        mPlayerItem = null;
        if (vimeoUtil != null) {
            vimeoUtil.releaseResource();
            vimeoUtil = null;
        }
        if (gl360LargeRender != null) {
            // Unregistering keeps renderer and surface callbacks from reaching this activity after
            // teardown.
            gl360LargeRender.unregisterListener(this);
            gl360LargeRender.releaseResource();
        }
        if (gl360LargeSurfaceView != null) {
            gl360LargeSurfaceView.unregisterListener(this);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private String timeToString(double time) {
        // Adds 0.5 before truncating to round to the nearest second: 125.6 gives 126, shown as
        // "02:06". Minutes never roll into hours, so 3725 s is "62:05".
        int second = (int)(time + 0.5);
        int min = second / 60;
        second = second % 60;
        return String.format("%02d:%02d", min, second);
    }

    /**
     * Keeps the normal buttons and both VR eye icons in step with isPlaying, so that only one of
     * play and pause shows in each place.
     */
    private void updateButtonState() {
        if (isPlaying) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.VISIBLE);
            ivVRPlayLeft.setVisibility(View.INVISIBLE);
            ivVRPlayRight.setVisibility(View.INVISIBLE);
            ivVRPauseLeft.setVisibility(View.VISIBLE);
            ivVRPauseRight.setVisibility(View.VISIBLE);
        } else {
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onBackClicked so resources are released before finishing, and
        // returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClicked(null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onBackClicked(View view) {
        // Releases before finish so the player and the keep-screen-on flag are dropped right away.
        releaseResource();
        finish();
    }

    public void onPlayClicked(View view) {
        isPlaying = true;
        // Needs mPlayerObject, so it must not be called after releaseResource.
        mPlayerObject.play();
        updateButtonState();
    }

    public void onPauseClicked(View view) {
        // The flag is cleared even when the player is already gone, which happens if this runs
        // from onPause after a release.
        isPlaying = false;
        if (mPlayerObject != null) {
            mPlayerObject.pause();
            updateButtonState();
        }
    }

    /**
     * Asks for confirmation before turning the gyro on; cancelling leaves everything as it was.
     */
    public void onGyroOnClicked(View view) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
        dlg.setTitle(R.string.enableGyroTitle);
        dlg.setMessage(R.string.enableGyroContent);
        dlg.setCancelable(true);
        dlg.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onGyroOnClickedInternal(null, false);
            }
        }).show();
    }

    /**
     * When called from VR the off button stays hidden too, since the VR mode hides all normal
     * controls.
     */
    private void onGyroOnClickedInternal(View view, boolean isClickedFromVR) {
        isGyroWorking = true;
        btnGyroOn.setVisibility(View.GONE);
        if (isClickedFromVR) {
            btnGyroOff.setVisibility(View.GONE);
        } else {
            btnGyroOff.setVisibility(View.VISIBLE);
        }
        // The renderer is told last, after the flag and the buttons have been updated.
        gl360LargeRender.setOmiGyroEnable(true);
    }

    public void onGyroOffClicked(View view) {
        isGyroWorking = false;
        btnGyroOn.setVisibility(View.VISIBLE);
        btnGyroOff.setVisibility(View.GONE);
        gl360LargeRender.setOmiGyroEnable(false);
    }

    public void onLoadingViewBackgroundClicked(View view) {

    }

    @Override
    public void onInternetAccessCheckResult(boolean isOK) {
        // The loading view shown by onShareClicked is hidden whichever way the check turns out.
        loadingView.setVisibility(View.GONE);
        if (isOK) {
            internalShareClicked();
        } else {
            AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
            dlg.setMessage(R.string.noInternetAccess);
            dlg.setCancelable(false);
            dlg.setPositiveButton(R.string.ok, null).show();
        }
    }

    public void onShareClicked(View view) {
        // Sharing waits for the asynchronous internet check, whose answer arrives in
        // onInternetAccessCheckResult.
        loadingView.setVisibility(View.VISIBLE);
        iaHelper.checkInternetAccess();
    }

    public void internalShareClicked() {
        // Sends the video's watch URL as plain text through the system share chooser.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, video.getVimeoWatchUrl());
        i.setType("text/plain");
        startActivity(i);
    }

    public void onResolutionClicked(View view) {
        // Playback pauses before the picker shows, and the picker is given the current link and
        // supported height each time so it reflects the present state.
        onPauseClicked(null);
        if (selectVideoResolutionView == null) {
            selectVideoResolutionView = new SelectVideoResolutionView(this);
            rootView.addView(selectVideoResolutionView);
        }
        selectVideoResolutionView.init(video.linkList, videoLink, AppSystem.getSupportedRecordingHeight(), new SelectVideoResolutionView.SVROnDone() {
            @Override
            public void onResolutionSelect(OmiSocialVideo.LinkInfo link) {
                // Choosing nothing, or the link already playing, does not reload the source.
                if (link == null) return;
                if (link == videoLink) return;
                changeVideoSource(link);
            }
        });
        selectVideoResolutionView.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the source at the same position: the time is read after pausing and before the item is
     * replaced, then the new item seeks to it once prepared. Example: paused at 42.0 s, the new
     * source prepares, seeks to 42.0 and plays only if shouldAutoPlay is set.
     */
    void changeVideoSource(final OmiSocialVideo.LinkInfo link) {
        videoLink = link;
        // Updates the icon right away, before the new source has prepared.
        updateResolutionButton();
        waitingDlg = CommonUiUtil.showWaitingView(mContext);
        onPauseClicked(null);
        final double time = mPlayerObject.getCurTime();
        mPlayerItem = new LargeVideoPlayerItem(Uri.parse(videoLink.link), gl360LargeSurfaceView);
        mPlayerObject.setPlayerItem(mPlayerItem);
        mPlayerItem.setOnPrepared(new LargeVideoPlayerItem.OnPreparedCallback() {
            @Override
            public void onPrepareResult(int errCode) {
                waitingDlg.dismiss();
                waitingDlg = null;
                if (errCode < 0) {
                    // On failure the new item stays attached, but no seek or auto-play happens.
                    CommonUiUtil.showAlertDlg(mContext, R.string.errNetBusy, R.string.ok, null);
                    return;
                }
                mPlayerObject.seek(time);
                if (shouldAutoPlay) {
                    onPlayClicked(null);
                }
            }
        });
        mPlayerItem.setOnBufferInfoListener(onBufferInfoListener);
    }

    void updateResolutionButton() {
        // Heights without their own icon fall back to the FHD icon.
        int resourceId = R.drawable.ico_resolution_fhd;
        if (videoLink.height == 2160) {
            resourceId = R.drawable.ico_resolution4k;
        } else if (videoLink.height == 1440) {
            resourceId = R.drawable.ico_resolution1440;
        } else if (videoLink.height == 1080) {
            resourceId = R.drawable.ico_resolution_fhd;
        } else if (videoLink.height == 720) {
            resourceId = R.drawable.ico_resolution_hd;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId);
        btnResolution.setImageBitmap(bitmap);
    }

    /**
     * Set when the buffer listener downgrades the source, so the replacement starts playing once
     * it is prepared.
     */
    boolean shouldAutoPlay = false;
    /**
     * Steps down one resolution level when buffering waits too long: 2160 to 1440 to 1080 to 720.
     * At 720, or at any other height, nextHeight stays 0 and nothing happens. If the list has no
     * link at the next level, no lower level is tried; for example, 1440 stalling with only 2160
     * and 720 links keeps 1440.
     */
    LargeVideoPlayerItem.OnBufferInfoListener onBufferInfoListener = new LargeVideoPlayerItem.OnBufferInfoListener() {
        @Override
        public void onBufferWaitTooLong() {
            // Look for a lower resolution video to play.
            int nextHeight = 0;
            if (videoLink.height == 2160) {
                nextHeight = 1440;
            } else if (videoLink.height == 1440) {
                nextHeight = 1080;
            } else if (videoLink.height == 1080) {
                nextHeight = 720;
            } else if (videoLink.height == 720) {
                return;
            }
            if (nextHeight == 0) return;
            OmiSocialVideo.LinkInfo nextLink = null;
            for (OmiSocialVideo.LinkInfo aLink : video.linkList) {
                if (aLink.height == nextHeight) {
                    nextLink = aLink;
                    break;
                }
            }
            if (nextLink != null) {
                shouldAutoPlay = true;
                changeVideoSource(nextLink);
            }
        }
    };

    /*** VR Related ***/

    public void onVRClicked(View view) {
        // Asks for confirmation before entering VR; cancelling leaves the normal view as it is.
        AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
        dlg.setTitle(R.string.enableVRTitle);
        dlg.setMessage(R.string.enableVRContent);
        dlg.setCancelable(true);
        dlg.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onVRClickedInternal(null);
            }
        }).show();
    }

    public void onVRClickedInternal(View view) {
        // The renderer gets overture 7 here and 4 in on360Clicked; the two methods set the mode in
        // both the renderer and the surface view.
        isVRWorking = true;
        gl360LargeRender.overture = 7;
        gl360LargeRender.setVRWorking(true);
        // Hides every normal control and shows the mask and gaze controls; the prev and next icons
        // are then set from the playlist position.
        btnBack.setVisibility(View.GONE);
        btnVR.setVisibility(View.GONE);
        btnGyroOn.setVisibility(View.GONE);
        btnGyroOff.setVisibility(View.GONE);
        btnShare.setVisibility(View.GONE);
        topLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        vrBorderMask.setVisibility(View.VISIBLE);
        vrControlLayout.setVisibility(View.VISIBLE);
        checkVRControlButtonVisibility();

        // Landscape is locked while in VR; on360Clicked returns orientation to the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        gl360LargeSurfaceView.setVREnable(true);
        // Gyro is forced on with the VR flag, so neither gyro button shows in VR.
        onGyroOnClickedInternal(null, true);
    }

    public void on360Clicked(View view) {
        // Leaves VR: pauses playback and restores the normal chrome. The gyro stays enabled, so
        // only the gyro off button is shown.
        isVRWorking = false;
        gl360LargeRender.overture = 4;
        gl360LargeRender.setVRWorking(false);
        this.onPauseClicked(null);
        btnBack.setVisibility(View.VISIBLE);
        btnVR.setVisibility(View.VISIBLE);
        btnGyroOn.setVisibility(View.GONE);
        btnGyroOff.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        vrBorderMask.setVisibility(View.GONE);
        vrControlLayout.setVisibility(View.GONE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        gl360LargeSurfaceView.setVREnable(false);
        
        // Resets the 360 button pair to its default variant and clears the remembered choice.
        btn360.setVisibility(View.VISIBLE);
        btn3602.setVisibility(View.GONE);
        btnDown360.setVisibility(View.VISIBLE);
        isBtn360Down = false;
    }

    public void onDown360Clicked(View view) {
        // Swaps to the alternate 360 button and records it, so onScreenSingleTap restores this
        // variant when it reshows the VR controls.
        btn360.setVisibility(View.GONE);
        btn3602.setVisibility(View.VISIBLE);
        btnDown360.setVisibility(View.GONE);
        isBtn360Down = true;
    }

    public void checkVRControlButtonVisibility() {
        // Shows prev and next by playlist position: the first item hides prev and shows next only
        // if more items follow; the last shows only prev; the rest show both. With three videos,
        // index 2 shows prev only; a single video shows neither.
        ivVRPrevLeft.setVisibility(View.INVISIBLE);
        ivVRPrevRight.setVisibility(View.INVISIBLE);
        int index = allVideos.indexOf(video);
        if (index == 0) {
            ivVRPrevLeft.setVisibility(View.INVISIBLE);
            ivVRPrevRight.setVisibility(View.INVISIBLE);
            int nextVisibility = allVideos.size() > 1 ? View.VISIBLE : View.INVISIBLE;
            ivVRNextLeft.setVisibility(nextVisibility);
            ivVRNextRight.setVisibility(nextVisibility);
        } else if (index == allVideos.size() - 1) {
            ivVRPrevLeft.setVisibility(View.VISIBLE);
            ivVRPrevRight.setVisibility(View.VISIBLE);
            ivVRNextLeft.setVisibility(View.INVISIBLE);
            ivVRNextRight.setVisibility(View.INVISIBLE);
        } else {
            ivVRPrevLeft.setVisibility(View.VISIBLE);
            ivVRPrevRight.setVisibility(View.VISIBLE);
            ivVRNextLeft.setVisibility(View.VISIBLE);
            ivVRNextRight.setVisibility(View.VISIBLE);
        }
    }

    void trySwitchContentToIndex(int index) {
        // Returns without changing anything when the index is negative.
        if (index < 0 || index > allVideos.size()) return;
        onPauseClicked(null);
        OmiSocialVideo targetVideo = allVideos.get(index);
        // Details are refreshed when they were never fetched or are at least 5 minutes (300000 ms)
        // old. Fetched 4 minutes ago, the switch happens at once; 6 minutes ago, a fetch runs
        // first and the switch follows in its callback.
        if (targetVideo.lastVimeoFetchTime == null || new Date().getTime() - targetVideo.lastVimeoFetchTime.getTime() >= 5 * 60 * 1000) {
            waitingDlg = CommonUiUtil.showWaitingView(this);
            vimeoUtil.getVideoDetail(targetVideo, new VimeoUtil.VimeoGeneralListener() {
                @Override
                public void onComplete(int errCode, OmiSocialVideo video) {
                    // On a fetch error the alert shows and the current video keeps playing state
                    // as paused above.
                    waitingDlg.dismiss();
                    if (errCode < 0) {
                        CommonUiUtil.showAlertDlg(mContext, R.string.errNetBusy);
                        return;
                    }
                    trySwitchContentToIndex(targetVideo);
                }
            });
        } else {
            trySwitchContentToIndex(targetVideo);
        }
    }

    void trySwitchContentToIndex(OmiSocialVideo video) {
        // Private or still processing videos are refused with an alert before anything about the
        // player or the static video changes.
        if (video.isPrivateVideo) {
            CommonUiUtil.showAlertDlg(mContext, R.string.fileMayRemoved);
            return;
        } else if (video.isAvailable == false) {
            CommonUiUtil.showAlertDlg(mContext, R.string.fileIsProcessing);
            return;
        }
        waitingDlg = CommonUiUtil.showWaitingView(mContext);
        // Replaces the shared current video, then repeats the onCreate setup for the new source:
        // choose a link, build a new item, reset the duration and reattach both callbacks.
        SocialVideoPlayerActivity.video = video;
        chooseBestWatchUrl();
        mPlayerItem = new LargeVideoPlayerItem(Uri.parse(videoLink.link), gl360LargeSurfaceView);
        mPlayerObject.setPlayerItem(mPlayerItem);
        double duration = mPlayerObject.getDuration();
        seekBar.setMax((int)(duration * 1000.0));
        tvTotalTime.setText(timeToString(duration));
        mPlayerItem.setOnPrepared(new LargeVideoPlayerItem.OnPreparedCallback() {
            @Override
            public void onPrepareResult(int errCode) {
                waitingDlg.dismiss();
                waitingDlg = null;
                if (errCode < 0) {
                    CommonUiUtil.showAlertDlg(mContext, R.string.errNetBusy, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackClicked(null);
                        }
                    });
                }
            }
        });
        mPlayerItem.setOnBufferInfoListener(onBufferInfoListener);
        updateResolutionButton();
        // Recomputes prev and next, since the playlist position has changed.
        checkVRControlButtonVisibility();
    }

    @Override
    public void onScreenSingleTap() {
        // In VR a tap acts on the button under the cursor only while the control layout is
        // visible; otherwise it toggles that layout. Outside VR it toggles the top and bottom
        // bars.
        if (isVRWorking) {
            int index = allVideos.indexOf(video);
            int visibility = vrControlLayout.getVisibility();
            if (isCursorInVRPrev && visibility == View.VISIBLE) {
                // Already at the first video, so there is nothing before it.
                if (index == 0) return;
                trySwitchContentToIndex(index - 1);
            } else if (isCursorInVRNext && visibility == View.VISIBLE) {
                if (index == allVideos.size() - 1) return;
                trySwitchContentToIndex(index + 1);
            } else if (isCursorInVRPlay && visibility == View.VISIBLE) {
                // Toggles playback directly and updates only the VR icons, since the normal
                // buttons are hidden in VR.
                if (isPlaying) {
                    isPlaying = false;
                    mPlayerObject.pause();
                    ivVRPlayLeft.setVisibility(View.VISIBLE);
                    ivVRPlayRight.setVisibility(View.VISIBLE);
                    ivVRPauseLeft.setVisibility(View.INVISIBLE);
                    ivVRPauseRight.setVisibility(View.INVISIBLE);
                } else {
                    isPlaying = true;
                    mPlayerObject.play();
                    ivVRPlayLeft.setVisibility(View.INVISIBLE);
                    ivVRPlayRight.setVisibility(View.INVISIBLE);
                    ivVRPauseLeft.setVisibility(View.VISIBLE);
                    ivVRPauseRight.setVisibility(View.VISIBLE);
                }
            } else {
                // A tap away from the buttons hides the whole control layout, together with the
                // 360 buttons.
                if (visibility == View.VISIBLE) {
                    vrControlLayout.setVisibility(View.GONE);
                    btn360.setVisibility(View.GONE);
                    btn3602.setVisibility(View.GONE);
                    btnDown360.setVisibility(View.GONE);
                } else {
                    // Reshowing clears the baseline so the next angle update centres the buttons
                    // on the current heading, then restores the prev, next, play and 360 icons
                    // from saved state.
                    degreeOfVRControl = 0;
                    checkVRControlButtonVisibility();
                    if (isPlaying) {
                        ivVRPlayLeft.setVisibility(View.INVISIBLE);
                        ivVRPlayRight.setVisibility(View.INVISIBLE);
                        ivVRPauseLeft.setVisibility(View.VISIBLE);
                        ivVRPauseRight.setVisibility(View.VISIBLE);
                    } else {
                        ivVRPlayLeft.setVisibility(View.VISIBLE);
                        ivVRPlayRight.setVisibility(View.VISIBLE);
                        ivVRPauseLeft.setVisibility(View.INVISIBLE);
                        ivVRPauseRight.setVisibility(View.INVISIBLE);
                    }
                    if (isBtn360Down) {
                        btn360.setVisibility(View.GONE);
                        btn3602.setVisibility(View.VISIBLE);
                        btnDown360.setVisibility(View.GONE);
                    } else {
                        btn360.setVisibility(View.VISIBLE);
                        btn3602.setVisibility(View.GONE);
                        btnDown360.setVisibility(View.VISIBLE);
                    }
                    vrControlLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (topLayout.getVisibility() == View.VISIBLE) {
                topLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
            } else {
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean isCursorInView(ImageView v) {
        // Tests the horizontal centre of the left cursor against the view's strict left and right
        // edges; height is ignored. Example: cursor at x 100 with width 40 has its centre at 120,
        // which is inside a view at x 100 with width 60.
        float x = cursorViewLeft.getX() + cursorViewLeft.getWidth() / 2.0f;
        float left = v.getX();
        float right = left + v.getWidth();
        return (x > left && x < right);
    }

    @Override
    public void onAngleChanged(float angle) {
        if (isVRWorking) {
            // The first update after a reset records the current angle as the baseline.
            if (degreeOfVRControl == 0) {
                degreeOfVRControl = angle;
            }
            // Buttons slide 3 px per degree away from the baseline: baseline 30 and angle 40 give
            // delta 10, so play sits 30 px right of its centred spot.
            float delta = angle - degreeOfVRControl;
            
            // Play is centred on the eye's centre line, with prev and next placed iconX px to
            // either side of it; pause shares play's position.
            float startX = vrCenterLineLeft.getX() - ivVRPlayLeft.getWidth() * 0.5f;
            ivVRPlayLeft.setX(startX + delta * 3);
            ivVRPauseLeft.setX(ivVRPlayLeft.getX());
            ivVRNextLeft.setX(ivVRPlayLeft.getX() + ivVRPlayLeft.getWidth() + iconX);
            ivVRPrevLeft.setX(ivVRPlayLeft.getX() - ivVRPrevLeft.getWidth() - iconX);
            
            startX = vrCenterLineRight.getX() - ivVRPlayLeft.getWidth() * 0.5f;
            ivVRPlayRight.setX(startX + delta * 3);
            ivVRPauseRight.setX(ivVRPlayRight.getX());
            ivVRNextRight.setX(ivVRPlayRight.getX() + ivVRPlayRight.getWidth() + iconX);
            ivVRPrevRight.setX(ivVRPlayRight.getX() - ivVRPrevRight.getWidth() - iconX);

            // Hits are tested on the left eye only, because the right eye mirrors the same
            // offsets.
            isCursorInVRPlay = isCursorInView(ivVRPlayLeft);
            isCursorInVRPrev = isCursorInView(ivVRPrevLeft);
            isCursorInVRNext = isCursorInView(ivVRNextLeft);

            if (isCursorInVRPlay || isCursorInVRPrev || isCursorInVRNext) {
                cursorViewLeft.enlarge();
                cursorViewRight.enlarge();
            } else {
                cursorViewLeft.shrink();
                cursorViewRight.shrink();
            }
        } else {
            // Draws the scaled indicator into a 44 dp transparent square at (iconX, iconY), then
            // rotates it by the angle about the square's centre at 22 dp. Two bitmaps are
            // allocated on each call.
            float density = getResources().getDisplayMetrics().density;
            int w = (int) (44 * density);
            int h = (int) (44 * density);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

            Matrix matrix = new Matrix();
            matrix.setRotate(angle, (int)(22 * density), (int)(22 * density));
            Bitmap rotBit = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas rotCanvas = new Canvas(rotBit);
            rotCanvas.drawBitmap(bitmap, matrix, paint);
            ivRotateAngle.setImageBitmap(rotBit);
        }
    }

    @Override
    public void onOvertureChanged(float overture, int target) {
        float density = getResources().getDisplayMetrics().density;
        int w = (int) (44 * density);
        int h = (int) (44 * density);
        int distance = (int) (22 * density);

        if (target >= 15) {
            iconW = (int)(20 * density);
            iconH = (int)(8 * density);
            iconX = (int)(12 * density);
            iconY = (int)(10 * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_wide);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        } else if (target >= 4) {
            iconW = (int)(14 * density);
            iconH = (int)(8 * density);
            iconX = (int)(15 * density);
            iconY = (int)(10 * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        } else {
            iconW = (int)(8 * density);
            iconH = (int)(8 * density);
            iconX = (int)(18 * density);
            iconY = (int)(10 * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_narrow);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        // This rotation uses the overture value, not the view angle, around the same 22 dp centre.
        matrix.setRotate(overture, distance, distance);
        Bitmap rotBit = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas rotCanvas = new Canvas(rotBit);
        rotCanvas.drawBitmap(bitmap, matrix, paint);
        ivRotateAngle.setImageBitmap(rotBit);
    }

}
