/*
 * Drives a screen for trimming a sequence of 360 videos and photos, either as one combined
 * timeline or one clip at a time. The source list and the calling preview screen are handed in
 * through static fields before launch. Their media are turned into dewarping player items whose
 * decoded frames go to a GL renderer and whose play time drives the seek bar. Picking a cell
 * switches to single mode, where a range bar edits that clip's start time and duration.
 * Asynchronous thumbnail results go to the combined strip or the range bar background depending on
 * the mode, and leaving writes the edited list back to the preview screen.
 */
package com.obrorex.app.omiStudio.ui.moment.integratedCutter;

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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.moment.preview.PreviewActivity;
import com.obrorex.app.omiStudio.ui.util.GL360Render;
import com.obrorex.app.omiStudio.ui.util.GL360SurfaceView;
import com.obrorex.player.AVPlayer;
import com.obrorex.player.AVPlayerItem;
import com.obrorex.player.AVPlayerObject;
import com.obrorex.player.PhotoDewarpPlayerItem;
import com.obrorex.player.SimpleAVPlayerListener;
import com.obrorex.player.VideoDewarpPlayerItem;
import com.obrorex.support._360.MS360CircleInfo;
import com.obrorex.support._360.MediaThumbnailUtil;
import com.obrorex.support._360.VideoRotationFeeder;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.ui.rangeseekbar.RangeSeekBar;

import java.util.ArrayList;
import java.util.List;

public class IntegratedCutterActivity extends AppCompatActivity implements ResultCodes , GL360Render.GL360RenderListener , MediaThumbnailUtil.MediaThumbnaiListener{

    private static final String TAG = "IntegrateCutterActivity";

    /**
     * Set together with the source list by setSrcMediaList; onBackClicked calls it unguarded, so
     * it must be set before this screen is opened.
     */
    private static PreviewActivity previewActivity = null;

    /* Orig state */
    private static List<SrcMedia> allSrcMediaList = null;
    /**
     * Holds the camera media of each source in the same order as the source list, so one index
     * refers to the same media in both lists and in the player item list.
     */
    private ArrayList<CameraMedia> allCameraMediaList = new ArrayList<>() ;
    /**
     * Rebuilt by preparePlayerItemList with one item per source in source order; single mode plays
     * just the entry at the selected index.
     */
    private ArrayList<AVPlayerItem> playerItemList = new ArrayList<>();

    /* Live Camera state */
    private CameraSystem.CameraStatusListener myCameraStatusListener = null;
    /**
     * True only between a successful onResume and onPause, so the camera-offline dialog is raised
     * only while this screen is in front.
     */
    private boolean isTopActivity = false;

    /**
     * INTEGRATED plays every item back to back and fills the thumbnail strip; SINGLE plays one
     * item and feeds the range bar.
     */
    enum Mode {INTEGRATED , SINGLE}
    Mode mode = null;
    Context mContext = null;
    AVPlayer mAVPlayer = null;
    boolean isPlaying = false;

    int suggestWidth = 0;
    int suggestHeight = 0;

    RecyclerView recyclerView = null;
    MediaThumbnailUtil mediaThumbnailUtil = null;
    /**
     * Set when an auto-picking group exists at creation; onResume then rebuilds the media once
     * that group has been cleared.
     */
    boolean delayPrepareMedia = false;

    /**
     * Index of the clip being trimmed in single mode, and -1 while the combined timeline is shown.
     */
    int curSelectedIndex = -1;

    IcRecyclerAdapter icRecyclerAdapter;

    // UI Views
    RelativeLayout loadingView;
    TextView tvLoading;

    RelativeLayout thumbnailLayout;
    RelativeLayout cutterLayout;

    LinearLayout thumbnailContainer;

    RelativeLayout rlSelectAll;
    TextView tvPreviewRes;
    CustomImageButton btnBack;

    CustomImageButton btnPlay;
    CustomImageButton btnPause;
    TextView tvCurrentTime;
    TextView tvTotalTime;
    SeekBar seekBar;
    RangeSeekBar rangeSeekBar;

    ImageView ivOMISwitch;
    ImageView ivRotateAngle;

