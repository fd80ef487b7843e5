/*
 * Lets the user choose one color filter and one sound mix for a list of source media, previews the
 * result, and writes the choices back to the caller's media on save. The static lists must be set
 * through setAllISSrcMediaList before the activity starts. Edits go to copies, and only
 * onSaveClicked copies them into the originals. onCreate asks the camera for preview files, and
 * once they are local it runs prepareMedia and initColorAndAudio; the player then pushes decoded
 * frames into the GL renderer. Music preview is built on a worker thread with native calls, and
 * each result is posted back through mainHandler.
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

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.ui.instantSharing.ISSrcMedia;
import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.util.GL360Render;
import com.obrorex.app.omiStudio.ui.util.GL360SurfaceView;
import com.obrorex.log.LogSystem;
import com.obrorex.player.AVPlayerItem;
import com.obrorex.player.AVPlayerObject;
import com.obrorex.player.PhotoDewarpPlayerItem;
import com.obrorex.player.SimpleAVPlayerListener;
import com.obrorex.player.VideoDewarpPlayerItem;
import com.obrorex.support._360.MS360CircleInfo;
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
 * Implements the listener interfaces of the filter selector, the sound selector, the renderer, the
 * surface view and the thumbnail helper, so each of those objects calls back into this activity.
 */
public class ISEditAudioColorActivity2 extends AppCompatActivity implements ResultCodes, ISColorFilterSelectView.ColorFilterSelectListener, ISAudioTypeSelectView.AudioTypeSelectListener, GL360Render.GL360RenderListener, GL360SurfaceView.GL360SurfaceViewListener, ISMediaThumbnailUtil.MediaThumbnailListener {
    private static final String TAG = "ISEditAudioColorAct2";
    /**
     * Working copies that this screen edits. They are built in setAllISSrcMediaList, and entries
     * are removed when a download only partly succeeds.
     */
    static List<ISSrcMedia> allISSrcMediaList;
    /**
     * The caller's list as given. Nothing here removes entries from it, and onAudioClicked reads
     * its first entry's sound type.
     */
    static List<ISSrcMedia> originalAllISSrcMediaList;
    // Originals in the same order as allISSrcMediaList, kept in step when entries are removed.
    static List<ISSrcMedia> pairedOriginalMediaList;
    /**
     * Main-looper handler, so Runnables posted from the music worker thread run on the UI thread.
     */
    Handler mainHandler;
    RelativeLayout loadingView;
    Context mContext;
    TextView tvLoading;
    Button btnTheme, btnAudio, btnSubtitle, btnExport;
    CustomImageButton btnPlay, btnPause, btnSave, btnBack;
    TextView tvCurrentTime, tvTotalTime;
    SeekBar seekBar;
    ImageView blurDisplayView;
    ISColorFilterSelectView colorFilterSelectView;
    ISAudioTypeSelectView audioTypeSelectView;
    RelativeLayout editLayout;
    View audioTextView;
    TextView txMusicName;
    Button btnChooseMusic;
    /**
     * Request code that onActivityResult matches for the music chooser.
     */
    private static final int CHOOSE_MUSIC = 102;
    /**
     * Camera media handed to downloadPreFiles, appended in list order by prepareAllCameraMedia.
     */
    private ArrayList<CameraMedia> allCameraMediaList = new ArrayList<>();
    /**
     * Rebuilt by preparePlayerItemList with one item per working media, in the same order.
     */
    private ArrayList<AVPlayerItem> playerItemList = new ArrayList<>();
    /**
     * Output size passed to every dewarp player item.
     */
    int suggestWidth, suggestHeight;
    GL360Render gl360Render = null;
    GL360SurfaceView gl360SurfaceView = null;
    AVPlayerObject avPlayerObject = null;
    boolean isPlaying = false;
    /**
     * Path of the looped music file, or empty when the source music is played directly. The file
     * is deleted on each new preparation and on release.
     */
    String tempMusicPath;
    /**
     * Music passed to the player by onPlayClicked, together with the two millisecond bounds below.
     * It stays null until a preparation succeeds.
     */
    Uri musicPlayUri;
    int musicPlayStartTimeMs;
    int musicPlayEndMs;

