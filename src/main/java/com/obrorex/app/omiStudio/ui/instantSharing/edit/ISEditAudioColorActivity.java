/*
 * Edits the color filter and sound of the first item in a shared media list, and previews the
 * result on a 360 OpenGL surface through an AVPlayerObject. A caller first hands the list over
 * with setAllISSrcMediaList. onCreate then builds the views and the player, applies the stored
 * gamma values, and prepares background music on a worker thread that cuts and repeats the chosen
 * track until it outlasts the video. The color panel callbacks and ISSoundSelectManager hold the
 * pending choices, and setMedia writes them into the working copy and back into the caller's
 * object only when Save is pressed. Each of the three paths that call finish first calls
 * releaseResource.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.edit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.ui.instantSharing.ISSrcMedia;
import com.obrorex.app.omiStudio.ui.util.GL360LargeDewarpRender;
import com.obrorex.app.omiStudio.ui.util.GL360LargeDewarpSurfaceView;
import com.obrorex.log.LogSystem;
import com.obrorex.player.AVPlayerObject;
import com.obrorex.player.LargeDewarpVideoPlayerItem;
import com.obrorex.player.SimpleAVPlayerListener;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.util.GeneralOnDone;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;
import com.obrorex.util.StrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener interfaces of the color panel, the sound-type panel, the renderer, the
 * surface view and the thumbnail helper, so each of those objects calls back into this activity;
 * several of the renderer and surface callbacks are left empty.
 */