    GL360SurfaceView gl360SurfaceView;
    GL360Render gl360Render;

    /**
     * The radar icon bitmap and its size and offset inside the 44dp angle image, in pixels;
     * onOvertureChanged swaps them for wide, normal or narrow variants.
     */
    Bitmap originalAngleImage ;
    Bitmap scaledAngleImage;
    int iconW;
    int iconH;
    int iconX;
    int iconY;

    /**
     * The order of steps matters: the angle bitmap must be scaled before onAngleChanged draws it,
     * the camera media list must be filled before prepareMedia requests thumbnails from it, and
     * resetPlayer needs the player that prepareMedia creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_integrated_cutter);

        mode = Mode.INTEGRATED;
        mContext = this;

        suggestWidth = AppSystem.getSuggestPreviewDewarpWidth();
        suggestHeight = AppSystem.getSuggestPreviewDewarpHeight();

        thumbnailLayout = (RelativeLayout) findViewById(R.id.thumbnailLayout);
        thumbnailContainer = (LinearLayout) findViewById(R.id.thumbnailContainer);

        cutterLayout = (RelativeLayout) findViewById(R.id.cutterLayout);

        loadingView = (RelativeLayout) findViewById(R.id.loadingView);
        tvLoading = (TextView) findViewById(R.id.tvLoading);

        ivOMISwitch = (ImageView) findViewById(R.id.ivOMISwitch);
        // The toggle shows the global eye setting at start, since onOMISwitchClicked changes it
        // for the whole process and not only for this screen.
        if (VideoRotationFeeder.isUsingEye()) {
            ivOMISwitch.setImageResource(R.drawable.toggle_on);
        } else {
            ivOMISwitch.setImageResource(R.drawable.toggle_off);
        }

        ivRotateAngle = (ImageView) findViewById(R.id.ivRotateAngle);
        ivRotateAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gl360Render.resetAngle();
            }
        });

        rlSelectAll = (RelativeLayout) findViewById(R.id.selectAll);
        tvPreviewRes = (TextView) findViewById(R.id.tvPreviewRes);
        String curPrevRes = getResources().getString(R.string.curPrevRes, "720p");
        tvPreviewRes.setText(curPrevRes);

        btnBack = (CustomImageButton) findViewById(R.id.btnBack);

        // While an auto-picking group exists the back button stays off and the media are rebuilt
        // later in onResume.
        if (null != SrcDateGroup.autoPickingGroup) {
            btnBack.setEnabled(false);
            delayPrepareMedia = true;
        }

        btnPlay = (CustomImageButton) findViewById(R.id.btnPlay);
        btnPause = (CustomImageButton) findViewById(R.id.btnPause);
        tvCurrentTime = (TextView) findViewById(R.id.tvCurrentTime);
        tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);

        seekBar = (SeekBar)findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Seeks only when the drag ends, not on every progress change; progress is in
            // milliseconds, so 2500 becomes a seek to 2.5 seconds.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                double curVal = (double)progress / 1000.0d;
                mAVPlayer.seek(curVal);
            }
        });

        rangeSeekBar = (RangeSeekBar) findViewById(R.id.rangeSeekBar);
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue0, Number maxValue0, boolean first) {
                // Relies on single mode, where curSelectedIndex points at the clip being trimmed.
                SrcMedia curSrcMedia = allSrcMediaList.get(curSelectedIndex);
                double startTime = 0.0d;
                double endTime = 0.0d;
                double duration = 0.0d;
                double curAudioTime = 0.0d;
                Integer minValue = (Integer) minValue0;
                Integer maxValue = (Integer) maxValue0;

                if (first) {
                    endTime = maxValue.intValue() / 1000.0d;

                    startTime = ((Integer) rangeSeekBar.getSelectedMinValue()).doubleValue() / 1000.0d;
                    duration = endTime - startTime;

                    curSrcMedia.startTime = startTime;
                    curSrcMedia.duration = duration;

                    // Seek to the moved end handle
                    curAudioTime = endTime - curSrcMedia.startTime;
                } else {
                    startTime = minValue.intValue() / 1000.0d;
                    curSrcMedia.startTime = startTime;

                    endTime = ((Integer) rangeSeekBar.getSelectedMaxValue()).doubleValue() / 1000.0d;
                    duration = endTime - startTime;
                    curSrcMedia.duration = duration;

                    // Seek to the moved start handle
                    curAudioTime = startTime - curSrcMedia.startTime;
                }

                AVPlayerItem curPlayItem = mAVPlayer.getCurPlayItem();
                curPlayItem.setStartTime(curSrcMedia.startTime);
                curPlayItem.setEndTime(curSrcMedia.startTime + curSrcMedia.duration);

                mAVPlayer.seek(curAudioTime);

                int durationInMilli = (int) (curSrcMedia.duration * 1000.0d);
                seekBar.setMax(durationInMilli);

                tvTotalTime.setText(timeToString(curSrcMedia.duration));
            }
        });

        gl360SurfaceView = (GL360SurfaceView) findViewById(R.id.gl360SurfaceView);
        gl360Render = new GL360Render(mContext, gl360SurfaceView, GL360Render.GL360ColorSpace.GL360_RGBA);
        gl360Render.registerListener(this);

        // The EGL version must be set before the renderer is attached; frames are drawn only when
        // the renderer is asked to, after each decoded frame arrives.
        gl360SurfaceView.setEGLContextClientVersion(2);
        gl360SurfaceView.setRenderer(gl360Render);
        gl360SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Sizes are given in dp and turned into pixels with the screen density, for example 14dp
        // at density 3.0 is 42 pixels.
        float d = getResources().getDisplayMetrics().density;
        iconW = (int)(14 * d);
        iconH = (int)(8 * d);
        iconX = (int)(15 * d);
        iconY = (int)(10 * d);

        originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
        scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);

        // Draws the angle icon once at zero so the button has an image before the renderer reports
        // any angle.
        onAngleChanged(0.0f);

        myCameraStatusListener = new SimpleCameraStatusListener() {
            @Override
            public void detectCameraOffline(Camera camera) {
                if(isTopActivity) {
                    onCameraOffline();
                }
            }
        };
        CameraSystem.registerListener(myCameraStatusListener);

        // Without the source list set through setSrcMediaList, these loops have nothing to iterate
        // and throw.
        prepareAllCameraMedia();
        prepareMedia();

        if (SrcDateGroup.autoPickingGroup != null) {
            resetPlayer();
        }

        loadingView.setVisibility(View.GONE);
        tvLoading.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checks the camera again on each return, since it may have gone offline while this screen
        // was hidden and the listener ignored it.
        if (!CameraSystem.getCamera().isOnline()) {
            onCameraOffline();
        } else {
            isTopActivity = true;

            // Rebuilds adapter, player and thumbnails once the auto-picking group is gone, then
            // clears the flag so this runs only once.
            if(delayPrepareMedia && SrcDateGroup.autoPickingGroup == null) {
                btnBack.setEnabled(true);
                delayPrepareMedia = false;
                prepareMedia();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        isTopActivity = false;

        // Stops playback and resets the play and pause buttons whenever the screen leaves the
        // front.
        onPauseClicked(null);
    }

    private void onCameraOffline() {
        // The dialog cannot be dismissed, so the only way out is OK, which releases everything and
        // finishes with the same result code that onActivityResult passes back up.
        new AlertDialog.Builder(this)
                .setMessage(R.string.cameraOfflineDuringEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        releaseResource();
                        setResult(-41000000);
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    private void resetPlayer() {
        // Unloads the current items but keeps the player object, so callers set new items right
        // after this.
        mAVPlayer.unloadAllItems();

        seekBar.setProgress(0);
        tvCurrentTime.setText(timeToString(0));
        isPlaying = false;
        updateButtonState();
    }

    /**
     * Creates a new adapter and player each time; an earlier player or thumbnail helper is
     * released first, so calling this again from onResume leaves only one of each.
     */
    private void prepareMedia() {
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager horizontalManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalManager);