    /**
     * Binds the views, sets up the GL surface, then asks the camera for the preview files. The
     * player and filter are only set up once the files are local, either at once or in the
     * download callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_sharing_edit_audio_color2);
        mContext = this;
        suggestWidth = AppSystem.getSuggestPreviewDewarpWidth();
        suggestHeight = AppSystem.getSuggestPreviewDewarpHeight();
        loadingView = findViewById(R.id.loadingView);
        tvLoading = findViewById(R.id.tvLoading);
        btnTheme = findViewById(R.id.btnColorEdit);
        btnAudio = findViewById(R.id.btnAudioEdit);
        btnSubtitle = findViewById(R.id.btnSubtitle);
        btnExport = findViewById(R.id.btnExport);
        btnPlay = findViewById(R.id.btnPlay);
        btnPause = findViewById(R.id.btnPause);
        btnSave = findViewById(R.id.btnSave);
        btnBack = findViewById(R.id.btnBack);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvTotalTime = findViewById(R.id.tvTotalTime);
        seekBar = findViewById(R.id.seekBar);
        blurDisplayView = findViewById(R.id.blurDisplayView);
        // Save starts disabled. A differing color, a chosen music or a sound type change enables
        // it, and onBackClicked uses its state to decide whether to ask before leaving.
        btnSave.setEnabled(false);
        audioTextView = findViewById(R.id.audioTextView);
        txMusicName = findViewById(R.id.txMusicName);
        btnChooseMusic = findViewById(R.id.btnChooseMusic);
        editLayout = findViewById(R.id.editLayout);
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
                // seek to specified time
                double timeSec = (double) seekBar.getProgress() / 1000.0;
                avPlayerObject.seek(timeSec);
            }
        });
        gl360SurfaceView = findViewById(R.id.gl360SurfaceView);
        gl360Render = new GL360Render(this, gl360SurfaceView, null);
        gl360Render.registerListener(this);
        gl360Render.setInstantSharingMode();
        // The GLES 2 context version has to be set before setRenderer is called.
        gl360SurfaceView.setEGLContextClientVersion(2);
        gl360SurfaceView.setRenderer(gl360Render);
        // Frames are drawn only on request rather than continuously.
        gl360SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        gl360SurfaceView.registerListener(this);
        // downloadPreFiles reads allCameraMediaList, so it must be filled first.
        prepareAllCameraMedia();
        int ret = CameraSystem.getCamera().downloadPreFiles(allCameraMediaList, new Camera.MediaDownloadProgress() {
            @Override
            public void onUpdate(int count, int totalCount, float curFileProgress, float totalProgress) {
                // Overall percent is (count/totalCount + totalProgress)×100; with count 1 of 4 and
                // totalProgress 0.1 this gives (0.25+0.1)×100 = 35.
                String progressMsg = String.format("%s...%d%%", getString(R.string.downloading), (int) (((float) count / totalCount + totalProgress) * 100));
                tvLoading.setText("");
            }

            @Override
            public void onDone(int result, List<CameraMedia> downloadedCameraMedia) {
                // A negative result shows an alert. Its OK button clears the auto-picking group
                // and leaves through onBackClicked, which releases and cancels while Save is still
                // disabled.
                if (result < 0) {
                    // Download failed.
                    CommonUiUtil.showAlertDlg(ISEditAudioColorActivity2.this, R.string.videoPreviewfailMsg, android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SrcDateGroup.autoPickingGroup = null;
                            onBackClicked(null);
                        }
                    });
                    return;
                }
                loadingView.setVisibility(View.GONE);
                tvLoading.setText("");
                // Result 1 is a partial download. The loop walks backwards so a removal never
                // shifts an index still to be visited. It removes the same index from the paired
                // list, so setMedia still pairs each copy with its own original.
                if (result == 1) {
                    // partly downloaded.
                    for (int i = allISSrcMediaList.size() - 1; i >= 0; i--) {
                        ISSrcMedia media = allISSrcMediaList.get(i);
                        if (!downloadedCameraMedia.contains(media.cameraMedia)) {
                            // remove this one from playing list.
                            allISSrcMediaList.remove(i);
                            pairedOriginalMediaList.remove(i);
                        }
                    }
                    // Adds the camera media of the trimmed working list to allCameraMediaList.
                    prepareAllCameraMedia();
                    CommonUiUtil.showAlertDlg(ISEditAudioColorActivity2.this, R.string.somePreLostMsg);
                }
                // At most one alert is shown: the loop stops at the first downloaded item without
                // an eye file.
                for (CameraMedia mediaItem : downloadedCameraMedia) {
                    if (!StrUtil.isValid(mediaItem.getEyeFile())) {
                        // eye info lost.
                        CommonUiUtil.showAlertDlg(ISEditAudioColorActivity2.this, R.string.someEyeLostMsg);
                        break;
                    }
                }
                // prepareMedia creates avPlayerObject, which initColorAndAudio needs, so the order
                // matters.
                prepareMedia();
                initColorAndAudio();
            }
        });
        // Files already present: set up at once and hide the loading view after 1000 ms.
        if (ret == RESULT_NO_NEED_DOWNLOAD) {
            // All files ready.
            prepareMedia();
            initColorAndAudio();
            // hide loading view 1 seconds later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                }
            }, 1000);
            tvLoading.setText("");
        }
        // Must exist before genBlurBackgroundImage. The thumbnail comes back through
        // mediaThumbnailFetched.
        mediaThumbnailUtil = new ISMediaThumbnailUtil(this);
        genBlurBackgroundImage();
        // The color panel is the panel shown first.
        onColorClicked(null);
    }

    public void onLoadingViewClicked(View view) {
    }

    /**
     * Unregisters the listener before releasing the renderer, and deletes the looped temp music.
     * Leaving without saving also resets the shared sound selection to defaults; a save keeps it.
     */
    public void releaseResource() {
        if (gl360Render != null) {
            gl360Render.unregisterListener(this);
            gl360Render.releaseResource();
            gl360Render = null;
        }
        gl360SurfaceView = null;
        if (avPlayerObject != null) {
            avPlayerObject.releaseResource();
            avPlayerObject = null;
        }
        // The two selector views are released here as well, so onSaveClicked calls setMedia, which
        // reads the filter view, before this method.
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
        onPauseClicked(null);
    }

