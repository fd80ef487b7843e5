/*
 * Plays back a 360-degree clip chosen on another screen, lets the user trim it with a range bar,
 * previews it dewarped on OpenGL surfaces, and saves it by handing it to a transfer screen, by
 * cutting and gluing the original files, or by rendering a new video at a chosen size. onCreate
 * takes the media from a static field and fetches preview files, or goes straight to the original
 * file if it is already on the phone; prepareMedia then builds a preview player whose RGB frames
 * feed gl360Render. The full-resolution path (onGetFullResolutionClicked,
 * onOriginalDownloadComplete, prepareOriginalMedia) adds a second player that draws on the large
 * dewarp surface. Play, pause, seek and trim controls use largeDewarpAVPlayer whenever it exists
 * and mAVPlayer otherwise, while media.startTime and media.duration hold the trimmed range in
 * seconds. Every exit path calls releaseResource before finish, and saving runs
 * downloadOriginalVideo, then generateVideo, then cutAndGlue or _generateVideo.
 */
package com.obrorex.app.omiStudio.ui.moment.videoViewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.app.omiStudio.ui.moment.MMainActivity;
import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.moment.common.GenVideoTimeUtil;
import com.obrorex.app.omiStudio.ui.moment.common.GenerateVideoProgressView;
import com.obrorex.app.omiStudio.ui.moment.common.SelectVideoResolutionView;
import com.obrorex.app.omiStudio.ui.moment.transfer.TransferActivity;
import com.obrorex.app.omiStudio.ui.util.GL360LargeDewarpRender;
import com.obrorex.app.omiStudio.ui.util.GL360LargeDewarpSurfaceView;
import com.obrorex.app.omiStudio.ui.util.GL360Render;
import com.obrorex.app.omiStudio.ui.util.GL360SurfaceView;
import com.obrorex.log.LogSystem;
import com.obrorex.player.AVPlayer;
import com.obrorex.player.AVPlayerItem;
import com.obrorex.player.AVPlayerObject;
import com.obrorex.player.LargeDewarpVideoPlayerItem;
import com.obrorex.player.SimpleAVPlayerListener;
import com.obrorex.player.VideoDewarpPlayerItem;
import com.obrorex.support._360.MS360CircleInfo;
import com.obrorex.support._360.MediaThumbnailUtil;
import com.obrorex.support._360.Video360Util;
import com.obrorex.support._360.VideoRotationFeeder;
import com.obrorex.support._360.videoGenerator.V360Generator;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.ui.rangeseekbar.RangeSeekBar;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MVideoViewerActivity extends AppCompatActivity implements ResultCodes, MediaThumbnailUtil.MediaThumbnaiListener,
        GL360Render.GL360RenderListener, GL360LargeDewarpRender.GL360LargeDewarpRenderListener, GL360LargeDewarpSurfaceView.GL360LargeDewarpSurfaceViewListener {
    static final String TAG = "MVideoViewerActivity";

    Context mContext;
    RelativeLayout rootView, loadingView;
    TextView tvLoading;
    /**
     * The clip on show, taken from SrcDateGroup.targetMedia; its startTime and duration are
     * seconds set by the range bar, and -1 until the bar is moved.
     */
    private SrcMedia media;
    private CameraSystem.CameraStatusListener myCameraStatusListener = null;
    /**
     * True only from an onResume that finds the camera online, or a generation running, until the
     * next onPause; offline events are ignored while it is false.
     */
    private boolean isTopActivity = false;
    ImageView ivOMISwitch;
    ImageView ivRotateAngle;
    TextView tvCurrentTime, tvTotalTime, tvCurPreviewRes;
    SeekBar seekBar;
    RangeSeekBar rangeSeekBar;
    GL360Render gl360Render;
    GL360SurfaceView gl360SurfaceView;
    GL360LargeDewarpRender gl360LargeDewarpRender = null;
    GL360LargeDewarpSurfaceView gl360LargeDewarpSurfaceView = null;
    CustomImageButton btnPlay, btnPause, btnSave;
    Button btnGetFullRes;
    /**
     * Radar icon and its scaled copy that the angle indicator draws; iconX, iconY, iconW and iconH
     * give its pixel placement inside the indicator and are replaced by onOvertureChanged.
     */
    Bitmap originalAngleImage, scaledAngleImage;
    int iconX, iconY, iconW, iconH;
    /**
     * Preview item, kept so that closing the progress view can attach it to mAVPlayer again.
     */
    AVPlayerItem playerItem;
    AVPlayer mAVPlayer = null;
    /**
     * Full-resolution player; whenever it is non-null, every playback control uses it instead of
     * mAVPlayer.
     */
    AVPlayerObject largeDewarpAVPlayer = null;
    boolean isPlaying = false;
    /**
     * Set when playback reaches the end, so the next play starts again from 0; a user seek clears
     * it.
     */
    boolean needReplay = false;
    LargeDewarpVideoPlayerItem largeDewarpPlayerItem;
    SelectVideoResolutionView selectResolutionView = null;
    GenerateVideoProgressView genVideoProgressView = null;
    MediaThumbnailUtil mediaThumbnailUtil = null;
    V360Generator generator;
    /**
     * Output size chosen for a save; a height of 0 picks cut-and-glue in generateVideo, and any
     * other height picks the file name suffix and bitrate in _generateVideo.
     */
    int dstWidth;
    int dstHeight;
    /**
     * Wall-clock milliseconds at which rendering was queued; videoGenerated subtracts it to record
     * the real time taken.
     */
    long startGenerationTime = 0;
    /**
     * Passed to GenVideoTimeUtil both to estimate the generation time and to record it.
     */
    double generationDuration = 0.;
    /**
     * Set once rendering starts, so the camera going offline no longer triggers the dialog.
     */
    boolean isGeneratingVideo = false;
    /**
     * Defers preparation to the next layout pass of the range bar, because prepareAllThumbnail
     * needs the bar's width and thumb height to count thumbnails.
     */
    boolean doPrepareMediaWhenLayoutReady = false;
    /**
     * True when the original file is already local, so the preview files are skipped and the
     * full-resolution path is used from the start.
     */
    boolean loadOriginalDirectly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_video_viewer);
        // The static hand-off field must be set before this screen starts; it is cleared right
        // away so the media belongs only to this screen.
        media = SrcDateGroup.targetMedia;
        media.startTime = -1;
        media.duration = -1;
        SrcDateGroup.targetMedia = null;

        mContext = this;
        rootView = (RelativeLayout)findViewById(R.id.rootView);
        loadingView = (RelativeLayout)findViewById(R.id.loadingView);
        tvLoading = (TextView)findViewById(R.id.tvLoading);

        ivOMISwitch = (ImageView)findViewById(R.id.ivOMISwitch);
        // The eye-correction choice is global in VideoRotationFeeder, so the toggle shows whatever
        // was last chosen on any screen.
        if (VideoRotationFeeder.isUsingEye())
            ivOMISwitch.setImageResource(R.drawable.toggle_on);
        else
            ivOMISwitch.setImageResource(R.drawable.toggle_off);
        ivRotateAngle = (ImageView)findViewById(R.id.ivRotateAngle);
        ivRotateAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the angle on whichever renderer is showing; the large dewarp surface
                // becomes visible only in onOriginalDownloadComplete.
                if (gl360LargeDewarpSurfaceView.getVisibility() == View.VISIBLE)
                    gl360LargeDewarpRender.resetAngle();
                else
                    gl360Render.resetAngle();
            }
        });
        tvCurPreviewRes = (TextView)findViewById(R.id.tvCurPreviewRes);
        // The label starts at 720p because the preview files play first, and
        // onOriginalDownloadComplete switches it to 4K.
        String curPrevRes = getResources().getString(R.string.curPrevRes, "720p");
        tvCurPreviewRes.setText(curPrevRes);
        btnGetFullRes = (Button)findViewById(R.id.btnGetFullRes);

        btnPlay = (CustomImageButton)findViewById(R.id.btnPlay);
        btnPause = (CustomImageButton)findViewById(R.id.btnPause);
        btnSave = (CustomImageButton)findViewById(R.id.btnSave);
        tvCurrentTime = (TextView)findViewById(R.id.tvCurrentTime);
        tvTotalTime = (TextView)findViewById(R.id.tvTotalTime);
        seekBar = (SeekBar)findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing needReplay lets a later play resume from the chosen spot instead of
                // jumping back to 0.
                needReplay = false;
                // Progress is in milliseconds from the start of the current range, so 12500 seeks
                // to 12.5 s.
                double seekTime = (double)seekBar.getProgress() / 1000.0;
                if (largeDewarpAVPlayer != null)
                    largeDewarpAVPlayer.seek(seekTime);
                else
                    mAVPlayer.seek(seekTime);
            }
        });

        rangeSeekBar = (RangeSeekBar)findViewById(R.id.rangeSeekBar);
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {

            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue, boolean isSeekChanged) {
                double newTime = 0;
                if (isSeekChanged) {
                    newTime = (double)(((Integer)maxValue).intValue()) / 1000.0;
                    Integer startValue = (Integer)rangeSeekBar.getSelectedMinValue();
                    media.startTime = startValue.doubleValue() / 1000.0;
                    // With a min of 2000 and a max of 9500, startTime is 2.0 and duration is 7.5.
                    media.duration = newTime - media.startTime;
                } else {
                    newTime = (double)(((Integer)minValue).intValue()) / 1000.0;
                    media.startTime = newTime;
                    Integer endValue = (Integer) rangeSeekBar.getSelectedMaxValue();
                    media.duration = endValue.doubleValue() / 1000.0 - media.startTime;
                }

                // The new range is applied to the current player item, and the seek is relative to
                // the range start: 7.5 when the max thumb moved in the example above, 0 when the
                // min thumb moved.
                if (largeDewarpAVPlayer != null) {
                    AVPlayerItem currentPlayer = largeDewarpAVPlayer.getCurPlayItem();
                    currentPlayer.setStartTime(media.startTime);
                    currentPlayer.setEndTime(media.startTime + media.duration);
                    double seekTime = newTime - media.startTime;
                    largeDewarpAVPlayer.seek(seekTime);
                }
                else {
                    AVPlayerItem currentPlayer = mAVPlayer.getCurPlayItem();
                    currentPlayer.setStartTime(media.startTime);
                    currentPlayer.setEndTime(media.startTime + media.duration);
                    double seekTime = newTime - media.startTime;
                    mAVPlayer.seek(seekTime);
                }
                // The seek bar's max shrinks to the trimmed length, so its progress keeps counting
                // from the range start.
                int durationInMSec = (int)(media.duration * 1000);
                seekBar.setMax(durationInMSec);
                tvTotalTime.setText(timeToString(media.duration));
             }
        });

        rangeSeekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This listener fires on every layout pass; clearing the flag afterwards makes
                // preparation happen only once.
                if (doPrepareMediaWhenLayoutReady) {
                    loadingView.setVisibility(View.GONE);
                    tvLoading.setText("");
                    // The original is already on the phone, so the code takes the full-resolution
                    // path as if a download had just succeeded.
                    if (loadOriginalDirectly)
                        onOriginalDownloadComplete(0);
                    else
                        prepareMedia(media.cameraMedia.getPreFile(), media.cameraMedia.getEyeFile());
                    doPrepareMediaWhenLayoutReady = false;
                }
            }
        });

        gl360SurfaceView = (GL360SurfaceView)findViewById(R.id.gl360SurfaceView);
        // Preview renderer fed RGBA frames by the preview player's listener and drawn only on
        // request.
        gl360Render = new GL360Render(mContext, gl360SurfaceView, GL360Render.GL360ColorSpace.GL360_RGBA);
        gl360Render.registerListener(this);
        gl360SurfaceView.setEGLContextClientVersion(2);
        gl360SurfaceView.setRenderer(gl360Render);
        gl360SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes are given in dp and turned into pixels; at a density of 2.0 the 14x8 dp icon
        // becomes 28x16 px.
        iconW = (int)(14 * dm.density);
        iconH = (int)(8 * dm.density);
        iconX = (int)(15 * dm.density);
        iconY = (int)(10 * dm.density);
        originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
        scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        // Draws the first indicator at angle 0 with the normal radar icon.
        onAngleChanged(0f);

        gl360LargeDewarpSurfaceView = (GL360LargeDewarpSurfaceView)findViewById(R.id.gl360LargeDewarpSurfaceView);
        // Second renderer for the full-resolution player; its surface is handed to
        // LargeDewarpVideoPlayerItem in prepareOriginalMedia.
        gl360LargeDewarpRender = new GL360LargeDewarpRender(this, gl360LargeDewarpSurfaceView, null);
        gl360LargeDewarpRender.registerListener(this);
        gl360LargeDewarpSurfaceView.setEGLContextClientVersion(2);
        gl360LargeDewarpSurfaceView.setRenderer(gl360LargeDewarpRender);
        gl360LargeDewarpSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        gl360LargeDewarpSurfaceView.registerListener(this);

        // Monitor camera status
        myCameraStatusListener = new SimpleCameraStatusListener() {
            @Override public void detectCameraOffline(Camera camera) {
                // Ignored while rendering or in the background; onResume checks the camera again
                // when the screen returns.
                if (!isGeneratingVideo && isTopActivity)
                    onCameraOffline();
            }
        };
        CameraSystem.registerListener(myCameraStatusListener);

        tvLoading.setText(getString(R.string.downloading) + "...0%");
        // An empty original path sends this screen to fetch preview files first; progress is a
        // fraction, so 0.374 shows as 37%.
        if (media.cameraMedia.getOriFile().compareTo("") == 0) {
            int prepareRes = media.cameraMedia.downloadPreFiles(new CameraMedia.DownloadProgress() {
                @Override public void onUpdate(float fProgress) {
                    String strLoading = String.format("%s...%d%%", getString(R.string.downloading), (int)(fProgress * 100));
                    tvLoading.setText(strLoading);
                }
                @Override public void onDone(int resultCode, CameraMedia SrcMedia) {
                    // gl360Render is null only after releaseResource, so a download that ends
                    // after the user has left is ignored.
                    if (gl360Render == null)
                        return;

                    loadingView.setVisibility(View.GONE);
                    tvLoading.setText("");
                    // Result 0 prepares the preview; any other code shows a dialog whose OK leaves
                    // the screen.
                    if (resultCode == 0) {
                        prepareMedia(SrcMedia.getPreFile(), SrcMedia.getEyeFile());
                    }
                    else {
                        CommonUiUtil.showAlertDlg(MVideoViewerActivity.this, R.string.videoPreviewfailMsg, android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialogInterface, int i) {
                                onBackClicked(null);
                            }
                        });
                    }
                }
            });
            // When nothing needs downloading, preparation goes through the layout listener instead
            // of onDone.
            if (prepareRes == RESULT_NO_NEED_DOWNLOAD) {
                doPrepareMediaWhenLayoutReady = true;
            }
        }
        else {
            loadOriginalDirectly = true;
            doPrepareMediaWhenLayoutReady = true;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // camera going offline is ignored while generating video
        if (CameraSystem.getCamera().isOnline() || isGeneratingVideo)
            isTopActivity = true;
        else
            onCameraOffline();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag before pausing means offline events while hidden are left to the
        // onResume check.
        isTopActivity = false;
        onPauseClicked(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        // These four result codes from TransferActivity are released and passed on to the caller,
        // with data where given; any other code leaves this screen open.
        if (resultCode == -41000000) {
            releaseResource();
            setResult(-41000000);
            finish();
        }
        else if (resultCode == 21000000) {
            releaseResource();
            setResult(21000000, data);
            finish();
        }
        else if (resultCode == 21000002) {
            releaseResource();
            setResult(21000002, data);
            finish();
        }
        else if (resultCode == 21000003) {
            releaseResource();
            setResult(21000003, data);
            finish();
        }
    }

    private void onCameraOffline() {
        // The dialog cannot be cancelled, so OK is the only way on; it releases resources and
        // returns -41000000.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.cameraOfflineDuringEdit).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                releaseResource();
                setResult(-41000000);
                finish();
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).show();
    }

    /**
     * Builds the preview pipeline: frames go to gl360Render, time updates move the seek bar in
     * milliseconds, and reaching the end sets needReplay and pauses.
     */
    private void prepareMedia(String fileOMI, String fileEye) {
        btnSave.setVisibility(View.VISIBLE);

       SimpleAVPlayerListener listener = new SimpleAVPlayerListener() {
            @Override public void videoFrameUpdated(byte[] pixels, int width, int height) {
                // Frames can still arrive after releaseResource has cleared the renderer, hence
                // the null check.
                if (gl360Render != null)
                    gl360Render.setRawDataRGB(pixels, width, height);
            }

            @Override public void videoPlayTimeUpdated(double curTime) {
                seekBar.setProgress((int)(curTime * 1000));
                tvCurrentTime.setText(timeToString(curTime));
            }

            @Override public void videoPlayToEnd() {
                needReplay = true;
                if (mAVPlayer != null)
                    onPauseClicked(null);
            }
        };

        mAVPlayer = new AVPlayerObject();
        mAVPlayer.setVideoOutput(listener);

        Camera camera = CameraSystem.getCamera();
        // The preview lens circle comes from the camera and is dewarped to the app's suggested
        // preview size; the time range comes from media, and the eye offset lines up the eye file.
        MS360CircleInfo preview360Cicle = new MS360CircleInfo();
        preview360Cicle.centerX = camera.getPreviewCenterX();
        preview360Cicle.centerY = camera.getPreviewCenterY();
        preview360Cicle.radius = camera.getPreviewCenterRadious();
        int width = AppSystem.getSuggestPreviewDewarpWidth();
        int height = AppSystem.getSuggestPreviewDewarpHeight();
        double startTime = media.startTime;
        double endTime = media.startTime + media.duration;
        double srcEyeOffsetTime = media.cameraMedia.getEyeFileOffsetTime();
        playerItem = new VideoDewarpPlayerItem(fileOMI, fileEye, width, height, preview360Cicle, startTime, endTime, 0.0, srcEyeOffsetTime);
        mAVPlayer.setPlayerItem(playerItem);

        // The player's duration sets both bars in milliseconds, so 30.4 s gives a range of 0 to
        // 30400; requestLayout makes the range bar redraw.
        double duration = mAVPlayer.getDuration();
        int durationInMSec = (int)(duration * 1000);
        seekBar.setMax(durationInMSec);
        rangeSeekBar.setRangeValues(0, durationInMSec);
        rangeSeekBar.requestLayout();
        tvTotalTime.setText(timeToString(duration));

        // get background images for rangeSeekBar
        mediaThumbnailUtil = new MediaThumbnailUtil(this);
        prepareAllThumbnail();
    }

    /**
     * Builds the full-resolution player; videoFrameUpdated stays empty because the item is given
     * gl360LargeDewarpSurfaceView to draw on.
     */
    private void prepareOriginalMedia(String fileOMI, String fileEye) {
        btnSave.setVisibility(View.VISIBLE);

        // preview with original video
        SimpleAVPlayerListener listener = new SimpleAVPlayerListener() {
            @Override public void videoFrameUpdated(byte[] pixels, int width, int height) {
            }

            @Override public void videoPlayTimeUpdated(double curTime) {
                seekBar.setProgress((int)(curTime * 1000));
                tvCurrentTime.setText(timeToString(curTime));
            }

            @Override public void videoPlayToEnd() {
                needReplay = true;
                if (largeDewarpAVPlayer != null)
                    onPauseClicked(null);
            }
        };

        largeDewarpAVPlayer = new AVPlayerObject();
        largeDewarpAVPlayer.setVideoOutput(listener);

        largeDewarpPlayerItem = new LargeDewarpVideoPlayerItem(fileOMI, gl360LargeDewarpSurfaceView, fileEye);
        largeDewarpAVPlayer.setPlayerItem(largeDewarpPlayerItem);

        double duration = largeDewarpAVPlayer.getDuration();
        int durationInMSec = (int)(duration * 1000);
        seekBar.setMax(durationInMSec);
        rangeSeekBar.setRangeValues(0, durationInMSec);
        rangeSeekBar.requestLayout();
        tvTotalTime.setText(timeToString(duration));

        // get background images for rangeSeekBar
        if (loadOriginalDirectly) {
            mediaThumbnailUtil = new MediaThumbnailUtil(this);
            prepareAllThumbnail();
        }
    }

    /**
     * Queues thumbnails evenly over the clip: a bar 1000 px wide with 96 px thumbs gives 1000/96+1
     * = 11 of them, taken every duration/11 seconds from 0, with 5 s used when no player exists.
     */
    void prepareAllThumbnail() {
        rangeSeekBar.clearBackgroundImage();
        int size = rangeSeekBar.getThumbImageHeight();
        int thumbCnt = rangeSeekBar.getRangeSeekBarWidth() / size + 1;
        double duration = 5.;
        if (largeDewarpAVPlayer != null)
            duration = largeDewarpAVPlayer.getDuration();
        else if (mAVPlayer != null)
            duration = mAVPlayer.getDuration();
        double timeInterval = duration / thumbCnt;

        CameraMedia cameraMedia = media.cameraMedia;
        double time = 0.0;
        for (int i = 0; i < thumbCnt; i++) {
            // Every thumbnail is cut from the preview file as a square of the thumb height.
            mediaThumbnailUtil.queueGetVideoThumb(cameraMedia.getPreFile(), time, null,
                    cameraMedia.getEyeFile(), cameraMedia.getEyeFileOffsetTime(), size, size);
            time += timeInterval;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the camera listener also when the screen is destroyed without its own
        // release, e.g. when it is recreated.
        CameraSystem.unregisterListener(myCameraStatusListener);
        super.onDestroy();
    }

    /**
     * Every exit path calls this before finish; it stops the camera listener and all downloads,
     * then frees renderers and players, and clearing gl360Render is what late download callbacks
     * check.
     */
    private void releaseResource() {
        CameraSystem.unregisterListener(myCameraStatusListener);
        CameraSystem.getCamera().cancelAllDownloads();

        rangeSeekBar.clearBackgroundImage();
        gl360Render.unregisterListener(this);
        gl360Render.releaseResource();
        gl360Render = null;
        gl360SurfaceView = null;

        gl360LargeDewarpRender.unregisterListener(this);
        gl360LargeDewarpRender.releaseResource();
        gl360LargeDewarpRender = null;
        gl360LargeDewarpSurfaceView = null;

        if (mAVPlayer != null) {
            mAVPlayer.releaseResource();
            mAVPlayer = null;
        }
        if (largeDewarpAVPlayer != null) {
            largeDewarpAVPlayer.releaseResource();
            largeDewarpAVPlayer = null;
        }
        if (mediaThumbnailUtil != null) {
            mediaThumbnailUtil.releaseResouse();
        }
    }

    /**
     * Rounds to the nearest second, then splits it into minutes and seconds: 75.6 gives 76, shown
     * as 01:16, and minutes are not capped, so 3725 gives 62:05.
     */
    private String timeToString(double time) {
        int totalSec = (int)(time + 0.5);
        int min = totalSec / 60;
        int sec = totalSec - min * 60;
        return String.format("%02d:%02d", min, sec);
    }

    /**
     * Frees the preview player, keeps the screen on, shows a progress view sized by an estimate
     * from GenVideoTimeUtil, then downloads every original file and starts generateVideo.
     */
    private void downloadOriginalVideo(GenVideoTimeUtil.VIDEO_SIZE requestedSize) {

        if (mAVPlayer != null) {
            mAVPlayer.releaseResource();
            mAVPlayer = null;
        }

        // keep screen turned on while generating video
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int totalSec = GenVideoTimeUtil.measureGenerateTime(generationDuration, requestedSize);
        genVideoProgressView = new GenerateVideoProgressView(mContext, 1, totalSec);
        // Merge and square saves switch the progress view to their own modes; other sizes keep the
        // default.
        if (requestedSize == GenVideoTimeUtil.VIDEO_SIZE.MERGE) {
            genVideoProgressView.set4CutAndGlue();
        }
        else if (requestedSize == GenVideoTimeUtil.VIDEO_SIZE.SQUARE_1024) {
            genVideoProgressView.set4Square();
        }
        rootView.addView(genVideoProgressView);

        int prepareAllOriFileRet = media.cameraMedia.downloadAllOriFiles(new CameraMedia.DownloadProgress() {
            @Override public void onUpdate(float fProgress) {
                if (genVideoProgressView != null)
                    genVideoProgressView.updateDownloadProgress(fProgress);
            }

            @Override public void onDone(int error, CameraMedia srcMedia) {
                // Rendering starts only on error 0 and only while the progress view exists, since
                // closing that view clears it.
                if (error == 0 && genVideoProgressView != null) {
                    genVideoProgressView.updateDownloadProgressComplete();

                    // start generate video
                    generateVideo();
                }
            }
        });
        // The same start is run at once when the originals are already local.
        if (prepareAllOriFileRet == RESULT_NO_NEED_DOWNLOAD && genVideoProgressView != null) {
            genVideoProgressView.updateDownloadProgressComplete();

            // start generate video
            generateVideo();
        }
    }

    /**
     * Runs synchronously on the caller's thread: it builds a free name like clip_org.MP4, then
     * clip_org-1.MP4, clip_org-2.MP4 and so on, and writes the trimmed original with the eye file
     * glued in; the media name must contain a dot.
     */
    private void cutAndGlue() {
        // output file name
        Holder<String> outputFolder = new Holder<>();
        StorageUtil.getTargetMediaPath(mContext, true, 4096, outputFolder);
        String path = media.cameraMedia.getName();
        int dot = path.lastIndexOf(".");
        String baseName = path.substring(0, dot);
        String baseFullPath = outputFolder.get() + "/" + baseName;
        String targetName = baseFullPath + "_org";
        String outputPath = targetName + ".MP4";
        if (new File(outputPath).exists()) {
            File file = new File(outputPath);
            for(int index = 1; file.exists(); index++) {
                outputPath = String.format("%s-%d%s", targetName, index, ".MP4");
                file = new File(outputPath);
            }
        }

        // temporal output folder
        StorageUtil.getTargetDataPath(mContext, "Working", 4096, outputFolder);
        String workingPath = outputFolder.get();

        // source files
        String oriFile = media.cameraMedia.getOriFile();
        String eyeFile = media.cameraMedia.getEyeFile();

        // The trim is taken from the range bar only when a thumb has left its end; otherwise the
        // start is 0 and the end is media.duration.
        double startTime = 0.;
        if (rangeSeekBar.getSelectedMinValue() != rangeSeekBar.getAbsoluteMinValue()) {
            Integer startValue = (Integer)rangeSeekBar.getSelectedMinValue();
            startTime = startValue.doubleValue() / 1000.0;
        }
        double endTime = media.duration;
        if (rangeSeekBar.getSelectedMaxValue() != rangeSeekBar.getAbsoluteMaxValue()) {
            Integer endValue = (Integer)(rangeSeekBar.getSelectedMaxValue());
            endTime = endValue.doubleValue() / 1000.0;
        }
        // Analytics event; any failure to build or send it is ignored.
        try {
            AppSystem.getMixpanel().track("Moment video cut page", new JSONObject().put("Action", "save").put("startTime", startTime).put("endTime", endTime).put("resolution", 2016));
        } catch (Exception e) {
        }

        // A negative result shows the failed state and leaves the progress view up for the user to
        // close; otherwise the path is passed to MMainActivity and the screen closes with
        // 21000002.
        int result = Video360Util._cutOMIVideoAndGlueEye(outputPath, oriFile, eyeFile, workingPath, startTime, endTime);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (result < 0)
            genVideoProgressView.updateGenVideoFailed();
        else {
            genVideoProgressView.updateGenVideoProgressComplete();
            rootView.removeView(genVideoProgressView);
            genVideoProgressView = null;
            MMainActivity.setGeneratedFilePath(outputPath);
            releaseResource();
            setResult(21000002);
            finish();
        }
    }

    private void generateVideo() {
        // A height of 0 is only set by onMergeClicked.
        if ( dstHeight == 0) {  // cut and glue
            cutAndGlue();
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // Any other size is rendered 1000 ms later on the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _generateVideo();
            }
        }, 1000);
    }

    /**
     * Starts rendering at dstWidth by dstHeight; the listener moves the progress view, records the
     * time taken and closes the screen on success, or logs and shows the failed state on failure.
     */
    private void _generateVideo() {
        isGeneratingVideo = true;

        // output file name
        Holder<String> outputFolder = new Holder<>();
        StorageUtil.getTargetMediaPath(mContext, true, 4096, outputFolder);
        String path = media.cameraMedia.getName();
        int dot = path.lastIndexOf(".");
        String baseName = path.substring(0, dot);
        String baseFullPath = outputFolder.get() + "/" + baseName;
        String targetName;
        // Heights other than 1080, 1440 and 2160, which means the 1024 square, get the _square
        // suffix; names clash-check the same way as in cutAndGlue.
        if (dstHeight == 1080)
            targetName = baseFullPath + "_1080P";
        else if (dstHeight == 1440)
            targetName = baseFullPath + "_1440P";
        else if (dstHeight == 2160)
            targetName = baseFullPath + "_4K";
        else
            targetName = baseFullPath + "_square";
        String outputPath = targetName + ".MP4";
        if (new File(outputPath).exists()) {
            File file = new File(outputPath);
            for(int index = 1; file.exists(); index++) {
                outputPath = String.format("%s-%d%s", targetName, index, ".MP4");
                file = new File(outputPath);
            }
        }

        int bitrate = AppSystem.getSuggestedBitRate(dstHeight);
        generator = new V360Generator(mContext, outputPath, dstWidth, dstHeight, bitrate);
        generator.setListener(new V360Generator.Listener() {
            @Override public void progressUpdated(int index, int elapsedTimeInSec, int totalIndex, int totalTimeInSec) {
                if (genVideoProgressView != null)
                    genVideoProgressView.updateGenVideoProgress(elapsedTimeInSec, totalTimeInSec);
            }

            @Override public void videoGenerated(String generatedFilePath) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                genVideoProgressView.updateGenVideoProgressComplete();
                rootView.removeView(genVideoProgressView);
                genVideoProgressView = null;

                long generationTime = System.currentTimeMillis();
                int generationSec = (int)((generationTime - startGenerationTime) / 1000);
                // Maps the height back to a size so the measured time is stored for the right
                // estimate; any other height counts as 1080P.
                GenVideoTimeUtil.VIDEO_SIZE videoSize = GenVideoTimeUtil.VIDEO_SIZE.SIZE_1080P;
                if (dstHeight == 1440)
                    videoSize = GenVideoTimeUtil.VIDEO_SIZE.SIZE_1440P;
                else if (dstHeight == 2160)
                    videoSize = GenVideoTimeUtil.VIDEO_SIZE.SIZE_4K;
                else if (dstHeight == 1024)
                    videoSize = GenVideoTimeUtil.VIDEO_SIZE.SQUARE_1024;
                GenVideoTimeUtil.setGenerateTime(generationSec, generationDuration, videoSize);

                MMainActivity.setGeneratedFilePath(generatedFilePath);
                releaseResource();
                setResult(21000000);
                finish();
            }

            @Override public void failed(int errorCode) {
                LogSystem.e(TAG, "videoGenerated failed: " + errorCode);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                genVideoProgressView.updateGenVideoFailed();
            }
        });

        generator.setPeriod(media.cameraMedia.getTime(), 0L);

        String oriFile = media.cameraMedia.getOriFile();
        String preFile = media.cameraMedia.getPreFile();
        String eyeFile = media.cameraMedia.getEyeFile();

        double startTime = 0.;
        if (rangeSeekBar.getSelectedMinValue() != rangeSeekBar.getAbsoluteMinValue()) {
            Integer startValue = (Integer)rangeSeekBar.getSelectedMinValue();
            startTime = startValue.doubleValue() / 1000.0;
        }
        double endTime = media.duration;
        if (rangeSeekBar.getSelectedMaxValue() != rangeSeekBar.getAbsoluteMaxValue()) {
            Integer endValue = (Integer)(rangeSeekBar.getSelectedMaxValue());
            endTime = endValue.doubleValue() / 1000.0;
        }
        try {
            AppSystem.getMixpanel().track("Moment video cut page", new JSONObject().put("Action", "save").put("startTime", startTime).put("endTime", endTime).put("resolution", dstHeight));
        } catch (Exception e) {
        }

        boolean skipCorrection = false;
        // Eye time is offset plus start, so an offset of 0.3 and a start of 2.0 read the eye file
        // from 2.3 s.
        double eyeStartTime = media.cameraMedia.getEyeFileOffsetTime() + startTime;
        generator.addVideoSrc(oriFile, preFile, startTime, endTime, eyeFile, eyeStartTime, skipCorrection);
        // Only one source is added, so generation is closed right after it.
        generator.closeVideoGeneration();

        // The time is recorded after queuing; rendering carries on and reports back through the
        // listener.
        startGenerationTime = System.currentTimeMillis();
    }

    /**
     * Draws the current icon into a 44 dp square, then rotates that square by fDegree around its
     * 22 dp center into a new bitmap, so the icon circles the middle of the indicator.
     */
    @Override public void onAngleChanged(float fDegree) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int totalSize = (int)(44 * dm.density);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap outputBmp = Bitmap.createBitmap(totalSize, totalSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBmp);
        canvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        int center = (int)(22 * dm.density);
        matrix.setRotate(fDegree, center, center);
        Bitmap resultBitmap = Bitmap.createBitmap(totalSize, totalSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(outputBmp, matrix, paint);

        ivRotateAngle.setImageBitmap(resultBitmap);
    }

    /**
     * Picks the icon by opening: 15 or more gives wide, 4 to 14 normal, below 4 narrow, so 10
     * gives normal; the chosen icon and placement stay in the fields for later onAngleChanged
     * calls.
     */
    @Override public void onOvertureChanged(float angle, int overture) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int totalSize = (int)(44 * dm.density);
        int center = (int)(22 * dm.density);

        if (overture >= 15) {
            iconW = (int)(20 * dm.density);
            iconH = (int)(8 * dm.density);
            iconX = (int)(12 * dm.density);
            iconY = (int)(10 * dm.density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_wide);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }
        else if (overture >= 4) {
            iconW = (int)(14 * dm.density);
            iconH = (int)(8 * dm.density);
            iconX = (int)(15 * dm.density);
            iconY = (int)(10 * dm.density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }
        else {
            iconW = (int)(8 * dm.density);
            iconH = (int)(8 * dm.density);
            iconX = (int)(18 * dm.density);
            iconY = (int)(10 * dm.density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_narrow);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap outputBmp = Bitmap.createBitmap(totalSize, totalSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBmp);
        canvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        matrix.setRotate(angle, center, center);
        Bitmap resultBitmap = Bitmap.createBitmap(totalSize, totalSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(outputBmp, matrix, paint);

        ivRotateAngle.setImageBitmap(resultBitmap);
    }

    @Override public void onScreenSingleTap() {
        Log.e(TAG, "onScreenSingleTap: ");
    }

    @Override
    public void onBackPressed() {
        onBackClicked(null);
    }

    public void onBackClicked(View v) {
        // Back does nothing while the progress view is up; the user must close it first.
        if (genVideoProgressView != null)
            return;

        releaseResource();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Hands the media and trimmed range to TransferActivity through its static fields before
     * starting it, and its result comes back in onActivityResult.
     */
    public void onSaveClicked(View v) {
        List<SrcMedia> mediaList = new ArrayList<SrcMedia>();
        mediaList.add(media);
        TransferActivity.setSrcMediaList(mediaList);

        double startTime = 0.;
        if (rangeSeekBar.getSelectedMinValue() != rangeSeekBar.getAbsoluteMinValue()) {
            Integer startValue = (Integer)rangeSeekBar.getSelectedMinValue();
            startTime = startValue.doubleValue() / 1000.0;
        }
        double endTime = media.duration;
        if (rangeSeekBar.getSelectedMaxValue() != rangeSeekBar.getAbsoluteMaxValue()) {
            Integer endValue = (Integer)(rangeSeekBar.getSelectedMaxValue());
            endTime = endValue.doubleValue() / 1000.0;
        }
        TransferActivity.setSingleVideoInfo(startTime, endTime);
        TransferActivity.transferMode = TransferActivity.TRANSFER_MODE.TRANSFER_MODE_SINGLE;
        Intent intent = new Intent(mContext, TransferActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onLoadingViewBackgroundClicked(View v) {
    }

    /**
     * After the clip has played to the end, play seeks to 0 first.
     */
    public void onPlayClicked(View v) {
        isPlaying = true;
        if (largeDewarpAVPlayer != null) {
            if (needReplay) {
                largeDewarpAVPlayer.seek(0.0);
                needReplay = false;
            }
            largeDewarpAVPlayer.play();
        }
        else if (mAVPlayer != null) {
            if (needReplay) {
                mAVPlayer.seek(0.0);
                needReplay = false;
            }
            mAVPlayer.play();
        }
        updateButtonState();
    }

    /**
     * Also called from onPause and from the end-of-clip callbacks, which keeps the buttons in step
     * with the player.
     */
    public void onPauseClicked(View v) {
        isPlaying = false;
        if (largeDewarpAVPlayer != null) {
            largeDewarpAVPlayer.pause();
        }
        else if (mAVPlayer != null) {
            mAVPlayer.pause();
        }
        updateButtonState();
    }

    /**
     * Flips the global eye-correction flag, applies it to the player in use, and covers the screen
     * with the loading view for 1000 ms.
     */
    public void onOMISwitchClicked(View v) {
        loadingView.setVisibility(View.VISIBLE);

        if (VideoRotationFeeder.isUsingEye()) {
            VideoRotationFeeder.enableToUseEye(false);
            if (largeDewarpAVPlayer != null)
                largeDewarpAVPlayer.setCorrectionEffect(false);
            else if (mAVPlayer != null)
                mAVPlayer.setCorrectionEffect(false);
            ivOMISwitch.setImageResource(R.drawable.toggle_off);
        }
        else {
            VideoRotationFeeder.enableToUseEye(true);
            if (largeDewarpAVPlayer != null)
                largeDewarpAVPlayer.setCorrectionEffect(true);
            else if (mAVPlayer != null)
                mAVPlayer.setCorrectionEffect(true);
            ivOMISwitch.setImageResource(R.drawable.toggle_on);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                loadingView.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Only one of play and pause is visible, following isPlaying.
     */
    private void updateButtonState() {
        if (isPlaying) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.VISIBLE);
        }
        else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.INVISIBLE);
        }
    }

    public void videoCropClicked(View v) {
        // Devices without 1024x1024 support get an error dialog and no save.
        if (!AppSystem.is1024x1024Supported()) {
            CommonUiUtil.showAlertDlg(this, R.string.errCannotSupport);
            return;
        }

        try {
            AppSystem.getMixpanel().track("Moment video cut page", new JSONObject().put("Action", "crop"));
        } catch (Exception e) {
        }

        dstWidth = 1024;
        dstHeight = 1024;
        downloadOriginalVideo(GenVideoTimeUtil.VIDEO_SIZE.SQUARE_1024);
    }

    /**
     * Pauses and hides the preview, then downloads this clip's original; progress shows the
     * current file's fraction as a percent.
     */
    public void onGetFullResolutionClicked(View v) {
        onPauseClicked(null);

        gl360SurfaceView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        onAngleChanged(0.f);

        List<CameraMedia> mediaList = new ArrayList<>();
        mediaList.add(media.cameraMedia);
        int prepareAllOriFileRet = CameraSystem.getCamera().downloadOriFiles(mediaList, new Camera.MediaDownloadProgress() {

            @Override public void onUpdate(int index, int totalCount, float currentProgress, float totalProgress) {
                String strLoading = String.format("%s...%d%%", getString(R.string.downloading), (int)(currentProgress * 100));
                tvLoading.setText(strLoading);
            }

            @Override public void onDone(int error, List<CameraMedia> srcMedias) {
                onOriginalDownloadComplete(error);
            }
        });

        // When the original is already local, completion runs at once with no error.
        if (prepareAllOriFileRet == RESULT_NO_NEED_DOWNLOAD) {
            onOriginalDownloadComplete(0);
        }
    }

    /**
     * Switches the view to the full-resolution surface and label even on error, then shows a
     * dialog for a negative error or builds the full-resolution player; mAVPlayer is not freed
     * here, but the controls now use largeDewarpAVPlayer.
     */
    void onOriginalDownloadComplete(int error) {
        if (loadOriginalDirectly)
            gl360SurfaceView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.GONE);

        btnGetFullRes.setVisibility(View.INVISIBLE);
        gl360LargeDewarpSurfaceView.setVisibility(View.VISIBLE);
        String curPrevRes = getResources().getString(R.string.curPrevRes, "4K");
        tvCurPreviewRes.setText(curPrevRes);

        if (error < 0) {
            CommonUiUtil.showAlertDlg(MVideoViewerActivity.this, R.string.videoPreviewfailMsg, android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onBackClicked(null);
                }
            });
        } else {
            prepareOriginalMedia(media.cameraMedia.getOriFile(), media.cameraMedia.getEyeFile());
        }
    }

    public void onResolutionViewBGClicked(View v) {
        rootView.removeView(selectResolutionView);
    }

    public void onResolution1080PClicked(View v) {
        // Sizes above the device's supported recording height are ignored, and the chooser stays
        // open.
        if (AppSystem.getSupportedRecordingHeight() < 1080)
            return;
        rootView.removeView(selectResolutionView);
        dstWidth = 1920;
        dstHeight = 1080;
        downloadOriginalVideo(GenVideoTimeUtil.VIDEO_SIZE.SIZE_1080P);
    }

    public void onResolution1440PClicked(View v) {
        if (AppSystem.getSupportedRecordingHeight() < 1440)
            return;
        rootView.removeView(selectResolutionView);
        dstWidth = 2560;
        dstHeight = 1440;
        downloadOriginalVideo(GenVideoTimeUtil.VIDEO_SIZE.SIZE_1440P);
    }

    public void onResolution2160PClicked(View v) {
        if (AppSystem.getSupportedRecordingHeight() < 2160)
            return;
        rootView.removeView(selectResolutionView);
        dstWidth = 3840;
        dstHeight = 2160;
        downloadOriginalVideo(GenVideoTimeUtil.VIDEO_SIZE.SIZE_4K);
    }

    public void onMergeClicked(View v) {
        rootView.removeView(selectResolutionView);
        // A height of 0 makes generateVideo pick cut-and-glue.
        dstWidth = 0;
        dstHeight = 0;
        downloadOriginalVideo(GenVideoTimeUtil.VIDEO_SIZE.MERGE);
    }

    public void onResolutionCancelClicked(View v) {
        rootView.removeView(selectResolutionView);
    }

    public void onGenVideoProgressBGClicked(View v) {
    }

    /**
     * This cancels downloads and aborts generation. The preview item is restored if the preview
     * player still exists, and the preview player is rebuilt if it was released for the save.
     */
    public void onGenVideoProgressCloseClicked(View v) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        CameraSystem.getCamera().cancelAllDownloads();
        // Only a started render is aborted; mAVPlayer is normally null here because
        // downloadOriginalVideo freed it.
        if (generator != null) {
            generator.abort();
            if (mAVPlayer != null)
                mAVPlayer.setPlayerItem(playerItem);
        }
        rootView.removeView(genVideoProgressView);
        genVideoProgressView = null;
        // When the save freed the preview player and no original was loaded directly, the range is
        // reset to -1 and the preview and its thumbnails are built again.
        if (mAVPlayer == null && largeDewarpAVPlayer == null && !loadOriginalDirectly) {
            if (mediaThumbnailUtil != null)
                mediaThumbnailUtil.releaseResouse();
            media.startTime = -1;
            media.duration = -1;
            prepareMedia(media.cameraMedia.getPreFile(), media.cameraMedia.getEyeFile());
        }
    }

    /**
     * Thumbnails are appended to the bar in the order they arrive.
     */
    @Override public void mediaThumbnailFetched(Bitmap src, String preFile, double time, Object tag) {
        rangeSeekBar.addBackgroundImage(src);
        rangeSeekBar.invalidate();
    }

    @Override public void mediaThumbnailFetcheFailed(int error, String preFile, double time, Object tag) {
    }

}