        icRecyclerAdapter = new IcRecyclerAdapter(this, allSrcMediaList);
        recyclerView.setAdapter(icRecyclerAdapter);

        SimpleAVPlayerListener listener = new SimpleAVPlayerListener() {
            @Override
            public void videoFrameUpdated(byte[] rawData, int width, int height) {
                if (null != gl360Render) {
                    gl360Render.setRawDataRGB(rawData, width, height);
                }
            }

            @Override
            public void videoPlayTimeUpdated(double time) {
                int curVal = (int)(time * 1000.0d);
                seekBar.setProgress(curVal);
                tvCurrentTime.setText(timeToString(time));
            }

            @Override
            public void videoPlayToEnd() {
                onPauseClicked(null);
            }
        };

        // Items must exist before the player is created, since the seek bar max is read from the
        // player's total duration right after.
        preparePlayerItemList();
        if (mAVPlayer != null) {
            mAVPlayer.releaseResource();
        }
        mAVPlayer = new AVPlayerObject();
        mAVPlayer.setVideoOutput(listener);
        mAVPlayer.setPlayerItems(playerItemList);

        double duration = mAVPlayer.getDuration();
        int max = (int)(duration * 1000.0d);
        seekBar.setMax(max);
        tvTotalTime.setText(timeToString(duration));