    /**
     * Keeps the caller's list as the original. The paired list is a new list holding the same
     * original objects, so removals from it leave the caller's list intact. Each working entry is
     * a new ISSrcMedia built from its original.
     */
    public static void setAllISSrcMediaList(List<ISSrcMedia> allISSrcMediaList)
    {
        ISEditAudioColorActivity2.originalAllISSrcMediaList = allISSrcMediaList;
        ISEditAudioColorActivity2.allISSrcMediaList = new ArrayList<>();
        ISEditAudioColorActivity2.pairedOriginalMediaList = new ArrayList<>(allISSrcMediaList);
        for (ISSrcMedia media : allISSrcMediaList) {
            ISSrcMedia duplicatedMedia = new ISSrcMedia(media);
            ISEditAudioColorActivity2.allISSrcMediaList.add(duplicatedMedia);
        }
    }

    /**
     * For every media, either rolls the editable color and sound fields back to their init
     * snapshot, or stores the current fields as the new snapshot. A null list does nothing.
     */
    public static void setVideoGenFinished(boolean saveAsInit, List<ISSrcMedia> allMediaList, int lastMediaIdx)
    {
        Log.e("setVideoGenFinished", "2");
        if (allMediaList == null) {
            return;
        }
        for (ISSrcMedia media : allMediaList) {
            if (!saveAsInit) {
                // restore from init
                media.rGamma = media.initRGamma;
                media.gGamma = media.initGGamma;
                media.bGamma = media.initBGamma;
                media.musicFile = media.initMusicFile;
                media.musicVolume = media.initMusicVolume;
                media.videoVolume = media.initVideoVolume;
                media.soundType = media.initSoundType;
            } else {
                // save as init
                media.initRGamma = media.rGamma;
                media.initGGamma = media.gGamma;
                media.initBGamma = media.bGamma;
                media.initMusicFile = media.musicFile;
                media.initMusicVolume = media.musicVolume;
                media.initVideoVolume = media.videoVolume;
                media.initSoundType = media.soundType;
            }
        }
    }

