/*
 * An Android screen for reviewing a list of 360° media items one at a time and editing four things
 * per item: view angle, zoom (overture), start time and length type. Before the activity starts,
 * setAllISSrcMediaList must be called; it keeps the caller's list and builds a list of working
 * copies, and every edit here goes into those copies. Two renderer/player pairs share glContainer.
 * The large-dewarp pair plays videos and the normal pair shows photos, and onRecyclerCellSelected
 * shows one pair and hides the other. Save copies the working items back into the originals. Back
 * discards them, asking first if Save has been enabled by an edit.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.adjust;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.ui.instantSharing.ISSrcMedia;
import com.obrorex.app.omiStudio.ui.instantSharing.ISSrcMedia.VGEN_LENGTH_TYPE;
import com.obrorex.app.omiStudio.ui.util.GL360LargeDewarpRender;
import com.obrorex.app.omiStudio.ui.util.GL360LargeDewarpSurfaceView;
import com.obrorex.app.omiStudio.ui.util.GL360Render;
import com.obrorex.app.omiStudio.ui.util.GL360SurfaceView;
import com.obrorex.player.AVPlayerItem;
import com.obrorex.player.AVPlayerObject;
import com.obrorex.player.LargeDewarpVideoPlayerItem;
import com.obrorex.player.PhotoDewarpPlayerItem;
import com.obrorex.player.SimpleAVPlayerListener;
import com.obrorex.support._360.MediaThumbnailUtil;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.ui.rangeseekbar.ISRangeSeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives angle and zoom callbacks from both renderers and thumbnail results from
 * MediaThumbnailUtil. Wherever the code needs a render or a player, it picks one by
 * curISSrcMedia.cameraMedia.isVideo(): the large-dewarp pair for video, the normal pair otherwise.
 */
public class ISAdjustPanLengthActivity extends AppCompatActivity implements ResultCodes, GL360Render.GL360RenderListener, GL360SurfaceView.GL360SurfaceViewListener, GL360LargeDewarpRender.GL360LargeDewarpRenderListener, GL360LargeDewarpSurfaceView.GL360LargeDewarpSurfaceViewListener, MediaThumbnailUtil.MediaThumbnaiListener {
    private static final String TAG = "ISAdjustPanLengthAct";

    Context mContext;
    RelativeLayout rootView, loadingView;

    CustomImageButton btnBack, btnSave, btnPlay, btnPause;
    TextView tvCurrentTime, tvTotalTime, tvSelectPhoto, tvSelectFiveSec, tvSelectTenSec;

    FrameLayout glContainer;
    ImageView ivRotateAngle;
    SeekBar seekBar;
    ISRangeSeekBar isRangeSeekBar;

    GL360Render gl360Render = null;
    GL360SurfaceView gl360SurfaceView = null;
    GL360LargeDewarpRender gl360LargeDewarpRender = null;
    GL360LargeDewarpSurfaceView gl360LargeDewarpSurfaceView = null;

    AVPlayerObject normalAVPlayer = null;
    AVPlayerObject largeDewarpAVPlayer = null;

    /**
     * Lets onPlayClicked and onPauseClicked act only on a real change of state, so each player
     * gets one play or pause call per toggle. updateButtonState reads it to decide which button is
     * visible.
     */
    boolean isPlaying = false;

    RecyclerView recyclerView = null;
    ISAdjustPanLengthAdapter isAdjustPanLengthAdapter;

    /**
     * Size and top-left offset, in pixels, of the radar icon inside the 44dp indicator canvas.
     * onOvertureChanged replaces them and onAngleChanged reuses them, so a rotation redraw keeps
     * the icon chosen for the current zoom.
     */
    int iconW, iconH;
    int iconX, iconY;
    Bitmap originalAngleImage;
    Bitmap scaledAngleImage;

    MediaThumbnailUtil mediaThumbnailUtil = null;