public class ISEditAudioColorActivity extends AppCompatActivity implements ResultCodes, ISColorFilterSelectView.ColorFilterSelectListener,
ISAudioTypeSelectView.AudioTypeSelectListener, GL360LargeDewarpRender.GL360LargeDewarpRenderListener, GL360LargeDewarpSurfaceView.GL360LargeDewarpSurfaceViewListener,
ISMediaThumbnailUtil.MediaThumbnailListener
{
    /**
     * Request code for ISSelectMusicActivity; onActivityResult reacts only when this code comes
     * back with result code 1.
     */
    private static final int CHOOSE_MUSIC = 102;

    Context mContext;
    /**
     * Working copies of the caller's media, built by setAllISSrcMediaList; only element 0 is read,
     * so the list must be set and non-empty before this activity is created.
     */
    static List<ISSrcMedia> allISSrcMediaList;
    /**
     * The caller's own list; setMedia copies the working element 0 into its element 0 when Save is
     * pressed.
     */
    static List<ISSrcMedia> originalAllISSrcMediaList;

    Button btnTheme, btnAudio, btnSubtitle, btnExport;
    CustomImageButton btnPlay, btnPause;
    CustomImageButton btnSave;
    TextView tvLoading;
    SeekBar seekBar;
    TextView tvCurrentTime, tvTotalTime;
    GL360LargeDewarpRender gl360LargeDewarpRender = null;
    GL360LargeDewarpSurfaceView gl360LargeDewarpSurfaceView = null;
    AVPlayerObject largeDewarpAVPlayer = null;
    LargeDewarpVideoPlayerItem largeDewarpPlayerItem = null;
    boolean isPlaying = false;

    ImageView blurDisplayView;
    RelativeLayout editLayout;
    RelativeLayout loadingView;
    ISColorFilterSelectView colorFilterSelectView;
    ISAudioTypeSelectView audioTypeSelectView;
    ISMediaThumbnailUtil mediaThumbnailUtil = null;


    View audioTextView;
    TextView txMusicName;
    Button btnChooseMusic;

    private final static String TAG = "ISAudioColorActivity";
    /**
     * When false, prepareMusicToFitMusicLength adds 6 seconds to the video length that the music
     * must cover.
     */
    boolean withTheme = false;


    Handler mainHandler;
    /**
     * Audio that onPlayClicked hands to the player: either the manager's own uri with its selected
     * start and end in milliseconds, or the built temp file from 0 to the video duration. It is
     * null while music is being prepared or after preparation failed, and then no music is
     * attached.
     */
    Uri musicPlayUri;
    int musicPlayStartTimeMs;
    int musicPlayEndMs;
    /**
     * Path of the built repeated-music file, deleted before the next build and in releaseResource;
     * empty when the manager's uri is used as is or a build step failed.
     */
    String tempMusicPath;
    /**
     * Filter values last chosen on the color panel; setMedia writes them into the media only on
     * save.
     */
    private double curRGamma, curGGamma, curBGamma;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_sharing_edit_audio_color);
        mContext = this;

        loadingView = (RelativeLayout) findViewById(R.id.loadingView);
        tvLoading = (TextView) findViewById(R.id.tvLoading);

        btnTheme = (Button) findViewById(R.id.btnColorEdit);
        btnAudio = (Button) findViewById(R.id.btnAudioEdit);
        btnSubtitle = (Button) findViewById(R.id.btnSubtitle);
        btnExport = (Button) findViewById(R.id.btnExport);
        btnPlay = (CustomImageButton) findViewById(R.id.btnPlay);
        btnPause = (CustomImageButton) findViewById(R.id.btnPause);
        btnSave = (CustomImageButton) findViewById(R.id.btnSave);
        tvCurrentTime = (TextView) findViewById(R.id.tvCurrentTime);
        tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        blurDisplayView = (ImageView) findViewById(R.id.blurDisplayView);

        btnSave.setEnabled(false);

        audioTextView = (View) findViewById(R.id.audioTextView);
        txMusicName = (TextView) findViewById(R.id.txMusicName);
        btnChooseMusic = (Button) findViewById(R.id.btnChooseMusic);

        editLayout = (RelativeLayout) findViewById(R.id.editLayout);
        colorFilterSelectView = new ISColorFilterSelectView(this, this);
        audioTypeSelectView = new ISAudioTypeSelectView(this, this);

        mainHandler = new Handler(Looper.getMainLooper());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // The bar counts milliseconds (prepare sets its max to duration times 1000), so a
                // progress of 2500 seeks to 2.5 seconds.
                double second = progress / 1000.0;
                largeDewarpAVPlayer.seek(second);
            }
        });

        mediaThumbnailUtil = new ISMediaThumbnailUtil(this);
        loadingView.setVisibility(View.VISIBLE);
        // The thumbnail request waits one second; genBlurBackgroundImage then hides the loading
        // view one second after that.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                genBlurBackgroundImage();
            }
        }, 1 * 1000);

        // prepare passes this view to the LargeDewarpVideoPlayerItem, so it must be looked up
        // before prepare runs below.
        gl360LargeDewarpSurfaceView = (GL360LargeDewarpSurfaceView)findViewById(R.id.gl360LargeDewarpSurfaceView);
        gl360LargeDewarpRender = new GL360LargeDewarpRender(this, gl360LargeDewarpSurfaceView, null);
        gl360LargeDewarpRender.registerListener(this);
        gl360LargeDewarpRender.setInstantSharingMode();

        // OpenGL ES 2 context; frames are drawn only when the renderer is asked to, not
        // continuously.
        gl360LargeDewarpSurfaceView.setEGLContextClientVersion(2);
        gl360LargeDewarpSurfaceView.setRenderer(gl360LargeDewarpRender);
        gl360LargeDewarpSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        gl360LargeDewarpSurfaceView.registerListener(this);

        // Order matters: the color panel is shown first, prepare creates largeDewarpAVPlayer, and
        // only then can initColorAndAudio apply the stored filter to it.
        onColorClicked(null);
        prepare();
        initColorAndAudio();
    }


    /**
     * Listeners are removed before the render is released so no callbacks reach this activity
     * during teardown, and the temp music file is deleted. Leaving without saving also resets the
     * sound selection to its defaults; a save keeps it for the next edit.
     */
    public void releaseResource()
    {
        if (gl360LargeDewarpRender != null) {
            gl360LargeDewarpRender.unregisterListener(this);
            gl360LargeDewarpRender.releaseResource();
            gl360LargeDewarpRender = null;
        }
        gl360LargeDewarpSurfaceView = null;

        if (largeDewarpAVPlayer != null) {
            largeDewarpAVPlayer.releaseResource();
            largeDewarpAVPlayer = null;
        }

        // These two panels are created in onCreate and are not null-checked, so this method relies
        // on onCreate having run.
        colorFilterSelectView.releaseResource();
        audioTypeSelectView.releaseResource();

        if (StrUtil.isValid(tempMusicPath)) {
            new File(tempMusicPath).delete();
        }

        if (mediaThumbnailUtil != null) {
            mediaThumbnailUtil.releaseResouse();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause also runs after a finishing path has called releaseResource and cleared the
        // player; onPauseClicked checks for that null before pausing.
        onPauseClicked(null);
    }

    /**
     * Keeps the caller's list as is and builds a new list with one new ISSrcMedia per element via
     * its copy constructor, so field changes made while editing land on the new objects until
     * setMedia copies them back. A null list throws in the loop.
     */
    public static void setAllISSrcMediaList(List<ISSrcMedia> list) {
        originalAllISSrcMediaList = list;
        allISSrcMediaList = new ArrayList<>();
        for (ISSrcMedia srcMedia : list) {
            allISSrcMediaList.add(new ISSrcMedia(srcMedia));
        }
    }

    /**
     * Works only on the element at curEditVideoIndex and does nothing when the list is null. With
     * isInitData true it snapshots the current gamma, music and volume fields into the init
     * fields; with false it restores them from that snapshot, undoing later edits.
     */
    public static void setVideoGenFinished(boolean isInitData, List<ISSrcMedia> list, int curEditVideoIndex) {
        Log.e("setVideoGenFinished", "1");
        if (list != null) {
            ISSrcMedia srcMedia = list.get(curEditVideoIndex);
            if (!isInitData) {
                srcMedia.rGamma = srcMedia.initRGamma;
                srcMedia.gGamma = srcMedia.initGGamma;
                srcMedia.bGamma = srcMedia.initBGamma;

                srcMedia.musicFile = srcMedia.initMusicFile;
                srcMedia.musicVolume = srcMedia.initMusicVolume;
                srcMedia.videoVolume = srcMedia.initVideoVolume;
                srcMedia.soundType = srcMedia.initSoundType;
            }else {
                srcMedia.initRGamma = srcMedia.rGamma;
                srcMedia.initGGamma = srcMedia.gGamma;
                srcMedia.initBGamma = srcMedia.bGamma;

                srcMedia.initMusicFile = srcMedia.musicFile;
                srcMedia.initMusicVolume = srcMedia.musicVolume;
                srcMedia.initVideoVolume = srcMedia.videoVolume;
                srcMedia.initSoundType = srcMedia.soundType;
            }
        }
    }

    /**
     * Shows the media's stored gamma on the panel, seeds the pending values with it and applies it
     * to the preview; it needs the player that prepare creates.
     */
    private void initColorAndAudio(){
        ISSrcMedia srcMedia = allISSrcMediaList.get(0);

        double rGamma = srcMedia.rGamma;
        double gGamma = srcMedia.gGamma;
        double bGamma = srcMedia.bGamma;
        colorFilterSelectView.setSelectedCell(rGamma, gGamma, bGamma);
        curRGamma = rGamma; curGGamma = gGamma; curBGamma = bGamma;
        largeDewarpAVPlayer.setFilterEffect(rGamma, gGamma, bGamma);
    }

    /**
     * The thumbnail arrives later through mediaThumbnailFetched, which puts it into
     * blurDisplayView.
     */
    private void genBlurBackgroundImage()
    {
        loadingView.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        }, 1 * 1000);
        ISSrcMedia srcMedia = allISSrcMediaList.get(0);
        mediaThumbnailUtil.getVideoThumb(srcMedia);
    }

    /**
     * Builds the player for element 0 from its ori and eye files, turns the renderer's view angle
     * to the media's saved rotation and overture, and sizes the seek bar. It then starts music
     * preparation behind a waiting dialog, which the done callback dismisses whatever the status.
     */
    private void prepare() {
        SimpleAVPlayerListener playerObjectListener = new SimpleAVPlayerListener() {
            @Override
            public void videoPlayTimeUpdated(double second) {
                // Player time comes in seconds, and the seek bar counts milliseconds.
                seekBar.setProgress((int)(second * 1000));
                tvCurrentTime.setText(timeToString(second));
            }

            @Override
            public void videoPlayToEnd() {
                // Reaching the end pauses, which also swaps the play and pause buttons back.
                if (largeDewarpAVPlayer != null) {
                    onPauseClicked(null);
                }
            }

            @Override
            public void videoFrameUpdated(byte[] bytes, int pixForamt, int byteCount) {

            }
        };

        ISSrcMedia srcMedia = allISSrcMediaList.get(0);
        String oriFile = srcMedia.cameraMedia.getOriFile();
        String eyeFile = srcMedia.cameraMedia.getEyeFile();

        largeDewarpAVPlayer = new AVPlayerObject();
        largeDewarpAVPlayer.setVideoOutput(playerObjectListener);
        largeDewarpPlayerItem = new LargeDewarpVideoPlayerItem(oriFile, gl360LargeDewarpSurfaceView, eyeFile);
        largeDewarpAVPlayer.setPlayerItem(largeDewarpPlayerItem);

        //根据listItem的状态设置gl360render
        gl360LargeDewarpRender.setViewAngleFixMode(srcMedia.fingerRotationX, srcMedia.fingerRotationY, srcMedia.overture);

        // A duration of 12.345 seconds gives a bar maximum of 12345.
        double duration = largeDewarpAVPlayer.getDuration();
        seekBar.setMax((int)(duration * 1000));
        tvTotalTime.setText(timeToString(duration));

        ProgressDialog dlg = CommonUiUtil.showWaitingView(this);
        prepareMusicToFitMusicLength(new GeneralOnDone() {
            @Override
            public void onDone(Object returnObj, int status, Object extraInfo) {
                dlg.dismiss();
            }
        });
    }

    /**
     * Rounds to whole seconds, then prints minutes and seconds: 125.6 becomes 126, shown as 02:06.
     * The first field is not capped, so 6000 seconds prints as 100:00.
     */
    private String timeToString(double second) {
        int sec = (int)(second + 0.5);
        int hour = sec/60;
        int minis = sec%60;
        return String.format("%02d:%02d", hour, minis);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key takes the same path as the on-screen back button, so unsaved
        // changes still prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClicked(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An enabled save button is the only marker of pending changes. With changes the user is asked
     * to confirm first; otherwise the activity releases its resources, resets the sound choice and
     * cancels at once.
     */
    public void onBackClicked(View view)
    {
        if (btnSave.isEnabled()) {
            showNormalDialog();
        }else {
            releaseResource();
            ISSoundSelectManager.initToDefault();
            setResult(ERR_CANCELLED_BY_USER);
            finish();
        }

    }

    /**
     * OK discards the edits the same way an unchanged back does; Cancel only closes the dialog and
     * keeps editing.
     */
    private void showNormalDialog(){
        final AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setMessage(getString(R.string.dialogBackClicked));
        normalDialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        releaseResource();
                        ISSoundSelectManager.initToDefault();
                        setResult(ERR_CANCELLED_BY_USER);
                        finish();
                    }
                });
        normalDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // 显示
        normalDialog.create().show();
    }

    /**
     * Order matters: setMedia reads the pending gamma and ISSoundSelectManager before
     * releaseResource. The sound selection is not reset here, so it carries into the next edit.
     * Result 0, rather than ERR_CANCELLED_BY_USER, marks a save.
     */
    public void onSaveClicked(View view) {
        onPauseClicked(null);
        setMedia();
        releaseResource();
        setResult(0);
        finish();
    }

    /**
     * Compares against the working media's stored gamma, which changes only on save. It only ever
     * enables the button, so picking the stored color again leaves it enabled.
     */
    private void updateSaveButton(double newRGamma, double newGGamma, double newBGamma) {
        ISSrcMedia srcMedia = allISSrcMediaList.get(0);
        double rGamma = srcMedia.rGamma;
        double gGamma = srcMedia.gGamma;
        double bGamma = srcMedia.bGamma;
        if (newRGamma != rGamma || newGGamma != gGamma || newBGamma != bGamma) {
            btnSave.setEnabled(true);
        }
    }

    /**
     * Uses != on Uri objects, so it tests identity, not equal contents.
     */
    private void updateSaveButton(Uri music) {
        if (music != ISSoundSelectManager.getCurMusicUri()) {
            btnSave.setEnabled(true);
        }
    }

    /**
     * Fills element 0 of the working list from the pending values and converts the manager's music
     * times from milliseconds to seconds, so 15000 becomes 15.0. It then copies the result into
     * the caller's element 0.
     */
    private void setMedia(){
        ISSrcMedia srcMediaOrignal = originalAllISSrcMediaList.get(0);
        ISSrcMedia srcMedia = allISSrcMediaList.get(0);

        srcMedia.rGamma = curRGamma;
        srcMedia.gGamma = curGGamma;
        srcMedia.bGamma = curBGamma;

        srcMedia.musicStartTime = ISSoundSelectManager.getStartTimeMs() / 1000.0;
        srcMedia.musicEndTime = ISSoundSelectManager.getEndTimeMs() / 1000.0;

        srcMedia.soundType = ISSoundSelectManager.getSoundType();

        // Mute silences both tracks, VIDEO_ONLY keeps only the video, MIXED keeps full video with
        // music at 0.2, and any other type plays only music. musicFile is replaced only for the
        // two music types, so other types keep the earlier file.
        float musicVolume = 0.0f;
        float videoVolume = 1.0f;

        if (srcMedia.soundType == ISSoundSelectManager.SOUND_TYPE.MUTE)         //静音
        {
            videoVolume = 0;
            musicVolume = 0;
        }
        else if (srcMedia.soundType == ISSoundSelectManager.SOUND_TYPE.VIDEO_ONLY)       //原视频
        {
            videoVolume = 1;
            musicVolume = 0;
        }
        else if (srcMedia.soundType == ISSoundSelectManager.SOUND_TYPE.MIXED)       //原视频 + 背景音乐
        {
            videoVolume = 1;
            musicVolume = 0.2f;
            srcMedia.musicFile = ISSoundSelectManager.getMusicUri();
        }
        else       //背景音乐
        {
            videoVolume = 0;
            musicVolume = 1;
            srcMedia.musicFile = ISSoundSelectManager.getMusicUri();
        }
        srcMedia.musicVolume = musicVolume;
        srcMedia.videoVolume = videoVolume;

        srcMediaOrignal.copy(srcMedia);
    }

    public void onPlayClicked(View view)
    {
        isPlaying = true;
        float musicVolume = 0.0f;
        float videoVolume = 1.0f;

        // The type comes from the current selection. The volume table below matches setMedia.
        ISSoundSelectManager.SOUND_TYPE soundType = ISSoundSelectManager.getSoundType();

        if (soundType == ISSoundSelectManager.SOUND_TYPE.MUTE)         //静音
        {
            videoVolume = 0;
            musicVolume = 0;
        }
        else if (soundType == ISSoundSelectManager.SOUND_TYPE.VIDEO_ONLY)       //原视频
        {
            videoVolume = 1;
            musicVolume = 0;
        }
        else if (soundType == ISSoundSelectManager.SOUND_TYPE.MIXED)       //原视频 + 背景音乐
        {
            videoVolume = 1;
            musicVolume = 0.2f;
        }
        else       //背景音乐
        {
            videoVolume = 0;
            musicVolume = 1;
        }

        // Music is attached only for the two music types, and only once preparation has set
        // musicPlayUri; otherwise a null path with zero start and end is passed.
        if ((soundType == ISSoundSelectManager.SOUND_TYPE.MUSIC_ONLY || soundType == ISSoundSelectManager.SOUND_TYPE.MIXED)
                && musicPlayUri != null) {
            largeDewarpAVPlayer.setExtraAudioPath(musicPlayUri, musicVolume, musicPlayStartTimeMs, musicPlayEndMs);
        }else {
            largeDewarpAVPlayer.setExtraAudioPath(null, musicVolume, 0, 0);
        }
        largeDewarpAVPlayer.setVideoVolume(videoVolume);

        if (largeDewarpAVPlayer != null) {
            largeDewarpAVPlayer.play();
        }
        updateButtonState();
    }

    public void onPauseClicked(View view)
    {
        isPlaying = false;
        if (largeDewarpAVPlayer != null) {
            largeDewarpAVPlayer.pause();
        }
        updateButtonState();
    }

    public void onLoadingViewClicked(View v) {

    }

    /**
     * Playback is paused before the picker opens; the choice is handled in onActivityResult.
     */
    public void onChooseMusicClicked(View v) {
        onPauseClicked(null);

        Intent intent = new Intent();
        intent.setClass(this, ISSelectMusicActivity.class);
        startActivityForResult(intent, CHOOSE_MUSIC);
    }

    /**
     * Called with null from onCreate so the color panel shows first; it hides the music-name row,
     * which only the audio panel shows.
     */
    public void onColorClicked(View view)
    {
        btnTheme.setSelected(true);
        btnAudio.setSelected(false);
        editLayout.removeAllViews();
        editLayout.addView(colorFilterSelectView);
        audioTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Tapping the already selected audio tab does nothing, so the panel is not rebuilt.
     */
    public void onAudioClicked(View view) {
        if (btnAudio.isSelected()) {
            return;
        }
        btnTheme.setSelected(false);
        btnAudio.setSelected(true);

        // Reapplies the caller's saved sound type, which also pauses playback, sets the
        // choose-music button and enables Save.
        audioTypeChanged(originalAllISSrcMediaList.get(0).soundType);
        txMusicName.setText(ISSoundSelectManager.getMusicName());
        audioTextView.setVisibility(View.VISIBLE);

        editLayout.removeAllViews();
        audioTypeSelectView.updateUi();
        editLayout.addView(audioTypeSelectView);
    }

    private void updateButtonState()//更新播放按钮状态
    {
        if (isPlaying) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.VISIBLE);
        }else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAngleChanged(float angle) {
    }

    @Override
    public void onOvertureChanged(float overture, int type) {
    }

    /**
     * Called by the sound-type panel and by onAudioClicked. Only MIXED and MUSIC_ONLY can pick a
     * track; other types disable the button and tint it with a fixed color. Every call enables
     * Save, even when the type is unchanged.
     */
    @Override
    public void audioTypeChanged(ISSoundSelectManager.SOUND_TYPE type) {
        onPauseClicked(null);

        if (type == ISSoundSelectManager.SOUND_TYPE.MIXED || type == ISSoundSelectManager.SOUND_TYPE.MUSIC_ONLY) {
            btnChooseMusic.setEnabled(true);
            btnChooseMusic.setBackgroundColor(Color.TRANSPARENT);
        }else {
            btnChooseMusic.setEnabled(false);
            btnChooseMusic.setBackgroundColor(Color.parseColor("#992D2D2D"));
        }

        ISSoundSelectManager.setSoundType(type);

        btnSave.setEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The chosen name is read from ISSoundSelectManager, not from the returned intent, and the
        // music is then rebuilt to fit the video.
        if (requestCode == CHOOSE_MUSIC && resultCode == 1) {
            txMusicName.setText(ISSoundSelectManager.getMusicName());

            ProgressDialog dlg = CommonUiUtil.showWaitingView(this);
            prepareMusicToFitMusicLength(new GeneralOnDone() {
                @Override
                public void onDone(Object returnObj, int status, Object extraInfo) {
                    dlg.dismiss();
                }
            });

            // Compares musicPlayUri as it stands when this line runs; the new value is posted back
            // later from the worker thread.
            updateSaveButton(musicPlayUri);
        }
    }

    @Override
    public void onScreenSingleTap()
    {

    }

    /**
     * The pending values are stored and previewed at once; the one-second waiting dialog is fixed
     * and does not track any work.
     */
    @Override
    public void colorFilterChanged(double rGamma, double gGamma, double bGamma) {
        onPauseClicked(null);

        colorFilterSelectView.setCurrentRGB(rGamma, gGamma, bGamma);
        curRGamma = rGamma; curGGamma = gGamma; curBGamma = bGamma;
        largeDewarpAVPlayer.setFilterEffect(rGamma, gGamma, bGamma);

        ProgressDialog dlg = CommonUiUtil.showWaitingView(this);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dlg.dismiss();
            }
        }, 1*1000);

        updateSaveButton(rGamma, gGamma, bGamma);
    }

    /**
     * Clears musicPlayUri on the calling thread so onPlayClicked attaches no track while the
     * worker runs, then deletes the last built file.
     */
    void prepareMusicToFitMusicLength(final GeneralOnDone onDone)
    {
        musicPlayUri = null;
        if (StrUtil.isValid(tempMusicPath)) {
            new File(tempMusicPath).delete();
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Uri music = ISSoundSelectManager.getMusicUri();
                double selectedMusicLength = (ISSoundSelectManager.getEndTimeMs() -  ISSoundSelectManager.getStartTimeMs()) / 1000.0;
                double videoPlayerLength = largeDewarpAVPlayer.getDuration();
                if (!withTheme) {
                    videoPlayerLength += 6.00;
                }
                // Example: a 20 s video without theme needs 20 + 6 + 1 = 27 s. A selection of 30 s
                // (end minus start, converted from milliseconds) is used directly, while a 10 s
                // selection must be repeated.
                final double totalVideoLength = videoPlayerLength + 1;
                // Long enough: play the manager's uri between its own start and end with no temp
                // file, and report status 0.
                if (selectedMusicLength >= totalVideoLength)
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tempMusicPath = "";

                            musicPlayUri = ISSoundSelectManager.getMusicUri();
                            musicPlayStartTimeMs = (int) ISSoundSelectManager.getStartTimeMs();
                            musicPlayEndMs = (int) ISSoundSelectManager.getEndTimeMs();

                            if (onDone != null) {
                                onDone.onDone(null, 0, null);
                            }
                        }
                    });
                    return;
                }

                String audio = music.getPath();
                double rawAudioLength = ISEditAudioColorActivity.getAudioDuration(audio);
                // A track shorter than 0.1 s is treated as unreadable and ends with status -2.
                if (rawAudioLength < 0.1) {
                    audio = "";
                }

                if (!StrUtil.isValid(audio)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tempMusicPath = "";
                            if (onDone != null) {
                                onDone.onDone(null, -2, null);
                            }
                        }
                    });
                    return;
                }

                Holder<String> baseDataPath = new Holder<String>();
                // Asks StorageUtil for an InstantSharingTempMusic folder; a negative result ends
                // with status -3.
                int ret = StorageUtil.getTargetDataPath(ISEditAudioColorActivity.this, "InstantSharingTempMusic", 10, baseDataPath);
                if (ret < 0) {
                    tempMusicPath = "";

                    LogSystem.e(TAG, "Can not get storage for instant sharing temp music, error:" + ret);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tempMusicPath = "";
                            if (onDone != null) {
                                onDone.onDone(null, -3, null);
                            }
                        }
                    });

                    return;
                }

                final String baseDataPathString = baseDataPath.get();

                final String builtMusicPath = baseDataPathString + "/tempMusic.m4a";
                String tempCutPath = baseDataPathString + "/tempCutFile.m4a";

                // Cuts the selected range, given in seconds, at volume ratio 1.0 without a fade; a
                // negative result ends with status -4.
                ret = ISEditAudioColorActivity.extractAudio(audio, tempCutPath,
                        ISSoundSelectManager.getStartTimeMs() / 1000.0,
                        (ISSoundSelectManager.getEndTimeMs() - ISSoundSelectManager.getStartTimeMs()) / 1000.0,
                        1.0, false);

                if (ret < 0) {
                    LogSystem.e(TAG, "extractAudio failed, ret:" + String.valueOf(ret));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tempMusicPath = "";
                            if (onDone != null) {
                                onDone.onDone(null, -4, null);
                            }
                        }
                    });
                    return;
                }

                // Repeat the cut clip until the music covers the whole video length
                long concatenater = ISEditAudioColorActivity.newMuxBasedAudioConcatenater(builtMusicPath, tempCutPath);
                // With a 27 s target and a 10 s clip: 27 - 10 = 17, an append leaves 7, another
                // leaves -3, and the loop stops with three copies, 30 s in all. The loop stops
                // once 1 s or less is left, so the copies reach at least the target minus one
                // second.
                double remainingLength = totalVideoLength;
                double rawLength = ISEditAudioColorActivity.getAudioDuration(tempCutPath);
                remainingLength = remainingLength - rawLength;
                while (remainingLength > 1) {
                    ISEditAudioColorActivity.appendAudioSrc(concatenater, tempCutPath);
                    remainingLength = remainingLength - rawLength;
                }
                ISEditAudioColorActivity.closeAndRleaseAudioConcatenater(concatenater);
                new File(tempCutPath).delete();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been released while the worker ran; in that case
                        // the built file is deleted instead of kept.
                        if (largeDewarpAVPlayer == null) {
                            new File(builtMusicPath).delete();
                        } else {
                            tempMusicPath = builtMusicPath;
                            musicPlayUri = Uri.parse(tempMusicPath);
                            musicPlayStartTimeMs = 0;
                            // Plays the built file from its start up to the video's own duration,
                            // not the padded target.
                            musicPlayEndMs = (int) (largeDewarpAVPlayer.getDuration() * 1000);
                        }

                        if (onDone != null) {
                            onDone.onDone(null, 0, null);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public void mediaThumbnailFetched(Bitmap bitmap) {
        blurDisplayView.setImageBitmap(bitmap);
    }

    /**
     * The returned handle is passed to appendAudioSrc for each extra copy and then to
     * closeAndRleaseAudioConcatenater; only after that close does the caller hand builtMusicPath
     * to the player.
     */
    static native long newMuxBasedAudioConcatenater(String audioFile, String appendingFirstFile);

    static native void appendAudioSrc(long concatenater, String audioSrc);

    static native void closeAndRleaseAudioConcatenater(long concatenater);

    /**
     * The result is used as seconds: it is compared with lengths in seconds and subtracted from
     * the target length.
     */
    static native double getAudioDuration(String audioFile);

    /**
     * Start and duration are passed in seconds; the caller here treats a negative return as
     * failure.
     */
    static native int extractAudio(String srcAudio, String dstAudio, double startTime, double exceptDuration, double volumeRatio, boolean fadeAtEnd);
}