    private void initColorAndAudio() {
        // 初始化色彩和音频,默认取第一张图片的色彩和音频
        ISSrcMedia media = allISSrcMediaList.get(0);
        double r = media.rGamma;
        double g = media.gGamma;
        double b = media.bGamma;
        // color
        colorFilterSelectView.setSelectedCell(r, g, b);
        colorFilterSelectView.setCurrentRGB(r, g, b);
        // Needs avPlayerObject, which prepareMedia creates.
        avPlayerObject.setFilterEffect(r, g, b);
        // audio
        //没有做过audio的处理,暂时先放着
    }

    private void genBlurBackgroundImage() {
        // 取第一个媒体的缩略图作为背景图片
        ISSrcMedia media = allISSrcMediaList.get(0);
        mediaThumbnailUtil.getVideoThumb(media);
    }

    /**
     * Appends the camera media of every working media, in list order.
     */
    void prepareAllCameraMedia() {
        for (ISSrcMedia srcMedia : allISSrcMediaList) {
            allCameraMediaList.add(srcMedia.cameraMedia);
        }
    }

    /**
     * Builds one player item per working media. A video plays from startTime to startTime+duration
     * (start 2.0 s with duration 3.5 s gives 2.0 to 5.5 s) and uses the camera's preview circle. A
     * photo gets a photo dewarp item.
     */
    private void preparePlayerItemList() {
        ArrayList<AVPlayerItem> list = new ArrayList<>();
        for (ISSrcMedia media : allISSrcMediaList) {
            CameraMedia cameraMedia = media.cameraMedia;
            if (cameraMedia.isVideo()) {
                Camera camera = CameraSystem.getCamera();
                // The preview circle center and radius are read from the camera for each video
                // item.
                MS360CircleInfo centerInfo = new MS360CircleInfo();
                centerInfo.centerX = camera.getPreviewCenterX();
                centerInfo.centerY = camera.getPreviewCenterY();
                centerInfo.radius = camera.getPreviewCenterRadious();
                VideoDewarpPlayerItem item = new VideoDewarpPlayerItem(
                        cameraMedia.getPreFile(),
                        cameraMedia.getEyeFile(),
                        suggestWidth,
                        suggestHeight,
                        centerInfo,
                        media.startTime,
                        media.startTime + media.duration,
                        0.0,
                        cameraMedia.getEyeFileOffsetTime()
                );
                list.add(item);
            } else {
                PhotoDewarpPlayerItem item = new PhotoDewarpPlayerItem(
                        cameraMedia.getPreFile(),
                        cameraMedia.getEyeFile(),
                        suggestWidth,
                        suggestHeight,
                        4.0);
                list.add(item);
            }
        }
        // The new list replaces the old one in a single assignment.
        playerItemList = list;
    }

    private void prepareMedia() {
        // Decoded frames go to the renderer, play time drives the seek bar and time label, and
        // reaching the end pauses.
        SimpleAVPlayerListener avPlayerListener = new SimpleAVPlayerListener() {
            @Override
            public void videoFrameUpdated(byte[] data, int width, int height) {
                // The renderer may already be released when a frame arrives.
                if (gl360Render != null) {
                    gl360Render.setRawDataRGB(data, width, height);
                }
            }

            @Override
            public void videoPlayTimeUpdated(double playTimeSec) {
                // update UI.
                seekBar.setProgress((int) (playTimeSec * 1000));
                tvCurrentTime.setText(timeToString(playTimeSec));
            }

            @Override
            public void videoPlayToEnd() {
                if (avPlayerObject != null) {
                    onPauseClicked(null);
                }
            }
        };
        preparePlayerItemList();
        avPlayerObject = new AVPlayerObject();
        avPlayerObject.setVideoOutput(avPlayerListener);
        avPlayerObject.setPlayerItems(playerItemList);
        // Each media's finger rotation and overture are passed to the renderer, in list order.
        for (ISSrcMedia media : allISSrcMediaList) {
            gl360Render.setViewAngleFixMode(media.fingerRotationX, media.fingerRotationY, media.overture);
        }
        // Duration is in seconds; 12.34 s gives a seek bar max of 12340.
        double duration = avPlayerObject.getDuration();
        seekBar.setMax((int) (duration * 1000));
        tvTotalTime.setText(timeToString(duration));
        // The waiting dialog stays up until music preparation reports back, and it is dismissed
        // whatever error code arrives.
        final ProgressDialog dlg = CommonUiUtil.showWaitingView(this);
        prepareMusicToFitMusicLength(new GeneralOnDone() {
            @Override
            public void onDone(Object caller, int error, Object errorDescObj) {
                dlg.dismiss();
            }
        });
    }