        if (null != mediaThumbnailUtil) {
            mediaThumbnailUtil.releaseResouse();
        }
        mediaThumbnailUtil = new MediaThumbnailUtil(this);
        prepareAllThumbnail();
    }

    /**
     * Wraps the already built item at that index, so trims made on it in single mode stay on the
     * same object that the combined list holds.
     */
    private ArrayList<AVPlayerItem> preparePlayerSingleItem4Cut(int index) {
        ArrayList<AVPlayerItem> list = new ArrayList<>();
        list.add(playerItemList.get(index));
        return list;
    }

    private void preparePlayerItemList() {
        ArrayList<AVPlayerItem> list = new ArrayList<>();

        for (SrcMedia src : allSrcMediaList) {
            CameraMedia m = src.cameraMedia;

            // Videos take the camera's preview circle for dewarping and play only the source's
            // trimmed span, from startTime to startTime plus duration.
            if (m.isVideo()) {
                Camera cam = CameraSystem.getCamera();

                MS360CircleInfo info = new MS360CircleInfo();
                info.centerX = cam.getPreviewCenterX();
                info.centerY = cam.getPreviewCenterY();
                info.radius = cam.getPreviewCenterRadious();

                VideoDewarpPlayerItem vItem = new VideoDewarpPlayerItem(m.getPreFile(), m.getEyeFile(), suggestWidth, suggestHeight, info ,src.startTime, src.startTime + src.duration, 0, m.getEyeFileOffsetTime());

                list.add(vItem);
            } else {
                double duration = 0;
                PhotoDewarpPlayerItem pItem = null;

                CameraMedia.CAMERA_MIDIA_TYPE t = m.getMediaType();
                // Photos get a fixed play time, 4 seconds for a normal photo and 2 for a lifelog
                // photo; requestThumbnailByTime uses the same numbers to lay out its timeline.
                if (CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_PHOTO == t) {
                    duration = 4.0d;

                    pItem = new PhotoDewarpPlayerItem(m.getPreFile(), m.getEyeFile(), suggestWidth , suggestHeight, duration);
                } else if (CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_LIFELOG_PHOTO == t) {
                    duration = 2.0d;

                    pItem = new PhotoDewarpPlayerItem(m.getPreFile(), m.getEyeFile(), suggestWidth, suggestHeight, duration);
                }

                list.add(pItem);
            }
        }

        playerItemList = list;
    }

    /**
     * Walks the media in order, adding each one's length to find where it starts on the combined
     * timeline, and queues a thumbnail for every media whose span holds the given time. Example: a
     * 4 second photo then a 10 second video; time 6 falls in 4 to 14, so the video frame at 2
     * seconds is queued.
     */
    void requestThumbnailByTime(double absTime) {
        // Calculate thumbnail size
        int thumbnailSize = (int) (80 * getResources().getDisplayMetrics().density);

        double startTime = 0;
        double duration = 0;
        double endTime = 0;

        for (int i = 0; i < allCameraMediaList.size(); i++) {
            CameraMedia m = allCameraMediaList.get(i);

            if (m.isVideo()) {
                duration = m.getEstimatedDuration();
            } else {
                CameraMedia.CAMERA_MIDIA_TYPE t = m.getMediaType();
                if (CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_PHOTO == t) {
                    duration = 4.0d;
                } else if(CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_LIFELOG_PHOTO == t) {
                    duration = 2.0d;
                }
            }

            endTime = startTime + duration;

            // The range is closed at both ends, so a time exactly on the boundary between two
            // media matches both of them.
            if (absTime >= startTime && absTime <= endTime) {
                if (m.isVideo()) {
                    mediaThumbnailUtil.queueGetVideoThumb(m.getPreFile(), absTime - startTime, null, m.getEyeFile(), m.getEyeFileOffsetTime(), thumbnailSize, thumbnailSize);
                } else {
                    mediaThumbnailUtil.queueGetPhotoThumb(m.getPreFile(), null, m.getEyeFile(), thumbnailSize, thumbnailSize);
                }
            }

            startTime = endTime;
        }

    }

    /*
     * Retrieve media thumbnail in a asynchronous way. */
    void prepareAllThumbnail() {
        // Removes the old strip first, since each fetched thumbnail in integrated mode appends a
        // new view to this container.
        thumbnailContainer.removeAllViews();

        // Samples five evenly spaced times from zero; for a 20 second total these are 0, 4, 8, 12
        // and 16 seconds, so the last tenth of the timeline is never sampled.
        int frameCount = 5;
        double totalDuration = mAVPlayer.getDuration();
        double dt = totalDuration / frameCount;
        double absTime = 0;

        for (int i = 0; i < frameCount; i++) {
            requestThumbnailByTime(absTime);

            absTime += dt;
        }
    }

    /**
     * Must be called before this screen starts; the list is shared, so trims written into its
     * entries are seen by the caller too.
     */
    public static void setSrcMediaList(List<SrcMedia> list,PreviewActivity act) {
        allSrcMediaList = list;
        previewActivity = act;
    }

    void prepareAllCameraMedia() {
        for (SrcMedia m : allSrcMediaList) {
            allCameraMediaList.add(m.cameraMedia);
        }
    }

    /**
     * Rounds to the nearest whole second and shows minutes and seconds, for example 125.6 becomes
     * 126 and displays 02:06.
     */
    private String timeToString(double t) {
        String dispTime = "00:00";

        int intTime = (int) (t + 0.5);
        int m = intTime / 60;
        int s = intTime % 60;

        dispTime = String.format("%02d:%02d", m, s);

        return dispTime;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These three result codes from a started screen are passed on to this screen's caller
        // after releasing resources, with the intent data for the last two; any other code leaves
        // this screen open.
        if (resultCode == -41000000) {
            releaseResource();
            setResult(-41000000);
            finish();
        } else if (resultCode == 21000000) {
            releaseResource();
            setResult(21000000, data);
            finish();
        } else if (resultCode == 21000003) {
            releaseResource();
            setResult(21000003, data);
            finish();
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
     * Stops camera downloads, releases player, thumbnail helper and adapter, and empties the
     * player and camera media lists; the shared source list itself is left as is.
     */
    public void releaseResource() {
        CameraSystem.unregisterListener(myCameraStatusListener);

        CameraSystem.getCamera().cancelAllDownloads();

        if (null != recyclerView) {
            recyclerView.removeAllViews();
        }

        rangeSeekBar.clearBackgroundImage();
        gl360Render.unregisterListener(this);
        thumbnailContainer.removeAllViews();

        if (mAVPlayer != null) {
            mAVPlayer.releaseResource();
        }

        if (null != mediaThumbnailUtil) {
            mediaThumbnailUtil.releaseResouse();
        }

        playerItemList.clear();
        allCameraMediaList.clear();

        if (null != icRecyclerAdapter) {
            icRecyclerAdapter.releaseResource();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default finish does not run on top of
        // onBackClicked.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClicked(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /************************* onClick Handler **********************/

    public void onBackClicked(View view) {
        // Applies the trims to the shared list before handing it back to the preview screen and
        // finishing.
        SrcMedia.cutScenes(allSrcMediaList);
        previewActivity.updateSrcMediaList(allSrcMediaList);
        releaseResource();
        finish();
    }

    public void onSelectAllClicked(View view) {
        // Already in integrated mode there is nothing to reset, so the click is ignored.
        if (Mode.INTEGRATED == mode) return;

        mode = Mode.INTEGRATED;
        curSelectedIndex = -1;

        resetPlayer();
        // Restores the full item list, which still holds any trims made in single mode because
        // those items are shared.
        mAVPlayer.setPlayerItems(playerItemList);

        double duration = mAVPlayer.getDuration();
        int max = (int)(duration * 1000.0d);
        seekBar.setMax(max);
        tvTotalTime.setText(timeToString(duration));

        // Uses the passed view, so this handler needs the clicked view and cannot be called with
        // null.
        view.setBackgroundResource(R.drawable.round_border_blue);
        icRecyclerAdapter.unselectAllItem();

        // Remove the selection border from all RecyclerView children
        int childCount = recyclerView.getChildCount();
        // Only attached children are reached here, so cells scrolled off screen keep whatever
        // background they were bound with.
        for(int i = 0; i < childCount ; i++) {
            View v = recyclerView.getChildAt(i);
            IcRecyclerAdapter.ViewHolder vh = (IcRecyclerAdapter.ViewHolder) recyclerView.getChildViewHolder(v);
            vh.imageView.setBackgroundResource(0);
        }

        thumbnailLayout.setVisibility(View.VISIBLE);
        cutterLayout.setVisibility(View.INVISIBLE);
    }

    public void onPlayClicked(View view) {
        isPlaying = true;

        // The flag is set before the buttons are swapped, since updateButtonState reads only this
        // flag.
        mAVPlayer.play();

        updateButtonState();
    }

    public void onPauseClicked(View view) {
        isPlaying = false;

        // Guarded because onPause can run before a player exists; the null view is never used.
        if (null != mAVPlayer) {
            mAVPlayer.pause();

            updateButtonState();
        }
    }

    public void onOMISwitchClicked(View view) {
        // The loading overlay covers the screen for one second after the switch, and its
        // background click handler swallows touches meanwhile.
        loadingView.setVisibility(View.VISIBLE);

        // Flips the global eye setting and the player's correction effect together so both stay in
        // step with the toggle image.
        if (VideoRotationFeeder.isUsingEye()) {
            VideoRotationFeeder.enableToUseEye(false);

            mAVPlayer.setCorrectionEffect(false);

            ivOMISwitch.setImageResource(R.drawable.toggle_off);
        } else {
            VideoRotationFeeder.enableToUseEye(true);

            mAVPlayer.setCorrectionEffect(true);

            ivOMISwitch.setImageResource(R.drawable.toggle_on);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /************************* Callback Handler **********************/
    public void onLoadingViewBackgroundClicked(View view) {
        // Eat this event, do nothing
    }

    public void updateRecyclerCellThumbnail(String file, Bitmap thumbnail) {
        // Matches cells by file path and sets the thumbnail on each visible match; cells not
        // attached right now are not updated.
        int childCount = recyclerView.getChildCount();
        for(int i = 0; i < childCount ; i++) {
            View v = recyclerView.getChildAt(i);
            IcRecyclerAdapter.ViewHolder vh = (IcRecyclerAdapter.ViewHolder) recyclerView.getChildViewHolder(v);
            if (vh.filePath.compareTo(file) == 0) {
                vh.imageView.setImageBitmap(thumbnail);
            }
        }
    }

    public void prepareCutterBackground(int selectedIndex) {
        // Drops any pending requests first so thumbnails of an earlier selection do not land on
        // the new range bar.
        mediaThumbnailUtil.cancelAllQueue();
        rangeSeekBar.clearBackgroundImage();

        // Thumbnails are square with sides equal to the thumb image height, and one extra is added
        // to cover the remainder. Example: a 600 pixel bar with 50 pixel thumbs gives 13
        // thumbnails, spaced by the clip's untrimmed duration divided by 13.
        int thumbnailWidth = rangeSeekBar.getThumbImageHeight();
        int maxThumbCount = rangeSeekBar.getRangeSeekBarWidth() / thumbnailWidth + 1;
        double totalDuration = playerItemList.get(selectedIndex).getOriDuration();
        double dt = totalDuration / maxThumbCount;
        double atTime = 0.0d;

        CameraMedia m = allCameraMediaList.get(selectedIndex);
        if (m.isVideo()) {
            for(int i = 0 ; i < maxThumbCount ; i++) {
                mediaThumbnailUtil.queueGetVideoThumb(m.getPreFile(), atTime, null, m.getEyeFile(), m.getEyeFileOffsetTime(), thumbnailWidth, thumbnailWidth);
                atTime += dt;
            }
        } else {
            // A photo has no timeline, so the same image is requested once per slot to fill the
            // bar.
            for (int i = 0; i < maxThumbCount; i++) {
                mediaThumbnailUtil.queueGetPhotoThumb(m.getPreFile(), null, m.getEyeFile(), thumbnailWidth, thumbnailWidth);
            }
        }
    }

    /**
     * Sets the range bar's bounds to the whole untrimmed clip in milliseconds; the handles are
     * placed separately by updateRangeSeekBarValue.
     */
    public void updateSeekBarMaxValueAndTotalDuration(double totalDuration) {
        int seekBarMax = (int)(totalDuration * 1000.0d);
        rangeSeekBar.setRangeValues(0, seekBarMax);
        rangeSeekBar.invalidate();
    }

    public void updateRangeSeekBarValue() {
        // Places the handles from the stored trim, in milliseconds. A start of zero or less
        // becomes 0, and a duration of zero or less falls back to the player's duration. Example:
        // start 1.5 and duration 3.0 put the handles at 1500 and 4500.
        SrcMedia src = allSrcMediaList.get(curSelectedIndex);
        double originalStartTime = src.startTime > 0 ? src.startTime : 0.0d;
        int iStartTime = (int) (originalStartTime * 1000.0d);
        rangeSeekBar.setSelectedMinValue(iStartTime);

        double totalTime = mAVPlayer.getDuration();
        double originalDuration = src.duration > 0 ? src.duration : totalTime;

        double originalEndTime = originalStartTime + originalDuration;
        int iEndTime = (int)(originalEndTime * 1000.0d);
        rangeSeekBar.setSelectedMaxValue(iEndTime);
    }

    public void onRecyclerCellSelected(String file, int selectedIndex) {
        // The mode must be SINGLE before any thumbnails arrive, so results go to the range bar
        // instead of the strip.
        mode = Mode.SINGLE;

        resetPlayer();

        // Set before updateRangeSeekBarValue and before any range bar change, both of which read
        // this index.
        curSelectedIndex = selectedIndex;

        ArrayList<AVPlayerItem> DewarpPlayerSingleItemList = preparePlayerSingleItem4Cut(selectedIndex);
        mAVPlayer.setPlayerItems(DewarpPlayerSingleItemList);

        double duration = mAVPlayer.getDuration();
        int seekbarMax = (int)(duration * 1000.0d);
        seekBar.setMax(seekbarMax);
        tvTotalTime.setText(timeToString(duration));

        prepareCutterBackground(selectedIndex);

        AVPlayerItem curItem = DewarpPlayerSingleItemList.get(0);
        // The range bar spans the untrimmed length while the seek bar above spans the player's
        // duration for the item.
        updateSeekBarMaxValueAndTotalDuration(curItem.getOriDuration());
        updateRangeSeekBarValue();

        rlSelectAll.setBackgroundResource(0);

        // Add the selection border to the selected RecyclerView child
        // and remove it from all others
        int childCount = recyclerView.getChildCount();
        for(int i = 0; i < childCount ; i++) {
            View v = recyclerView.getChildAt(i);
            IcRecyclerAdapter.ViewHolder vh = (IcRecyclerAdapter.ViewHolder) recyclerView.getChildViewHolder(v);
            if (vh.filePath.compareTo(file) == 0) {
                vh.imageView.setBackgroundResource(R.drawable.round_border_blue);
            } else {
                vh.imageView.setBackgroundResource(0);
            }
        }

        thumbnailLayout.setVisibility(View.INVISIBLE);
        cutterLayout.setVisibility(View.VISIBLE);
    }

    /****************** Update button UI state when playing ****************/

    private void updateButtonState() {
        // Exactly one of play and pause is visible at a time, chosen by isPlaying.
        if (isPlaying) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.VISIBLE);
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAngleChanged(float angle) {
        // Draws the radar icon into a 44dp square, then redraws that square rotated by the angle
        // around its center at 22dp. Each icon's x offset plus half its width equals 22dp, so the
        // icon sits centered over the pivot and swings around it.
        float d = getResources().getDisplayMetrics().density;

        int mapSize = (int)(44 * d);
        int pivot = (int)(22 * d);

        Paint p = new Paint();
        p.setAntiAlias(true);

        Bitmap tmpBitmap = Bitmap.createBitmap(mapSize, mapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmpBitmap);
        canvas.drawBitmap(scaledAngleImage, iconX, iconY, p);

        Matrix matrix = new Matrix();
        matrix.setRotate(angle, pivot, pivot);

        Bitmap retBitmap = Bitmap.createBitmap(mapSize, mapSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(retBitmap);
        canvas.drawBitmap(tmpBitmap, matrix, p);

        ivRotateAngle.setImageBitmap(retBitmap);
    }

    @Override
    public void onOvertureChanged(float angle, int overture) {
        float d = getResources().getDisplayMetrics().density;

        int mapSize = (int)(44*d);
        int pivot = (int) (22 * d);

        // Chooses the icon by opening: 15 or more picks wide, 4 to 14 picks normal, below 4 picks
        // narrow. The size and offset fields are kept, so later calls to onAngleChanged draw the
        // latest choice.
        if (overture >= 15) {
            iconW = (int) (20 * d);
            iconH = (int) (8 * d);
            iconX = (int) (12 * d);
            iconY = (int) (10 * d);

            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_wide);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        } else if (overture >= 4) {
            iconW = (int) (14 * d);
            iconH = (int) (8 * d);
            iconX = (int) (15 * d);
            iconY = (int) (10 * d);

            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        } else {
            iconW = (int) (8 * d);
            iconH = (int) (8 * d);
            iconX = (int) (18 * d);
            iconY = (int) (10 * d);

            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_narrow);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }

        // Same two-step draw as onAngleChanged, with the icon just chosen.
        Paint p = new Paint();
        p.setAntiAlias(true);

        Bitmap tmpBitmap = Bitmap.createBitmap(mapSize, mapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmpBitmap);
        canvas.drawBitmap(scaledAngleImage, iconX, iconY, p);

        Matrix matrix = new Matrix();
        matrix.setRotate(angle, pivot, pivot);

        Bitmap retBitmap = Bitmap.createBitmap(mapSize, mapSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(retBitmap);
        canvas.drawBitmap(tmpBitmap, matrix, p);

        ivRotateAngle.setImageBitmap(retBitmap);
    }

    @Override
    public void mediaThumbnailFetched(Bitmap bitmap, String file, double atTime, Object tag) {
        // Integrated mode appends an 80dp square image to the strip in the order results arrive;
        // single mode adds the bitmap to the range bar background and redraws it.
        if (Mode.INTEGRATED == mode) {
            ImageView iv = new ImageView(mContext);
            int thumbSize = (int) (80 * getResources().getDisplayMetrics().density);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbSize, thumbSize);
            iv.setLayoutParams(layoutParams);
            iv.setImageBitmap(bitmap);

            thumbnailContainer.addView(iv);
        } else {
            rangeSeekBar.addBackgroundImage(bitmap);
            rangeSeekBar.invalidate();
        }
    }

    @Override
    public void mediaThumbnailFetcheFailed(int errorCode, String file, double atTime, Object tag) {
    }

}