    /**
     * -1 means no item is selected yet. The edit callbacks test for a negative value and then skip
     * touching the list. Because it starts at -1, the first selection of index 0 passes the
     * same-index guard in onRecyclerCellSelected.
     */
    int curSelectedIndex = -1;
    /**
     * Null until the first selection and again after releaseResources. Play and pause check for
     * null, but the rotate button, the seek bar and the length buttons read it directly, so they
     * require a selection to exist.
     */
    ISSrcMedia curISSrcMedia = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instant_sharing_adjust_pan_length);

        this.mContext = this;

        //Init ui controls
        this.rootView = (RelativeLayout) this.findViewById(R.id.rootView);
        this.loadingView = (RelativeLayout) this.findViewById(R.id.loadingView);

        this.btnBack = (CustomImageButton) this.findViewById(R.id.btnBack);
        this.btnSave = (CustomImageButton) this.findViewById(R.id.btnSave);
        // Save starts disabled and every edit path enables it. onBackClicked treats the enabled
        // state as "there are unsaved edits".
        this.btnSave.setEnabled(false);

        this.glContainer = (FrameLayout) this.findViewById(R.id.glContainer);

        this.ivRotateAngle = (ImageView) this.findViewById(R.id.ivRotateAngle);
        // Resets the view on whichever render is showing the selected item: the large-dewarp
        // render for video, the normal render for a photo.
        ivRotateAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curISSrcMedia.cameraMedia.isVideo()) {
                    gl360LargeDewarpRender.resetAngle();
                } else {
                    gl360Render.resetAngle();
                }
            }
        });

        // Turns dp into pixels. For example, at density 3.0 the icon is 42x24 px and is drawn at
        // (45,30).
        float density = getResources().getDisplayMetrics().density;

        iconW = (int) (14 * density);
        iconH = (int) (8 * density);
        iconX = (int) (15 * density);
        iconY = (int) (10 * density);
        originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
        scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        // Draws the radar indicator once at angle 0. curSelectedIndex is still -1 here, so
        // onAngleChanged returns before it touches Save or the media list.
        this.onAngleChanged(0);

        this.btnPlay = (CustomImageButton) this.findViewById(R.id.btnPlay);
        this.btnPause = (CustomImageButton) this.findViewById(R.id.btnPause);

        this.tvCurrentTime = (TextView) this.findViewById(R.id.tvCurrentTime);
        this.tvTotalTime = (TextView) this.findViewById(R.id.tvTotalTime);

        this.seekBar = (SeekBar) this.findViewById(R.id.seekBar);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Seeks only when the drag ends, not on each progress step. Progress is in
            // milliseconds, so 12500 becomes a seek to 12.5 s on the player for the current media
            // type.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                double dSec = seekBar.getProgress() / 1000.0;

                if (curISSrcMedia.cameraMedia.isVideo()) {
                    largeDewarpAVPlayer.seek(dSec);
                } else {
                    normalAVPlayer.seek(dSec);
                }
            }
        });

        this.isRangeSeekBar = (ISRangeSeekBar) this.findViewById(R.id.isRangeSeekBar);
        this.isRangeSeekBar.setOnISRangeSeekBarChangeListener(new ISRangeSeekBar.OnISRangeSeekBarChangeListener() {
            @Override
            public void onISRangeSeekBarValuesChanged(ISRangeSeekBar bar, Number minValue, Number maxValue, boolean isSeekBarEnd) {
                ISSrcMedia isSrcMedia = allISSrcMediaList.get(curSelectedIndex);

                // isRangeSeekBar 드래깅 끝날때 콜백
                if (isSeekBarEnd) {
                    isSrcMedia.startTime = ((int) maxValue) / 1000.0;
                    isSrcMedia.duration = ((int) bar.getAbsoluteMaxValue()) / 1000.0;
                } else {
                    isSrcMedia.startTime = ((int) maxValue) / 1000.0;
                }

                if (curISSrcMedia.cameraMedia.isVideo()) {
                    AVPlayerItem playItem = largeDewarpAVPlayer.getCurPlayItem();
                    playItem.setStartTime(isSrcMedia.startTime);
                    playItem.setEndTime(isSrcMedia.startTime + isSrcMedia.duration);

                    largeDewarpAVPlayer.seek(isSrcMedia.startTime);
                } else {
                    AVPlayerItem playItem = normalAVPlayer.getCurPlayItem();
                    playItem.setStartTime(isSrcMedia.startTime);
                    playItem.setEndTime(isSrcMedia.startTime + isSrcMedia.duration);

                    normalAVPlayer.seek(isSrcMedia.startTime);
                }

                int seekbarMaxValue = (int) (isSrcMedia.duration * 1000);
                seekBar.setMax(seekbarMaxValue);

                tvTotalTime.setText(timeToString(isSrcMedia.duration));

                btnSave.setEnabled(true);
            }
        });

        this.tvSelectPhoto = (TextView) this.findViewById(R.id.tvSelectPhoto);
        this.tvSelectFiveSec = (TextView) this.findViewById(R.id.tvSelectFiveSec);
        this.tvSelectTenSec = (TextView) this.findViewById(R.id.tvSelectTenSec);

        //Init gl, players
        this.prepareLargeDewarpPlayer();
        this.preparePlayer();

        //Init recyclerView, Adapter
        this.prepareAdapter();

        //CutterThumbnailUtil
        this.mediaThumbnailUtil = new MediaThumbnailUtil(this);

        //Load video first ISSrcMedia
        this.loadingView.setVisibility(View.VISIBLE);
        // The first item is selected one second after creation, with the loading view already
        // visible. onRecyclerCellSelected then hides the loading view one second later.
        int delaySecond = 1000;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back within the delay released the list.
                if (allISSrcMediaList.isEmpty())
                    return;
                onRecyclerCellSelected(allISSrcMediaList.get(0), 0);
            }
        }, delaySecond);
    }

    /**
     * originalAllISSrcMediaList holds the caller's items and allISSrcMediaList holds the copies
     * this screen edits. Both are static, so they outlive the instance and are shared by any
     * instance of this activity.
     */
    static List<ISSrcMedia> originalAllISSrcMediaList;
    static List<ISSrcMedia> allISSrcMediaList;

    /**
     * Wraps each item with the ISSrcMedia copy constructor, so index i in both lists pairs a copy
     * with its source. onSaveClicked depends on that pairing.
     */
    public static void setAllISSrcMediaList(List<ISSrcMedia> _allISSrcMediaList) {
        originalAllISSrcMediaList = _allISSrcMediaList;

        allISSrcMediaList = new ArrayList<>();
        for (ISSrcMedia isSrcMedia : originalAllISSrcMediaList) {
            allISSrcMediaList.add(new ISSrcMedia(isSrcMedia));
        }
    }

    /**
     * Detaches and releases any existing large-dewarp surface and render before creating new ones,
     * so repeated calls leave exactly one such surface in glContainer. The new surface uses OpenGL
     * ES 2 and draws only when a render is requested.
     */
    private void prepareLargeDewarpPlayer() {
        if (gl360LargeDewarpSurfaceView != null) {
            glContainer.removeView(gl360LargeDewarpSurfaceView);
            gl360LargeDewarpSurfaceView.unregisterListener(this);
            gl360LargeDewarpSurfaceView.releaseResource();
        }

        if (gl360LargeDewarpRender != null) {
            gl360LargeDewarpRender.unregisterListener(this);
            gl360LargeDewarpRender.releaseResource();
            gl360LargeDewarpRender = null;
        }

        gl360LargeDewarpSurfaceView = new GL360LargeDewarpSurfaceView(this);
        gl360LargeDewarpRender = new GL360LargeDewarpRender(this, gl360LargeDewarpSurfaceView, null);
        gl360LargeDewarpRender.registerListener(this);

        gl360LargeDewarpRender.setInstantSharingMode();


        gl360LargeDewarpSurfaceView.setEGLContextClientVersion(2);
        gl360LargeDewarpSurfaceView.setRenderer(gl360LargeDewarpRender);
        gl360LargeDewarpSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        gl360LargeDewarpSurfaceView.registerListener(this);

        glContainer.addView(gl360LargeDewarpSurfaceView);

        SimpleAVPlayerListener avPlayerListener = new SimpleAVPlayerListener() {
            @Override
            public void videoFrameUpdated(byte[] data, int width, int height) {
            }

            @Override
            public void videoPlayTimeUpdated(double seconds) {
                // Player time is in seconds and seek bar progress is in milliseconds. For example,
                // 3.25 s sets progress 3250 and the label "00:03".
                seekBar.setProgress((int) (seconds * 1000));
                tvCurrentTime.setText(timeToString(seconds));
            }

            @Override
            public void videoPlayToEnd() {
                // Goes through onPauseClicked so that isPlaying is cleared and the play/pause
                // buttons swap when playback reaches the end.
                if (largeDewarpAVPlayer != null) {
                    onPauseClicked(null);
                }
            }
        };
        largeDewarpAVPlayer = new AVPlayerObject();
        largeDewarpAVPlayer.setVideoOutput(avPlayerListener);
    }

    /**
     * Builds the photo pipeline. Its surface is added to glContainer after the large-dewarp one,
     * so it is drawn above it in the FrameLayout. Which one is seen is then controlled only by
     * visibility.
     */
    private void preparePlayer(){
        gl360SurfaceView = new GL360SurfaceView(this);
        gl360Render = new GL360Render(this, gl360SurfaceView, null);
        gl360Render.registerListener(this);

        gl360Render.setInstantSharingMode();

        gl360SurfaceView.setEGLContextClientVersion(2);
        gl360SurfaceView.setRenderer(gl360Render);
        gl360SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        gl360SurfaceView.registerListener(this);

        glContainer.addView(gl360SurfaceView);

        SimpleAVPlayerListener avPlayerListener = new SimpleAVPlayerListener() {
            @Override
            public void videoFrameUpdated(byte[] data, int width, int height) {
                // Photo frames arrive as RGB byte arrays and are handed to the normal render for
                // drawing.
                if (gl360Render != null)
                    gl360Render.setRawDataRGB(data, width, height);
            }

            @Override
            public void videoPlayTimeUpdated(double seconds) {
                seekBar.setProgress((int) (seconds * 1000));
                tvCurrentTime.setText(timeToString(seconds));
            }

            @Override
            public void videoPlayToEnd() {
                if (normalAVPlayer != null) {
                    onPauseClicked(null);
                }
            }
        };
        normalAVPlayer = new AVPlayerObject();
        normalAVPlayer.setVideoOutput(avPlayerListener);
    }

    /**
     * A horizontal strip of cells backed by the working copies. Selecting a cell reaches
     * onRecyclerCellSelected.
     */
    private void prepareAdapter() {
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);

        this.recyclerView.setHasFixedSize(true);

        // LinearLayoutManager is used here, this will layout the elements in a similar fashion
        // to the way ListView would layout elements. The RecyclerView.LayoutManager defines how
        // elements are laid out.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.recyclerView.setLayoutManager(mLayoutManager);

        isAdjustPanLengthAdapter = new ISAdjustPanLengthAdapter(this, allISSrcMediaList);
        this.recyclerView.setAdapter(isAdjustPanLengthAdapter);
    }

    /**
     * Rounds to the nearest second, then formats as mm:ss. For example, 89.6 becomes 90 and
     * "01:30", and 59.4 becomes "00:59". Minutes are not capped at 59, so 3600 s prints "60:00".
     */
    private String timeToString(double seconds) {
        int sec = (int) (seconds + 0.5);
        int min = sec / 60;
        int remain_sec = sec % 60;

        return String.format("%02d:%02d", min, remain_sec);
    }

    /**
     * Runs before every finish path. Clearing the static working list also makes the delayed
     * first-selection runnable in onCreate return early if it fires afterwards.
     */
    public void releaseResources() {
        allISSrcMediaList.clear();

        if (this.gl360Render != null) {
            this.gl360Render.unregisterListener(this);
            this.gl360Render.releaseResource();
            this.gl360Render = null;
        }

        if (this.gl360SurfaceView != null) {
            this.gl360SurfaceView.unregisterListener(this);
            this.gl360SurfaceView = null;
        }

        if (this.gl360LargeDewarpRender != null) {
            this.gl360LargeDewarpRender.unregisterListener(this);
            this.gl360LargeDewarpRender.releaseResource();
            this.gl360LargeDewarpRender = null;
        }

        if (this.gl360LargeDewarpSurfaceView != null) {
            this.gl360LargeDewarpSurfaceView.unregisterListener(this);
            this.gl360LargeDewarpSurfaceView.releaseResource();
            this.gl360LargeDewarpSurfaceView = null;
        }

        if (this.recyclerView != null) {
            recyclerView.removeAllViews();
        }

        if (this.normalAVPlayer != null) {
            this.normalAVPlayer.releaseResource();
        }

        if (this.largeDewarpAVPlayer != null) {
            this.largeDewarpAVPlayer.releaseResource();
        }

        if (this.mediaThumbnailUtil != null) {
            this.mediaThumbnailUtil.releaseResouse();
        }

        if (this.isAdjustPanLengthAdapter != null) {
            this.isAdjustPanLengthAdapter.releaseResource();
        }

        this.curISSrcMedia = null;
    }

    /**
     * With unsaved edits, the user must confirm first. Otherwise resources are released and the
     * activity finishes at once, without copying anything back.
     */
    public void onBackClicked(final View view) {
        if (btnSave.isEnabled()) {
            showNormalDialog();
        } else {
            releaseResources();
            setResult(10000003);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onBackClicked(null);
    }

    /**
     * OK discards the working copies. It finishes with ERR_CANCELLED_BY_USER and leaves the
     * originals untouched. Cancel only closes the dialog and stays on the screen.
     */
    private void showNormalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ISAdjustPanLengthActivity.this);
        builder.setMessage(getString(R.string.dialogBackClicked));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                releaseResources();
                setResult(ERR_CANCELLED_BY_USER);
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Writes each working copy back into the original at the same index. This relies on both lists
     * having the same length and order as built in setAllISSrcMediaList. It then releases
     * resources and finishes with result 0.
     */
    public void onSaveClicked(final View view) {
        for (int i = 0; i < allISSrcMediaList.size(); i++) {
            ISSrcMedia isSrcMedia = allISSrcMediaList.get(i);
            originalAllISSrcMediaList.get(i).copy(isSrcMedia);
        }

        releaseResources();
        setResult(0);
        finish();
    }

    public void onPlayClicked(final View view) {
        if (curISSrcMedia == null) {
            return;
        }

        // A repeated tap while playing does nothing, so play is never issued twice.
        if (isPlaying) {
            return;
        }

        isPlaying = true;

        if (curISSrcMedia.cameraMedia.isVideo()) {
            this.largeDewarpAVPlayer.play();
        } else {
            this.normalAVPlayer.play();
        }

        this.updateButtonState();
    }

    public void onPauseClicked(final View view) {
        if (curISSrcMedia == null) {
            return;
        }

        if (!isPlaying) {
            return;
        }

        isPlaying = false;

        if (curISSrcMedia.cameraMedia.isVideo()) {
            this.largeDewarpAVPlayer.pause();
        } else {
            this.normalAVPlayer.pause();
        }

        this.updateButtonState();
    }

    public void onLengthPhotoSecClicked(final View view) {
        // Tapping the length that is already selected changes nothing and leaves Save as it was.
        // The same holds for the five- and ten-second buttons.
        if (curISSrcMedia.lengthType == VGEN_LENGTH_TYPE.VLT_SNAP_PHOTO) {
            return;
        }

        curISSrcMedia.lengthType = VGEN_LENGTH_TYPE.VLT_SNAP_PHOTO;
        btnSave.setEnabled(true);
        updateLengthType();
    }

    public void onLengthFiveSecClicked(final View view) {
        if (curISSrcMedia.lengthType == VGEN_LENGTH_TYPE.VLT_5_SEC) {
            return;
        }

        curISSrcMedia.lengthType = VGEN_LENGTH_TYPE.VLT_5_SEC;
        btnSave.setEnabled(true);
        updateLengthType();
    }

    public void onLengthTenSecClicked(final View view) {
        if (curISSrcMedia.lengthType == VGEN_LENGTH_TYPE.VLT_10_SEC) {
            return;
        }

        curISSrcMedia.lengthType = VGEN_LENGTH_TYPE.VLT_10_SEC;
        btnSave.setEnabled(true);
        updateLengthType();
    }

    /**
     * Clears all three highlights, then highlights the button matching the current type. A type
     * other than these three leaves none highlighted. The type from the working list is then
     * passed to the range bar.
     */
    void updateLengthType() {
        //Reset All Backgrounds
        this.tvSelectPhoto.setBackgroundResource(R.drawable.round_border_white_fill_r6);
        this.tvSelectFiveSec.setBackgroundResource(R.drawable.round_border_white_fill_r6);
        this.tvSelectTenSec.setBackgroundResource(R.drawable.round_border_white_fill_r6);

        if (VGEN_LENGTH_TYPE.VLT_SNAP_PHOTO == this.curISSrcMedia.lengthType) {
            this.tvSelectPhoto.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
        } else if (VGEN_LENGTH_TYPE.VLT_5_SEC == this.curISSrcMedia.lengthType) {
            this.tvSelectFiveSec.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
        } else if (VGEN_LENGTH_TYPE.VLT_10_SEC == this.curISSrcMedia.lengthType) {
            this.tvSelectTenSec.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
        }

        ISSrcMedia isSrcMedia = allISSrcMediaList.get(curSelectedIndex);
        this.isRangeSeekBar.setLengthType(isSrcMedia.lengthType);
    }

    /**
     * Does nothing when the same index is chosen again. Otherwise it pauses the old player, sets
     * the selection, and loads the item into the player for its type. It then restores the stored
     * view angle, rescales the seek bar and range bar, queues thumbnails and marks the selected
     * cell.
     */
    public void onRecyclerCellSelected(ISSrcMedia isSrcMedia, int selectedIndex) {
        if (this.curSelectedIndex == selectedIndex) {
            return;
        }

        // Does nothing when nothing is selected yet or nothing is playing. Otherwise it stops the
        // previous item before the play item is swapped.
        this.onPauseClicked(null);

        this.curSelectedIndex = selectedIndex;
        this.curISSrcMedia = isSrcMedia;
        this.updateLengthType();

        this.loadingView.setVisibility(View.VISIBLE);
        int delaySecond = 1000;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        }, delaySecond);

        CameraMedia cameraMedia = curISSrcMedia.cameraMedia;

        // duration comes from the play item's getOriDuration and sets the range bar's full span.
        // seekBarDuration comes from the player's getDuration and sets the playback seek bar.
        double duration = 0;
        double seekBarDuration = 0;
        int seekBarMax = 0;

        if (cameraMedia.isVideo()) {
            gl360SurfaceView.setVisibility(View.INVISIBLE);
            gl360LargeDewarpSurfaceView.setVisibility(View.VISIBLE);

            // Three cases: with no play item, one is created. With a play item for the same file,
            // it is kept and its duration reused. With a different file, it is replaced.
            if (largeDewarpAVPlayer.getCurPlayItem() == null) {
                //prepare LargeDewarp VideoItem
                AVPlayerItem playItem = new LargeDewarpVideoPlayerItem(cameraMedia.getOriFile(), gl360LargeDewarpSurfaceView, cameraMedia.getEyeFile());
                largeDewarpAVPlayer.setPlayerItem(playItem);

                duration = playItem.getOriDuration();
            } else if (largeDewarpAVPlayer.getCurPlayItem().getFilePath().compareTo(cameraMedia.getOriFile()) == 0) {
                duration = largeDewarpAVPlayer.getCurPlayItem().getOriDuration();
            } else {
                AVPlayerItem playItem = new LargeDewarpVideoPlayerItem(cameraMedia.getOriFile(), gl360LargeDewarpSurfaceView, cameraMedia.getEyeFile());
                largeDewarpAVPlayer.setPlayerItem(playItem);

                duration = playItem.getOriDuration();
            }

            seekBarDuration = largeDewarpAVPlayer.getDuration();
            seekBarMax = (int) (seekBarDuration * 1000);

            // Restores this item's stored rotation and overture, so each item reopens with the
            // view last set for it.
            this.gl360LargeDewarpRender.setViewAngle(this.curISSrcMedia.fingerRotationX, this.curISSrcMedia.fingerRotationY, this.curISSrcMedia.overture);
        } else {
            gl360LargeDewarpSurfaceView.setVisibility(View.INVISIBLE);
            gl360SurfaceView.setVisibility(View.VISIBLE);

            if (normalAVPlayer.getCurPlayItem() == null) {
                //prepare Normal PhotoItem
                AVPlayerItem playItem = new PhotoDewarpPlayerItem(cameraMedia.getOriFile(), cameraMedia.getEyeFile(),1920,1080, 4.0);
                normalAVPlayer.setPlayerItem(playItem);

                duration = playItem.getOriDuration();
            } else if (normalAVPlayer.getCurPlayItem().getFilePath().compareTo(cameraMedia.getOriFile()) == 0) {
                duration = normalAVPlayer.getCurPlayItem().getOriDuration();
            } else {
                AVPlayerItem playItem = new PhotoDewarpPlayerItem(cameraMedia.getOriFile(), cameraMedia.getEyeFile(),1920,1080, 4.0);
                normalAVPlayer.setPlayerItem(playItem);

                duration = playItem.getOriDuration();
            }

            seekBarDuration = normalAVPlayer.getDuration();
            seekBarMax = (int) (seekBarDuration * 1000);

            this.gl360Render.setViewAngle(this.curISSrcMedia.fingerRotationX, this.curISSrcMedia.fingerRotationY, this.curISSrcMedia.overture);
        }

        //Setup seekbar with duration
        this.seekBar.setMax(seekBarMax);
        this.seekBar.setProgress(0);
        this.tvTotalTime.setText(timeToString(seekBarDuration));

        // Queues thumbnails for the new item. They are added to the range bar as they arrive
        // through mediaThumbnailFetched.
        this.prepareCutterBackground();

        // update SeekBar valueHigh, totalDuration
        this.updateSeekBarMaxValueAndTotalDuration(duration);

        // update RangeSeekBar Value
        this.updateRangeSeekBarValue();

        //Setup Border
        RecyclerView.ViewHolder viewHolder;
        View v;

        // Only rows currently attached to the RecyclerView are updated. The row holding this exact
        // object gets the blue border. Every other row has its background removed, because
        // resource id 0 clears it.
        int recyclerViewChildCount = recyclerView.getChildCount();
        for (int i = 0; i < recyclerViewChildCount; i++) {
            v = recyclerView.getChildAt(i);
            viewHolder = recyclerView.getChildViewHolder(v);

            ISAdjustPanLengthAdapter.ViewHolder holder = (ISAdjustPanLengthAdapter.ViewHolder) viewHolder;
            if (holder.isSrcMedia == isSrcMedia) {
                holder.imageView.setBackgroundResource(R.drawable.round_border_blue);
            } else {
                holder.imageView.setBackgroundResource(0);
            }
        }
    }

    /**
     * Cancels pending thumbnail requests and clears the bar first, so the previous item's images
     * do not mix in. Thumbnails are square, sized by the thumb height. One extra covers the
     * remainder: a 1000 px bar with 96 px images gives 10 + 1 = 11.
     */
    public void prepareCutterBackground() {
        this.mediaThumbnailUtil.cancelAllQueue();

        this.isRangeSeekBar.clearBackgroundImage();

        int imageWidth = this.isRangeSeekBar.getThumbImageHeight();
        int seekBarWidth = this.isRangeSeekBar.getISRangeSeekBarWidth();
        int imageCnt = (seekBarWidth / imageWidth) + 1;

        CameraMedia cameraMedia = this.curISSrcMedia.cameraMedia;

        double duration;
        if (cameraMedia.isVideo()) {
            duration = largeDewarpAVPlayer.getDuration();
        } else {
            duration = normalAVPlayer.getDuration();
        }
        // Video thumbnails are spaced evenly from time 0. For example, a 22 s video with 11 images
        // takes frames at 0, 2, 4 … 20 s. A photo gets the same image queued imageCnt times.
        double timeTerm = duration / imageCnt;

        if (cameraMedia.isVideo()) {
            double nextTime = 0;

            for (int i = 0; i < imageCnt; i++) {
                this.mediaThumbnailUtil.queueGetOriginalVideoThumb(cameraMedia.getOriFile(), nextTime, null, cameraMedia.getEyeFile(), cameraMedia.getEyeFileOffsetTime(), imageWidth, imageWidth);
                nextTime += timeTerm;
            }
        } else {
            for (int i = 0; i < imageCnt; i++) {
                this.mediaThumbnailUtil.queueGetPhotoThumb(cameraMedia.getOriFile(), null, cameraMedia.getEyeFile(), imageWidth, imageWidth);
            }
        }
    }

    /**
     * The range spans 0 to the full duration in milliseconds. For example, 12.34 s gives 0..12340.
     */
    public void updateSeekBarMaxValueAndTotalDuration(double totalDuration) {
        this.isRangeSeekBar.setRangeValues(0, (int) (totalDuration * 1000));
        this.isRangeSeekBar.invalidate();
    }

    /**
     * A negative or zero startTime is treated as 0. A positive one becomes milliseconds, so 2.5 s
     * gives a selected minimum of 2500.
     */
    public void updateRangeSeekBarValue() {
        ISSrcMedia isSrcMedia = allISSrcMediaList.get(curSelectedIndex);
        double startTime = isSrcMedia.startTime > 0 ? isSrcMedia.startTime : 0;
        int startValue = (int) (startTime * 1000);

        this.isRangeSeekBar.setSelectedMinValue(startValue);
        this.isRangeSeekBar.setSelectedMaxValue(0);
        this.isRangeSeekBar.setLengthType(isSrcMedia.lengthType);
    }

    /**
     * Exactly one of the play and pause buttons is visible, chosen by isPlaying.
     */
    private void updateButtonState() {
        if (this.isPlaying) {
            this.btnPlay.setVisibility(View.INVISIBLE);
            this.btnPause.setVisibility(View.VISIBLE);
        } else {
            this.btnPlay.setVisibility(View.VISIBLE);
            this.btnPause.setVisibility(View.INVISIBLE);
        }
    }

    // callback GL360 기능(Rotate)
    @Override
    public void onAngleChanged(float angle) {
        float density = getResources().getDisplayMetrics().density;

        int canvasW = (int) (44 * density);
        int canvasH = (int) (44 * density);

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);

        Bitmap bitmap = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(scaledAngleImage, iconX, iconY, mPaint);

        Matrix matrix = new Matrix();
        int fovpX = (int) (22 * density);
        int fovpY = (int) (22 * density);
        matrix.setRotate(angle, fovpX, fovpY);

        Bitmap rotatedBitmap = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(rotatedBitmap);
        canvas.drawBitmap(bitmap, matrix, mPaint);

        this.ivRotateAngle.setImageBitmap(rotatedBitmap);

        // need reEdit edited mark
        if (curSelectedIndex < 0) {
            return;
        }

        this.btnSave.setEnabled(true);
        ISSrcMedia isSrcMedia = allISSrcMediaList.get(curSelectedIndex);

        if (curISSrcMedia.cameraMedia.isVideo()) {
            isSrcMedia.fingerRotationX = this.gl360LargeDewarpRender.getFingerRotationX();
            isSrcMedia.fingerRotationY = this.gl360LargeDewarpRender.getFingerRotationY();
        } else {
            isSrcMedia.fingerRotationX = this.gl360Render.getFingerRotationX();
            isSrcMedia.fingerRotationY = this.gl360Render.getFingerRotationY();
        }
    }

    // callback GL360 기능(Zoom)
    @Override
    public void onOvertureChanged(float angle, int overture) {
        float density = getResources().getDisplayMetrics().density;

        int w = (int) (44 * density);
        int h = (int) (44 * density);
        int fovpX = (int) (22 * density);
        int fovpY = (int) (22 * density);

        // Thresholds are checked from the widest down: 15 or more gives the wide 20x8dp icon, 4 to
        // 14 the normal 14x8dp icon, and below 4 the narrow 8x8dp icon. For example, overture 10
        // gives the normal icon.
        if (overture >= 15) {
            this.iconW = (int) (20 * density);
            this.iconX = (int) (12 * density);
            this.iconY = (int) (10 * density);

            iconH = (int) (8 * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_wide);
            this.scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        } else if (overture >= 4) {
            this.iconW = (int) (14 * density);
            this.iconX = (int) (15 * density);
            this.iconY = (int) (10 * density);

            iconH = (int) (8 * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
            this.scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        } else {
            this.iconW = (int) (8 * density);
            this.iconH = this.iconW;
            this.iconX = (int) (18 * density);
            this.iconY = (int) (10 * density);

            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_narrow);
            this.scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(this.scaledAngleImage, iconX, iconY, mPaint);

        Matrix matrix = new Matrix();
        matrix.setRotate(angle, fovpX, fovpY);
        Bitmap rotatedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(rotatedBitmap);
        canvas.drawBitmap(bitmap, matrix, mPaint);

        this.ivRotateAngle.setImageBitmap(rotatedBitmap);

        // need reEdit edited mark
        if (curSelectedIndex < 0) {
            return;
        }

        this.btnSave.setEnabled(true);
        ISSrcMedia isSrcMedia = allISSrcMediaList.get(curSelectedIndex);
        isSrcMedia.overture = overture;
    }

    @Override
    public void onScreenSingleTap(float x, float y) {
        Log.e(TAG, "onScreenSingleTap(x,y): ");
    }

    @Override
    public void onScreenSingleTap() {
        Log.e(TAG, "onScreenSingleTap: ");
    }

    /**
     * Each fetched image is appended to the range bar background, so images appear in the order
     * the fetches complete.
     */
    @Override
    public void mediaThumbnailFetched(Bitmap bitmap, String filePath, double seconds, Object extraInfo) {
        this.isRangeSeekBar.addBackgroundImage(bitmap);
        this.isRangeSeekBar.invalidate();
    }

    /**
     * Failures are ignored. The range bar simply shows fewer background images.
     */
    @Override
    public void mediaThumbnailFetcheFailed(int errorCode, String filePath, double seconds, Object extraInfo) {
    }

    //dummy code
    public void onLoadingViewBackgroundClicked(final View view) {
    }
}