    /**
     * Rounds to the nearest whole second, then splits it into minutes and seconds. 125.4 gives
     * 125, so "02:05", and 59.5 gives 60, so "01:00". Minutes are not capped, so 3600 s gives
     * "60:00".
     */
    private String timeToString(double duration) {
        int totalSeconds = (int) (duration + 0.5);
        int minutesPart = totalSeconds / 60;
        int secondsPart = totalSeconds % 60;
        return String.format("%02d:%02d", minutesPart, secondsPart);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The hardware back key takes the same path as the on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClicked(null);
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * With unsaved changes it asks first. Otherwise it releases everything, resets the shared
     * sound selection and returns ERR_CANCELLED_BY_USER.
     */
    public void onBackClicked(View view) {
        if (btnSave.isEnabled()) {
            // show dialog
            showNormalDialog();
        } else {
            releaseResource();
            ISSoundSelectManager.initToDefault();
            setResult(ERR_CANCELLED_BY_USER);
            finish();
        }
    }

    /**
     * OK discards the edits exactly as onBackClicked does without changes; Cancel only closes the
     * dialog.
     */
    private void showNormalDialog() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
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
        normalDialog.create().show();
    }

    /**
     * Pauses, then writes the edits into the originals before releasing, since setMedia reads the
     * selector views. The result code is 0.
     */
    public void onSaveClicked(View view) {
        onPauseClicked(null);
        setMedia();
        releaseResource();
        setResult(0);
        finish();
    }

    /**
     * Compares against the first media's gamma with exact double equality. It only ever enables
     * Save and never disables it.
     */
    private void updateSaveButton(double r, double g, double b) {
        // 当颜色与之前的发生改变时,触发Save按钮亮
        ISSrcMedia media = allISSrcMediaList.get(0);
        double r1 = media.rGamma;
        double g1 = media.gGamma;
        double b1 = media.bGamma;
        if (r != r1 || g != g1 || b != b1) {
            btnSave.setEnabled(true);
        }
    }

    /**
     * Enables Save unless musicPlayUri is the same object as the manager's current Uri.
     */
    private void updateSaveButton(Uri uri) {
        if (uri != ISSoundSelectManager.getCurMusicUri()) {
            btnSave.setEnabled(true);
        }
    }

    /**
     * Applies the same filter gamma and music settings to every media. Volumes follow the sound
     * type: MUTE gives video 0 and music 0; VIDEO_ONLY gives 1 and 0; MIXED gives 1 and 0.2 with
     * the music file; any other type gives 0 and 1 with the music file.
     */
    private void setMedia() {
        // 返回下一个界面时，传递的参数
        for (int i = 0; i < allISSrcMediaList.size(); i++) {
            ISSrcMedia originalMedia = pairedOriginalMediaList.get(i);
            ISSrcMedia duplicatedMedia = allISSrcMediaList.get(i);
            // init + modified
            duplicatedMedia.rGamma = colorFilterSelectView.getInitRGamma();
            duplicatedMedia.gGamma = colorFilterSelectView.getInitGGamma();
            duplicatedMedia.bGamma = colorFilterSelectView.getInitBGamma();
            // The manager's times are in milliseconds and the media stores seconds, so 15000
            // becomes 15.0.
            duplicatedMedia.musicStartTime = ISSoundSelectManager.getStartTimeMs() / 1000.0;
            duplicatedMedia.musicEndTime = ISSoundSelectManager.getEndTimeMs() / 1000.0;
            duplicatedMedia.soundType = ISSoundSelectManager.getSoundType();
            float videoVol = 1.0f;
            float musicVol = 0.0f;
            if (duplicatedMedia.soundType == ISSoundSelectManager.SOUND_TYPE.MUTE) {
                videoVol = 0.0f;
            } else if (duplicatedMedia.soundType == ISSoundSelectManager.SOUND_TYPE.VIDEO_ONLY) {
            } else if (duplicatedMedia.soundType == ISSoundSelectManager.SOUND_TYPE.MIXED) {
                duplicatedMedia.musicFile = ISSoundSelectManager.getMusicUri();
                musicVol = 0.2f;
            } else {
                duplicatedMedia.musicFile = ISSoundSelectManager.getMusicUri();
                videoVol = 0.0f;
                musicVol = 1.0f;
            }
            duplicatedMedia.musicVolume = musicVol;
            duplicatedMedia.videoVolume = videoVol;
            // Copying into the paired original makes the caller's list see the edits.
            originalMedia.copy(duplicatedMedia);
        }
    }

    /**
     * The volumes follow the same mapping as setMedia. Music is attached only for MUSIC_ONLY or
     * MIXED and only once a prepared Uri exists; otherwise the extra audio is cleared.
     */
    public void onPlayClicked(View view) {
        isPlaying = true;
        // The sound type is read from the current selection. It sets the mix for this play only.
        ISSoundSelectManager.SOUND_TYPE type = ISSoundSelectManager.getSoundType();
        float videoVol = 1.0f;
        float musicVol = 0.0f;
        if (type == ISSoundSelectManager.SOUND_TYPE.MUTE) {
            videoVol = 0.0f;
        } else if (type == ISSoundSelectManager.SOUND_TYPE.VIDEO_ONLY) {
        } else if (type == ISSoundSelectManager.SOUND_TYPE.MIXED) {
            musicVol = 0.2f;
        } else {
            musicVol = 1.0f;
            videoVol = 0.0f;
        }
        // play
        if ((type == ISSoundSelectManager.SOUND_TYPE.MUSIC_ONLY || type == ISSoundSelectManager.SOUND_TYPE.MIXED) && musicPlayUri != null) {
            // set music volume
            avPlayerObject.setExtraAudioPath(musicPlayUri, musicVol, musicPlayStartTimeMs, musicPlayEndMs);
        } else {
            // no music
            avPlayerObject.setExtraAudioPath(null, musicVol, 0, 0);
        }
        avPlayerObject.setVideoVolume(videoVol);
        if (avPlayerObject != null) {
            avPlayerObject.play();
        }
        updateButtonState();
    }

    /**
     * Accepts a null player, as after release, and still updates the buttons.
     */
    public void onPauseClicked(View view) {
        isPlaying = false;
        if (avPlayerObject != null) {
            avPlayerObject.pause();
        }
        updateButtonState();
    }

    /**
     * Playback is paused before the chooser opens; its result arrives in onActivityResult.
     */
    public void onChooseMusicClicked(View view) {
        onPauseClicked(null);
        Intent intent = new Intent();
        intent.setClass(this, ISSelectMusicActivity.class);
        startActivityForResult(intent, CHOOSE_MUSIC);
    }

    /**
     * Replaces the edit panel with the color selector and hides the music row.
     */
    public void onColorClicked(View view) {
        btnTheme.setSelected(true);
        btnAudio.setSelected(false);
        editLayout.removeAllViews();
        editLayout.addView(colorFilterSelectView);
        audioTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing if the audio tab is already selected. Otherwise it reapplies the original first
     * media's sound type through audioTypeChanged, which also enables Save, and then shows the
     * audio selector.
     */
    public void onAudioClicked(View view) {
        if (btnAudio.isSelected()) {
            return;
        }
        // btnAudio
        btnTheme.setSelected(false);
        btnAudio.setSelected(true);
        audioTypeChanged(originalAllISSrcMediaList.get(0).soundType);
        txMusicName.setText(ISSoundSelectManager.getMusicName());
        audioTextView.setVisibility(View.VISIBLE);
        editLayout.removeAllViews();
        audioTypeSelectView.updateUi();
        editLayout.addView(audioTypeSelectView);
    }

    /**
     * Exactly one of Play and Pause is visible, chosen by isPlaying.
     */
    private void updateButtonState() {
        if (isPlaying) {
            btnPlay.setVisibility(View.INVISIBLE);
            btnPause.setVisibility(View.VISIBLE);
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onScreenSingleTap(float x, float y) {

    }

    @Override
    public void onAngleChanged(float angleInDegree) {
    }

    @Override
    public void onOvertureChanged(float overtureInDegree, int animationDurationMs) {
    }


    /**
     * Pauses playback, enables music choice only for MIXED or MUSIC_ONLY, stores the type in the
     * shared manager and enables Save.
     */
    @Override
    public void audioTypeChanged(ISSoundSelectManager.SOUND_TYPE type) {
        onPauseClicked(null);
        if (type == ISSoundSelectManager.SOUND_TYPE.MIXED || type == ISSoundSelectManager.SOUND_TYPE.MUSIC_ONLY) {
            btnChooseMusic.setEnabled(true);
            btnChooseMusic.setBackgroundColor(Color.TRANSPARENT);
        } else {
            btnChooseMusic.setEnabled(false);
            // When music choice is disabled, the button gets a tinted background instead of the
            // transparent one.
            btnChooseMusic.setBackgroundColor(Color.parseColor("#992D2D2D"));
        }

        ISSoundSelectManager.setSoundType(type);
        btnSave.setEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CHOOSE_MUSIC:
                // A result code of 1 from the chooser means new music was picked, so the name is
                // refreshed and the loop is rebuilt.
                if (resultCode == 1) {
                    txMusicName.setText(ISSoundSelectManager.getMusicName());
                    final ProgressDialog dlg = CommonUiUtil.showWaitingView(this);
                    prepareMusicToFitMusicLength(new GeneralOnDone() {
                        @Override
                        public void onDone(Object caller, int error, Object errorDescObj) {
                            dlg.dismiss();
                        }
                    });
                }
                // Runs for any chooser result. When new music was picked, musicPlayUri is null
                // here, because the preparation clears it before its thread starts.
                updateSaveButton(musicPlayUri);
                break;
            default:
                break;
        }
    }

    /**
     * Pauses, applies the gamma to the selector and the player, shows a waiting dialog for 1000
     * ms, then checks whether Save should light up.
     */
    @Override
    public void colorFilterChanged(double rGamma, double gGamma, double bGamma) {
        onPauseClicked(null);
        colorFilterSelectView.setCurrentRGB(rGamma, gGamma, bGamma);
        avPlayerObject.setFilterEffect(rGamma, gGamma, bGamma);
        final ProgressDialog dlg = CommonUiUtil.showWaitingView(this);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dlg.dismiss();
            }
        }, 1000);
        updateSaveButton(rGamma, gGamma, bGamma);
    }

    // Loops the selected music piece into a temp file long enough for the whole video.
    void prepareMusicToFitMusicLength(GeneralOnDone onDone) {
        // Clearing the Uri first means a play started before the worker finishes has no music. The
        // previous loop file is deleted.
        musicPlayUri = null;
        if (StrUtil.isValid(tempMusicPath)) {
            new File(tempMusicPath).delete();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri musicUri = ISSoundSelectManager.getMusicUri();
                // Selection length in seconds, compared with video length plus a 1 s margin. A
                // selection of 30000–50000 ms is 20 s; a 45 s video needs 46 s.
                double selectedMusicDuration = (ISSoundSelectManager.getEndTimeMs() - ISSoundSelectManager.getStartTimeMs()) / 1000.0;
                double totalTime = avPlayerObject.getDuration() + 1.0;
                // The selection already covers the video, so the source is played directly between
                // its own start and end, with no temp file.
                if (selectedMusicDuration >= totalTime) {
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
                String src = musicUri.getPath();
                // A source shorter than 0.1 s counts as unusable and ends with error -2.
                src = (getAudioDuration(src) < 0.1) ? "" : src;
                if (!StrUtil.isValid(src)) {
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
                Holder<String> holderStoragePath = new Holder<>();
                int errorCode = StorageUtil.getTargetDataPath(ISEditAudioColorActivity2.this, "InstantSharingTempMusic", 10, holderStoragePath);
                // Error codes reported to onDone are -2 for unusable music, -3 for no storage and
                // -4 for a failed cut; 0 means success.
                if (errorCode < 0) {
                    tempMusicPath = "";
                    LogSystem.e(TAG, "Can not get storage for preview temp music, error:" + errorCode);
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
                String folder = holderStoragePath.get();
                final String builtMusicPath = folder + "/tempMusic.m4a";
                String cutMusicPath = folder + "/tempCutFile.m4a";
                // Cuts the selected range, in seconds, at unchanged volume into a temporary file.
                int ret = extractAudio(src, cutMusicPath, ISSoundSelectManager.getStartTimeMs() / 1000.0, ((double) ISSoundSelectManager.getEndTimeMs() - ISSoundSelectManager.getStartTimeMs()) / 1000.0, 1.0, false);
                if (ret < 0) {
                    LogSystem.e(TAG, "extractAudio failed, ret:" + ret);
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
                // The concatenater starts with one copy of the cut, and copies are appended while
                // more than 1 s remains. With 46 s needed and a 20 s cut, the remainder goes 26,
                // then 6, then -14, so three copies give 60 s.
                long audioConcatenater = newMuxBasedAudioConcatenater(builtMusicPath, cutMusicPath);
                double cutMusicLen = getAudioDuration(cutMusicPath);
                totalTime -= cutMusicLen;
                while (totalTime > 1.0) {
                    appendAudioSrc(audioConcatenater, cutMusicPath);
                    totalTime -= cutMusicLen;
                }
                // The concatenater is closed before the cut file is deleted and before the path is
                // handed to the UI thread.
                closeAndRleaseAudioConcatenater(audioConcatenater);
                new File(cutMusicPath).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Released meanwhile: the file is not needed any more.
                        if (avPlayerObject == null) {
                            new File(builtMusicPath).delete();
                        } else {
                            tempMusicPath = builtMusicPath;
                            musicPlayUri = Uri.parse(tempMusicPath);
                            musicPlayStartTimeMs = 0;
                            // The looped file is played from its start up to the video's length in
                            // milliseconds.
                            musicPlayEndMs = (int) (avPlayerObject.getDuration() * 1000.0);
                        }
                        if (onDone != null) {
                            onDone.onDone(null, 0, null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Native audio helpers used only by the music worker thread. The handle from
     * newMuxBasedAudioConcatenater is passed to appendAudioSrc and then to
     * closeAndRleaseAudioConcatenater.
     */
    static native void appendAudioSrc(long handler, String srcFile1);

    /**
     * Returns a length in seconds; lengths under 0.1 s are rejected by the music preparation.
     */
    static native double getAudioDuration(String src);

    static native long newMuxBasedAudioConcatenater(String outMp4FileName, String audioFilename);

    static native void closeAndRleaseAudioConcatenater(long handler);

    /**
     * Parameters are in seconds; prepareMusicToFitMusicLength treats a negative return as failure.
     */
    static native int extractAudio(String srcAudioPath, String outPath, double seekTime, double duration, double volume, boolean keepOriginVolume);

    /**
     * Created near the end of onCreate and released in releaseResource when present.
     */
    ISMediaThumbnailUtil mediaThumbnailUtil = null;

    /**
     * Receives the first media's thumbnail and shows it as the background image.
     */
    @Override
    public void mediaThumbnailFetched(Bitmap srcImage) {
        blurDisplayView.setImageBitmap(srcImage);
    }
}
