/*
 * Previews a chosen set of 360 camera clips and photos as one combined story and lets the user
 * change the color filter, the theme title and end pages, the audio, the logo and the overlay
 * texts before the final video is rendered. onCreate downloads preview files from the camera.
 * prepare then builds one player item per source and a player object that pushes decoded frames to
 * the GL renderer. The editing callbacks rebuild or patch the player's item list, adding a title
 * item in front and an end item at the back while the theme is on, and a background thread trims
 * and loops the chosen music so it covers the playback length. Export either hands the settings to
 * the transfer screen or downloads the originals and feeds them, with the same settings, to a
 * video generator; outcomes go back to the caller as activity result codes. The source list comes
 * from a static field that must be set before launch, and the sound choices live in the static
 * SoundSelectManager.
 */
package com.obrorex.app.omiStudio.ui.moment.preview;

import com.obrorex.BasicResultCodes;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.app.omiStudio.ui.common.LogoManager;
import com.obrorex.app.omiStudio.ui.moment.MMainActivity;
import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.moment.common.GenVideoTimeUtil;
import com.obrorex.app.omiStudio.ui.moment.common.GenerateVideoProgressView;
import com.obrorex.app.omiStudio.ui.moment.common.SelectVideoResolutionView;
import com.obrorex.app.omiStudio.ui.moment.integratedCutter.IntegratedCutterActivity;
import com.obrorex.app.omiStudio.ui.moment.preview.textEditor.TextEditorActivity;
import com.obrorex.app.omiStudio.ui.moment.transfer.TransferActivity;
import com.obrorex.app.omiStudio.ui.util.GL360Render;
import com.obrorex.app.omiStudio.ui.util.GL360SurfaceView;
import com.obrorex.log.LogSystem;
import com.obrorex.player.AVPlayer;
import com.obrorex.player.AVPlayerItem;
import com.obrorex.player.AVPlayerObject;
import com.obrorex.player.EndVideoPlayerItem;
import com.obrorex.player.PhotoDewarpPlayerItem;
import com.obrorex.player.SimpleAVPlayerListener;
import com.obrorex.player.TitleVideoPlayerItem;
import com.obrorex.player.VideoDewarpPlayerItem;
import com.obrorex.support._360.MS360CircleInfo;
import com.obrorex.support._360.videoGenerator.V360Generator;
import com.obrorex.support._360.videoGenerator._360Text;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.util.GeneralOnDone;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;
import com.obrorex.util.StrUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The implemented interfaces deliver five kinds of callback: view angle changes from the renderer,
 * animation file results, audio type changes, logo selection and picker requests, and color filter
 * changes.
 */
public class PreviewActivity extends AppCompatActivity implements GL360Render.GL360RenderListener,
        AnimationFileManager.AnimationFileListener, AudioTypeSelectView.AudioTypeSelectListener,
        LogoSelectView.LogoSelectViewListener,ColorFilterSelectView.ColorFilterSelectListener{
    static final private String TAG = "PreviewActivity";

    //跳轉 圖片編輯 Activity
    private static final int EDIT_LOGO = 101;

    //跳轉 選歌 Activity
    private static final int CHOOSE_MUSIC = 102;

    /**
     * Request code for the text editor. onActivityResult reloads the texts for this code whatever
     * the result code is, because the player was unloaded before the editor opened.
     */
    private static final int EDIT_TEXT = 103;

    /**
     * Static, so one list is shared by every instance. It is also edited in place: sources that
     * failed to download are removed from it. The same list object is handed to the cutter,
     * transfer and text editor screens.
     */
    private static List<SrcMedia> allSrcMediaList = null;

    /**
     * Camera media of the sources, in the same order, for the preview download call.
     * prepareAllCameraMedia only appends to it, so callers clear it first when they rebuild it.
     */
    private ArrayList<CameraMedia> allCameraMediaList = new ArrayList<>();

    private CameraSystem.CameraStatusListener myCameraStatusListener = null;

    /**
     * True between onResume (once the camera is online) and onPause. The offline listener ignores
     * events while it is false.
     */
    private boolean isTopActivity = false;

    /**
     * Request code for the system image picker. Its result is decoded and forwarded to the logo
     * editor under EDIT_LOGO.
     */
    private static final int PICK_IMAGE = 100;

    /**
     * Must be called before the activity starts, because onCreate iterates this list straight
     * away.
     */
    public static void setSrcMediaList(List<SrcMedia> srcMediaList) {
        allSrcMediaList = srcMediaList;
    }

    Button btnTheme;
    Button btnAudio;
    Button btnSubtitle;
    Button btnExport;

    /**
     * Shows the rotated angle marker built by onAngleChanged and onOvertureChanged. Tapping it
     * resets the renderer's view angle.
     */
    ImageView ivRotateAngle;

    TextView tvPreviewRes;

    CustomImageButton btnBack;
    CustomImageButton btnPlay;
    CustomImageButton btnPause;
    CustomImageButton btnSave;

    CustomImageButton btnIntegratedCutter;

    TextView tvCurrentTime;
    TextView tvTotalTime;
    SeekBar seekBar;

    //text->theme
    View themeTextView;
    //text -> audio
    View audioTextView;
    View textLogoTextView;

    TextView txMusicName;
    TextView txThemeTitle;
    Button btnEditThemeTitle;
    Button btnChooseMusic;
    CustomImageButton btnTitleOnOff;

    RelativeLayout rootView;
    RelativeLayout bottomLayout;
    RelativeLayout loadingView;
    TextView tvLoading;

    //角度指示圖示的尺寸與位置
    int iconH;
    /**
     * iconW/iconH are the pixel size of the angle marker, and iconX/iconY are its offset inside
     * the 44dp marker square. onOvertureChanged swaps these values together with the marker image.
     */
    int iconW;
    int iconX;
    int iconY;


    ProgressDialog waitingView;
    /**
     * The decoded marker drawable, kept together with its copy scaled to iconW by iconH. Both are
     * replaced whenever the overture angle changes band.
     */
    Bitmap originalAngleImage;
    Bitmap scaledAngleImage;
    Context mContext;
    GL360SurfaceView gl360SurfaceView;
    GL360Render gl360Render;
    //底下的滤镜效果 輔助的類別
    ColorFilterSelectView colorFilterSelectView;
    AudioTypeSelectView audioTypeSelectView;
    AnimationFileManager animationFileManager;
    /**
     * Logo panel shown under the subtitle tab. It calls back into logoUpdateTo and
     * showImagePicker.
     */
    LogoSelectView logoSelectView;
    //主題片頭
    TitleVideoPlayerItem titlePlayerItem;

    //影片裁切區塊
    View layoutVideoCrop;

    //產生結束影片
    EndVideoPlayerItem endPlayerItem;

    /**
     * The camera that serves the preview downloads. Later calls fetch it again from CameraSystem
     * rather than reading this field.
     */
    Camera curCamera;

    /**
     * Dewarp size used for every preview player item, including the title and end items. It does
     * not apply to the exported video, whose size is held in dstWidth and dstHeight.
     */
    int suggestWidth = 0;
    int suggestHeight = 0;

    /**
     * Base items, one per source in list order, with no title or end item. Themed playback uses a
     * copy with the title item inserted at index 0 and the end item appended, so this list itself
     * stays unthemed.
     */
    ArrayList<AVPlayerItem> playerItems = new ArrayList<>();
    boolean isPlaying = false;

    String titleString;

    AVPlayer mAVPlayer;

    /**
     * Music the preview plays: either the selected source with its own start and end, or the
     * looped temp file from 0 up to the player duration. It is null while
     * prepareMusicToFitMusicLength runs, and onPlayClicked skips the music in that case.
     */
    Uri musicPlayUri;
    int musicPlayStartTimeMs;
    int musicPlayEndMs;

    /**
     * Path of the looped temp music file, or an empty string when the source is used directly. The
     * file is deleted on the next music preparation and in releaseResource.
     */
    String tempMusicPath;

    SelectVideoResolutionView selectResolutionView = null;
    GenerateVideoProgressView genVideoProgressView = null;
    /**
     * startGenerationTime is set right after the generator is closed, and generationDuration is
     * the player duration taken in onSaveClicked. Together they estimate the generation time
     * beforehand and record the real time afterwards.
     */
    long startGenerationTime = 0;
    double generationDuration = 0;
    /**
     * Set when _generateVideo begins and not cleared in this class. From then on, camera offline
     * events and the offline check in onResume no longer stop the screen.
     */
    boolean isGeneratingVideo = false;

    /**
     * Output size chosen by the resolution or crop handlers. The height also picks the file name
     * suffix and the time statistics bucket.
     */
    int dstWidth;
    int dstHeight;

    V360Generator generator;

    /**
     * Set in onCreate when an auto-picking group is active. onResume then runs prepare once the
     * group has been cleared.
     */
    boolean delayPrepareMedia = false;

    /**
     * Whether the title and end pages and the transitions are on. With it on, the player gets a
     * title item at index 0 and the texts are set with offset 3; with it off, the offset is 0.
     */
    boolean withTheme = false;
    /**
     * Overlay texts. They are replaced by the editor's static list when the text editor returns,
     * and are passed to both the player and the generator.
     */
    List<_360Text> texts = new ArrayList<>();

    //只有在編輯內容，需要等待的時候判斷
    boolean needRegenAnimation = false;

    /**
     * Finds the views, sets up the GL renderer and the listeners, and starts the preview download.
     * prepare runs when the files are local, either right away or from the download callback,
     * unless it is deferred to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_preview);
        this.mContext = this;
        suggestWidth = AppSystem.getSuggestPreviewDewarpWidth();
        suggestHeight = AppSystem.getSuggestPreviewDewarpHeight();

        rootView = (RelativeLayout) findViewById(R.id.rootView);
        loadingView = (RelativeLayout) findViewById(R.id.loadingView);
        tvLoading = (TextView) findViewById(R.id.tvLoading);
        btnTheme = (Button) findViewById(R.id.btnTheme);
        btnAudio = (Button) findViewById(R.id.btnAudio);
        btnSubtitle = (Button) findViewById(R.id.btnSubtitle);
        btnExport = (Button) findViewById(R.id.btnExport);

        ivRotateAngle = (ImageView) findViewById(R.id.ivRotateAngle);
        ivRotateAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gl360Render.resetAngle();
            }
        });

        tvPreviewRes = (TextView) findViewById(R.id.tvPreviewRes);
        // The label always shows a fixed 720p string. It does not read suggestWidth or
        // suggestHeight.
        String videoText = getResources().getString(R.string.curPrevRes, "720p");
        tvPreviewRes.setText(videoText);

        btnBack = (CustomImageButton) findViewById(R.id.btnBack);
        // While an auto-picking group is active, leaving is blocked and preparation is deferred.
        // The download callback can re-enable Back when something fails.
        if (SrcDateGroup.autoPickingGroup != null) {
            btnBack.setEnabled(false);
            delayPrepareMedia = true;
        }

        btnPlay  = (CustomImageButton) findViewById(R.id.btnPlay);
        btnPause = (CustomImageButton) findViewById(R.id.btnPause);

        btnIntegratedCutter = (CustomImageButton) findViewById(R.id.btnIntegratedCutter);
        btnSave = (CustomImageButton) findViewById(R.id.btnSave);

        tvCurrentTime = (TextView) findViewById(R.id.tvCurrentTime);
        tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);

        seekBar = (SeekBar) findViewById(R.id.seekBar);

        themeTextView = findViewById(R.id.themeTextView);
        audioTextView = findViewById(R.id.audioTextView);
        textLogoTextView = findViewById(R.id.textLogoTextView);

        txMusicName = (TextView) findViewById(R.id.txMusicName);
        txThemeTitle = (TextView) findViewById(R.id.txThemeTitle);
        btnEditThemeTitle = (Button) findViewById(R.id.btnEditThemeTitle);
        btnChooseMusic = (Button) findViewById(R.id.btnChooseMusic);

        btnTitleOnOff = (CustomImageButton) findViewById(R.id.btnTitleOnOff);

        bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);

        //将当前activity传入工具查看类
        colorFilterSelectView = new ColorFilterSelectView(this,this);
        logoSelectView = new LogoSelectView(this);
        logoSelectView.listener = this;
        audioTypeSelectView = new AudioTypeSelectView(this,this);

        layoutVideoCrop = findViewById(R.id.layoutVideoCrop);


        // Main-thread handler used by the music worker thread to post results, and by the delayed
        // logo and filter dialogs. It is created before the download starts because prepare
        // depends on it.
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
                // Seek bar units are milliseconds, so a progress of 12500 seeks to 12.5 s. Seeking
                // happens only when the finger lifts, not during the drag.
                double time = seekBar.getProgress() / 1000.0;
                mAVPlayer.seek(time);
            }
        });


        gl360SurfaceView = (GL360SurfaceView) findViewById(R.id.gl360SurfaceView);
        // The renderer takes RGBA frames and needs an OpenGL ES 2 context. With
        // RENDERMODE_WHEN_DIRTY it redraws only when asked to, not continuously.
        gl360Render = new GL360Render(this.mContext, gl360SurfaceView, GL360Render.GL360ColorSpace.GL360_RGBA);
        gl360Render.registerListener(this);
        gl360SurfaceView.setEGLContextClientVersion(2);
        gl360SurfaceView.setRenderer(gl360Render);
        gl360SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;

        // The marker size is defined in dp and converted to pixels. At density 2 it becomes 28x16
        // px drawn at (30,20) inside an 88 px square.
        iconW = (int)(14.0f * density);
        iconH = (int)(8.0f *  density);
        iconX = (int)(15.0f * density);
        iconY = (int)(10.0f * density);
        originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
        scaledAngleImage = Bitmap.createScaledBitmap (originalAngleImage, iconW, iconH, false);

        // Draws the initial marker unrotated so the image view is not empty before the renderer
        // reports an angle.
        onAngleChanged(0);


        myCameraStatusListener = new SimpleCameraStatusListener() {
            @Override
            public void detectCameraOffline(Camera camera) {
                // 剪接產生影片時便不需要理會這項資訊
                if (isGeneratingVideo || isTopActivity == false) {
                    return;
                }
                onCameraOffline();
            }
        };

        // Unregistered in both releaseResource and onDestroy.
        CameraSystem.registerListener(myCameraStatusListener);

        // Fills allCameraMediaList for the downloadPreFiles call below.
        prepareAllCameraMedia();

        this.loadingView.setVisibility(View.VISIBLE);
        curCamera = CameraSystem.getCamera();
        // The result is handled in two ways. If the call returns RESULT_NO_NEED_DOWNLOAD, the
        // block after this call does what onDone does on success; otherwise progress and
        // completion arrive through this callback.
        int ret = curCamera.downloadPreFiles(allCameraMediaList, new Camera.MediaDownloadProgress() {
            @Override
            public void onUpdate(int srcIndex, int totalCount, float unitProgress, float allProgress) {
                // srcIndex/totalCount plus allProgress gives the overall fraction. For item 1 of 4
                // with allProgress 0.1 the result is 0.35, shown as 35%.
                float progress = (srcIndex / (float)totalCount) + allProgress;
                String infoText = String.format("%s...%d%%", getString(R.string.downloading), (int) (progress * 100));
                tvLoading.setText(infoText);
            }

            @Override
            public void onDone(int retCode, List<CameraMedia> successList) {
                // A negative code is a total failure. OK clears auto-picking and calls
                // onBackClicked, which opens the leave confirmation.
                if (retCode < 0) {
                    CommonUiUtil.showAlertDlg(PreviewActivity.this, R.string.videoPreviewfailMsg, android.R.string.ok, new DialogInterface.OnClickListener() {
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
                boolean success = true;
                // Code 1 means only some files arrived. Sources missing from successList are
                // removed from the shared list, and iterating backwards keeps the indices that are
                // still to be visited valid after each removal.
                if (retCode == 1) {
                    success = false;
                    for (int i = allSrcMediaList.size() - 1; i >= 0; i--) {
                        CameraMedia cm = allSrcMediaList.get(i).cameraMedia;
                        if (successList.contains(cm)) {
                            continue;
                        }
                        allSrcMediaList.remove(i);
                    }
                    // Rebuilds the camera media list from the reduced source list.
                    prepareAllCameraMedia();
                    CommonUiUtil.showAlertDlg(PreviewActivity.this, R.string.somePreLostMsg);
                }
                // Each downloaded media also needs an eye file. The first one without it shows a
                // message and ends the loop, so the message appears once.
                for (CameraMedia cm : successList) {
                    if (StrUtil.isValid(cm.getEyeFile())) {
                        continue;
                    }
                    success = false;
                    CommonUiUtil.showAlertDlg(PreviewActivity.this, R.string.someEyeLostMsg);
                    break;
                }
                // After any partial failure, the user may leave again and auto-picking is
                // cancelled, so resetPlayer below is skipped.
                if (success == false) {
                    PreviewActivity.this.btnBack.setEnabled(true);
                    SrcDateGroup.autoPickingGroup = null;
                }
                // prepare reads the first and last sources for the default title, so it needs at
                // least one source to remain.
                prepare();
                if (SrcDateGroup.autoPickingGroup != null && success) {
                    resetPlayer();
                }
            }
        });
        if (ret == BasicResultCodes.RESULT_NO_NEED_DOWNLOAD) {
            prepare();
            if (SrcDateGroup.autoPickingGroup != null) {
                resetPlayer();
            }
            this.loadingView.setVisibility(View.GONE);
            tvLoading.setText("");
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
     * Tears down everything that outlives this screen. It cancels camera downloads, releases the
     * player and the animation files, deletes the temp music and resets the static logo and sound
     * managers to their defaults so the next session starts clean. Each finish path except
     * onDestroy calls it first; the static source list is left as it is.
     */
    public void releaseResource() {
        gl360Render.unregisterListener(this);

        // Clearing these lists drops the screen's references to the media and player items.
        allCameraMediaList.clear();
        playerItems.clear();
        CameraSystem.unregisterListener(myCameraStatusListener);
        CameraSystem.getCamera().cancelAllDownloads();

        LogoManager.setCurLogoToDefault();
        colorFilterSelectView.releaseResource();
        audioTypeSelectView.releaseResource();
        SoundSelectManager.initToDefault();

        if( mAVPlayer!=null){
            mAVPlayer.releaseResource();
        }

        if (animationFileManager != null) {
            animationFileManager.releaseResource();
            animationFileManager = null;
        }

        if (StrUtil.isValid(tempMusicPath)) {
            File f = new File(tempMusicPath);
            f.delete();
        }
    }

    /**
     * Checks that the camera is online on every resume. The deferred prepare runs here once
     * auto-picking has finished.
     */
    @Override
    protected void onResume() {
        super.onResume();

        boolean isOnLine = CameraSystem.getCamera().isOnline();
        // When the camera is offline outside generation, the offline dialog is shown and
        // isTopActivity stays false, so listener events are ignored while the dialog is up.
        if (isOnLine == false && !isGeneratingVideo) {
            // 產生影片的時候，相機離線不算是錯誤
            onCameraOffline();
            return;
        }
         isTopActivity = true;

        // Runs the prepare that onCreate deferred, only once, because the flag is cleared here.
        if (delayPrepareMedia && SrcDateGroup.autoPickingGroup == null) {
            btnBack.setEnabled(true);
            delayPrepareMedia = false;
            prepare();
        }
    }

    /**
     * Leaving the foreground stops playback and marks the screen as not on top.
     */
    @Override
    public void onPause() {
        super.onPause();
        isTopActivity = false;
        onPauseClicked(null);
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. It releases resources, returns
     * -41000000 to the caller and finishes; onActivityResult passes the same code up from child
     * screens too.
     */
    private void onCameraOffline() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.cameraOfflineDuringEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        releaseResource();
                        setResult(-41000000);
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }


    /**
     * Replaces the shared source list and rebuilds playback from it: it unloads the player,
     * rebuilds the camera and item lists, reapplies the filter, wraps the items with the title and
     * end items when the theme is on, and sets the texts, the duration and the fitted music. It
     * needs prepare to have created mAVPlayer and, with the theme on, an animation manager whose
     * list is already prepared.
     */
    public void updateSrcMediaList(List<SrcMedia> srcMediaList) {
        allSrcMediaList = srcMediaList;

        this.resetPlayer();

        allCameraMediaList.clear();
        prepareAllCameraMedia();

        preparePlayerItemList();

        mAVPlayer.setPlayerItems(playerItems);
        mAVPlayer.setFilterEffect(colorFilterSelectView.getRGamma(), colorFilterSelectView.getGGamma(), colorFilterSelectView.getBGamma());

        if (withTheme) {
            // The animation list is indexed like the themed item list. Entry 0 belongs to the
            // title item, whose end animation path comes from that entry, and the following
            // entries belong to the sources in order.
            List<AnimationFileManager.AniSrcMedia> AniMediaList = animationFileManager.aniMediaList;
            if (titlePlayerItem == null) {
                titlePlayerItem = new TitleVideoPlayerItem(suggestWidth, suggestHeight, titleString, AniMediaList.get(0).endAniPath);
            }
            titlePlayerItem.setTitle(titleString);
            if(endPlayerItem==null){
                endPlayerItem = new EndVideoPlayerItem(suggestWidth, suggestHeight);
            }
            // The copy keeps playerItems as the unthemed base list.
            ArrayList<AVPlayerItem> newPlayerItems = new ArrayList<>(playerItems);
            newPlayerItems.add(0, titlePlayerItem);

            newPlayerItems.add(endPlayerItem);
            // Only the first AniMediaList.size() items receive animation paths; the items after
            // them keep whatever they had.
            for( int i=0; i<AniMediaList.size(); ++i ) {
                newPlayerItems.get(i).setAnimationInfo(AniMediaList.get(i).startAniPath, AniMediaList.get(i).endAniPath);
            }
            mAVPlayer.setPlayerItems(newPlayerItems);
        }

        mAVPlayer.setTexts(texts,withTheme?3:0);

        // The seek bar maximum is the duration in milliseconds, so a 42.3 s story gives a maximum
        // of 42300.
        double duration = mAVPlayer.getDuration();
        seekBar.setMax((int) (duration * 1000));
        tvTotalTime.setText(timeToString(duration));

        // The waiting dialog closes when the music step ends, whatever its status.
        final ProgressDialog waitingView = CommonUiUtil.showWaitingView(this);
        this.prepareMusicToFitMusicLength(new GeneralOnDone() {
            @Override
            public void onDone(Object sender, int status, Object done) {
                waitingView.dismiss();
            }
        });
    }

    /**
     * Appends without clearing; callers that rebuild the list clear it first.
     */
    private void prepareAllCameraMedia() {
        for (SrcMedia sm : allSrcMediaList) {
            allCameraMediaList.add(sm.cameraMedia);
        }
    }

    /**
     * Unloads the player's items and resets the time display and the play button. It does not load
     * new items.
     */
    private void resetPlayer() {
        mAVPlayer.unloadAllItems();
        seekBar.setProgress(0);
        tvCurrentTime.setText(timeToString(0));

        isPlaying = false;
        updateButtonState();
    }

    /**
     * One-time setup after the preview files are local. It resets the title to the default with
     * the theme controls off, selects the filter tab, builds the player with the base items and
     * starts fitting the music to the duration.
     */
    private void prepare() {
        titleString = getDefaultTitle();
        txThemeTitle.setText(titleString);

        btnEditThemeTitle.setEnabled(false);
        // Same dimmed background that the other disabled buttons in this file use.
        btnEditThemeTitle.setBackgroundColor(Color.parseColor("#992D2D2D"));
        btnTitleOnOff.setImageResource(R.drawable.title_off);

        this.onThemeClicked(null);

        // 創建 AVPlayerListener
        SimpleAVPlayerListener mAVPlayerListener = new SimpleAVPlayerListener() {
            @Override
            public void videoPlayTimeUpdated(double time) {
                seekBar.setProgress((int)(time * 1000));
                tvCurrentTime.setText(timeToString(time));
            }

            @Override
            public void videoPlayToEnd() {
                onPauseClicked(null);
            }

            @Override
            public void videoFrameUpdated(byte[] rgbData, int width, int height) {
                if( gl360Render!=null) {
                    gl360Render.setRawDataRGB(rgbData,width,height);
                }
            }
        };

        // The item list must be filled before the player receives it below.
        preparePlayerItemList();

        mAVPlayer = new AVPlayerObject();
        mAVPlayer.setVideoOutput(mAVPlayerListener);
        mAVPlayer.setPlayerItems(playerItems);
        double duration = mAVPlayer.getDuration();
        seekBar.setMax((int) (duration * 1000));
        tvTotalTime.setText(timeToString(duration));

        final ProgressDialog waitingView = CommonUiUtil.showWaitingView(this);
        this.prepareMusicToFitMusicLength(new GeneralOnDone() {
            @Override
            public void onDone(Object sender, int status, Object done) {
                waitingView.dismiss();
            }
        });
    }

    /**
     * Rebuilds playerItems with one item per source in list order. Videos are dewarped with the
     * camera's preview circle and trimmed to startTime through startTime+duration, using the eye
     * file offset. Photos get a fixed display length: 4 s for a normal photo, 2 s for a lifelog
     * photo.
     */
    private void preparePlayerItemList() {
        playerItems.clear();
        for (SrcMedia sm : allSrcMediaList) {
            CameraMedia cMedia = sm.cameraMedia;
            AVPlayerItem aPlayerItme = null;
            if (cMedia.isVideo()) {
                Camera camera = CameraSystem.getCamera();
                MS360CircleInfo ci = new MS360CircleInfo();
                // The circle values come from the camera at build time, so a camera change shows
                // up only on the next rebuild.
                ci.centerX  = camera.getPreviewCenterX();
                ci.centerY = camera.getPreviewCenterY();
                ci.radius =camera.getPreviewCenterRadious();
                aPlayerItme = new VideoDewarpPlayerItem(cMedia.getPreFile(), cMedia.getEyeFile(), suggestWidth, suggestHeight,
                        ci, sm.startTime, sm.startTime + sm.duration,0,cMedia.getEyeFileOffsetTime());
            } else {
                if (CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_PHOTO == cMedia.getMediaType()) {
                    /** 4秒 */
                    double picDuration = 4.0;
                    aPlayerItme = new PhotoDewarpPlayerItem(cMedia.getPreFile(), cMedia.getEyeFile(), suggestWidth, suggestHeight, picDuration);
                }else if(CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_LIFELOG_PHOTO == cMedia.getMediaType()){

                    /** 2秒 */
                    double picDuration = 2.0;
                    aPlayerItme = new PhotoDewarpPlayerItem(cMedia.getPreFile(), cMedia.getEyeFile(), suggestWidth, suggestHeight, picDuration);
                }
            }
            playerItems.add(aPlayerItme);
        }
    }

    /**
     * Rounds to the nearest whole second, then formats as mm:ss. For example, 125.6 s becomes 126
     * and then "02:06". Minutes do not wrap at 60, so 3725 s gives "62:05".
     */
    private String timeToString(double timeSec) {
        int time_sec = (int) (timeSec + 0.5);
        int minutes = time_sec / 60;
        int seconds = time_sec % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }


    /**
     * Starts an export. It unloads the preview, keeps the screen on and shows a progress overlay
     * estimated from generationDuration, which onSaveClicked set. It then downloads the original
     * files and calls generateVideo once they are all present.
     */
    private void downloadOriginalVideo(GenVideoTimeUtil.VIDEO_SIZE size) {
        mAVPlayer.unloadAllItems();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int estGenTimeSec = GenVideoTimeUtil.measureGenerateTime(generationDuration, size);
        genVideoProgressView = new GenerateVideoProgressView(this.mContext, allSrcMediaList.size(), estGenTimeSec);
        if (size == GenVideoTimeUtil.VIDEO_SIZE.SQUARE_1024) {
            genVideoProgressView.set4Square();
        }
        rootView.addView(genVideoProgressView);

        ArrayList<CameraMedia> srcList = new ArrayList<CameraMedia>();
        for (SrcMedia sm : allSrcMediaList) {
            srcList.add(sm.cameraMedia);
        }
        int ret = CameraSystem.getCamera().downloadOriFiles(srcList, new Camera.MediaDownloadProgress() {
            @Override
            public void onUpdate(int srcIndex, int totalCount, float unitProgress, float allProgress) {
                if (genVideoProgressView != null) {
                    // The overlay shows a 1-based item number and the overall fraction, the same
                    // sum as in the preview download.
                    genVideoProgressView.updateDownloadProgress(srcIndex + 1, allProgress + srcIndex / (float) totalCount);
                }
            }

            @Override
            public void onDone(int retCode, List<CameraMedia> successList) {
                // Any non-zero code, partial results included, stops here without generating. The
                // overlay stays up until the user closes it.
                if (retCode != 0) {
                    return;
                }
                // A null overlay means the user closed it, which cancels the export, so generation
                // does not start.
                if (genVideoProgressView != null) {
                    genVideoProgressView.updateDownloadProgressComplete();
                    PreviewActivity.this.generateVideo();
                }
            }
        });
        // The originals are already local, so generation starts right away without a callback.
        if (ret == BasicResultCodes.RESULT_NO_NEED_DOWNLOAD && genVideoProgressView != null) {
            genVideoProgressView.updateDownloadProgressComplete();
            this.generateVideo();
        }
    }

    /**
     * Records the export height with the analytics tracker, ignoring any failure, then schedules
     * the real generation on the main thread.
     */
    private void generateVideo() {
        try {
            AppSystem.getMixpanel().track("Moment customize page",
                    new JSONObject().put("Action", "generate video").put("height", dstHeight));
        } catch (Exception ignore) {
        }

        // 延遲一秒後開始產生影片
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                _generateVideo();
            }
        }, 1000);
    }

    /**
     * Picks a free output path, configures the generator with the sound, filter, texts, time
     * period and title, adds every source in order and closes the input so rendering can proceed.
     * Progress and results arrive through the listener. The path is "story_" plus the first
     * source's date in yyyyMMdd, plus a suffix: _1080P, _1440P, _4K, or _square for any other
     * height such as 1024.
     */
    private void _generateVideo() {
        isGeneratingVideo = true;
        Holder<String> p = new Holder<>();
        int mask = 4096;
        StorageUtil.getTargetMediaPath(mContext, true, mask, p);
        SrcMedia sm = allSrcMediaList.get(0);
        CameraMedia cm = sm.cameraMedia;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String shortTimeStr = sdf.format(cm.getTime());
        String pathTemplate = "story_" + shortTimeStr
                + (dstHeight == 1080 ? "_1080P" : dstHeight == 1440 ? "_1440P" : dstHeight == 2160 ? "_4K" : "_square");
        pathTemplate = p.get() + "/" + pathTemplate;
        String path1 = pathTemplate + ".MP4";
        File file = new File(path1);
        // If the name is taken, the loop tries -1, -2 and so on until it finds a free name. For
        // example, it writes "story_<date>_4K-2.MP4" when both the plain name and -1 already
        // exist.
        if (file.exists()) {
            int count = 1;
            while (file.exists()) {
                path1 = String.format("%s-%d%s", pathTemplate, count, ".MP4");
                file = new File(path1);
                count++;
            }
        }

        // The bitrate is chosen from the output height alone.
        int bps = AppSystem.getSuggestedBitRate(dstHeight);
        generator = new V360Generator(mContext, path1, dstWidth, dstHeight, bps);


        SoundSelectManager.SOUND_TYPE soundType = SoundSelectManager.getSoundType();
        // The source audio is muted for music-only and mute; otherwise it plays at 1.0. Preview
        // playback uses 2 for the same case.
        double videoVolume = 1.0;
        if (soundType == SoundSelectManager.SOUND_TYPE.MUSIC_ONLY || soundType == SoundSelectManager.SOUND_TYPE.MUTE) {
            videoVolume = 0;
        }
        generator.setVideoVolume(videoVolume);

        // The generator gets the selected music with its chosen range, not the looped temp file
        // used in preview.
        if (soundType == SoundSelectManager.SOUND_TYPE.MUSIC_ONLY || soundType == SoundSelectManager.SOUND_TYPE.MIXED) {
            double startSecond = SoundSelectManager.getStartTimeMs() / 1000.0;
            double endSecond = SoundSelectManager.getEndTimeMs() / 1000.0;
            double  volume = 1.0;
            generator.setMusicSource(SoundSelectManager.getMusicUri(), startSecond, endSecond, volume);
        }

        generator.setColorFilter(colorFilterSelectView.getRGamma(), colorFilterSelectView.getGGamma(), colorFilterSelectView.getBGamma());
        generator.setTexts(texts);
        generator.setListener(new V360Generator.Listener() {
            @Override
            public void progressUpdated(int stage, int current, int all, int progress) {
                if (genVideoProgressView != null) {
                    genVideoProgressView.updateGenVideoProgress(current, progress);
                }
            }

            @Override
            public void videoGenerated(String videoFilePath) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (genVideoProgressView != null) {
                    genVideoProgressView.updateGenVideoProgressComplete();
                    rootView.removeView(genVideoProgressView);
                    genVideoProgressView = null;
                }
                // 更新 Generation Time 統計資訊
                int genVideoToken = (int) ((System.currentTimeMillis() - startGenerationTime) / 1000);

                // Maps the height back to a size bucket. Any height not listed stays in the 1080P
                // bucket.
                GenVideoTimeUtil.VIDEO_SIZE size = GenVideoTimeUtil.VIDEO_SIZE.SIZE_1080P;
                if (dstHeight == 1440) {
                    size = GenVideoTimeUtil.VIDEO_SIZE.SIZE_1440P;
                } else if (dstHeight == 2160) {
                    size = GenVideoTimeUtil.VIDEO_SIZE.SIZE_4K;
                }else if (dstHeight == 1024){
                    size = GenVideoTimeUtil.VIDEO_SIZE.SQUARE_1024;
                }
                GenVideoTimeUtil.setGenerateTime(genVideoToken, generationDuration, size);

                // Hands the output path to the main screen's static field, releases everything and
                // returns 21000000 to the caller.
                MMainActivity.setGeneratedFilePath(videoFilePath);
                releaseResource();
                setResult(21000000);
                finish();
            }

            @Override
            public void failed(int error) {
                LogSystem.e(TAG, "videoGenerated failed: " + error);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                 genVideoProgressView.updateGenVideoFailed();
            }
        });

        // The period starts at the first source's time. Its length in milliseconds runs to the
        // last source's time, or is 0 when there is only one source.
        if (allSrcMediaList.size() == 1) {
            generator.setPeriod(cm.getTime(), 0);
        } else {
            SrcMedia sm2 = allSrcMediaList.get(allSrcMediaList.size() - 1);
            Date date1 = cm.getTime();
            Date date2 = sm2.cameraMedia.getTime();
            generator.setPeriod(cm.getTime(), date2.getTime() - date1.getTime());
        }

        if(withTheme){
            generator.setTitle(titleString);
        }
        // Each source contributes its original file plus its eye file. A video also passes its
        // preview file, its trim range and an eye file time of startTime plus the file's own eye
        // offset. A transition plays only with the theme on and a non-negative start transition
        // ID.
        for (SrcMedia smedia : allSrcMediaList) {
            String fullPath = smedia.cameraMedia.getOriFile();
            String prepath = smedia.cameraMedia.getPreFile();
            String gyoPath = smedia.cameraMedia.getEyeFile();
            double startTime = smedia.startTime;
            double duration = smedia.duration;
            // Only the start is clamped to 0; the end is computed from the clamped start, so the
            // clip keeps its full duration.
            if (startTime < 0) {
                startTime = 0;
            }
            boolean playTransition = withTheme && (smedia.startTransitionID >= 0);
            if(smedia.cameraMedia.isVideo()==true){

                generator.addVideoSrc(fullPath,prepath, startTime, startTime+duration, gyoPath,startTime + smedia.cameraMedia.getEyeFileOffsetTime(),playTransition);
            }
            else{
                generator.addPhotoSrc(fullPath,duration,gyoPath,playTransition);
            }
        }
        // Closing comes after all sources have been added. The timer starts only after this call
        // returns.
        generator.closeVideoGeneration();
        startGenerationTime = System.currentTimeMillis();
    }


    /**
     * Redraws the marker. It draws the scaled image at the icon offset in a 44dp square, rotates
     * that square by the angle around its center at 22dp, and shows the result. New bitmaps are
     * created on every call.
     */
    @Override
    public void onAngleChanged(float rotateAngle) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;

        int mainSize = (int)(44.0f * density);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap img = Bitmap.createBitmap(mainSize, mainSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(img);
        canvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix m = new Matrix();
        float cp = (int)(22.0f * density);
        m.setRotate(rotateAngle, cp, cp);

        Bitmap img2 = Bitmap.createBitmap(mainSize, mainSize, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(img2);
        canvas2.drawBitmap(img, m, paint);

        ivRotateAngle.setImageBitmap(img2);
    }

    /**
     * Picks the marker image and size from the overture angle, then draws it rotated by
     * curOuterTime. At 15 or more it uses the wide image at 20x8dp; at 4 to 14 the normal one at
     * 14x8dp; below 4 the narrow 8x8dp one. For example, an angle of 10 gives the normal image at
     * (15,10)dp.
     */
    @Override
    public void onOvertureChanged(float curOuterTime, int curOvertureAngle) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;

        int mainSize = (int)(44.0f * density);
        int cp = (int)(22.0f * density);

        if (curOvertureAngle >= 15) {
            iconW = (int)(20.0f * density);
            iconH = (int)(8.0f *  density);
            iconX = (int)(12.0f * density);
            iconY = (int)(10.0f * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_wide);
            scaledAngleImage = Bitmap.createScaledBitmap (originalAngleImage, iconW, iconH, false);
        }
        else if (curOvertureAngle >= 4) {
            iconW = (int)(14.0f * density);
            iconH = (int)(8.0f *  density);
            iconX = (int)(15.0f * density);
            iconY = (int)(10.0f * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
            scaledAngleImage = Bitmap.createScaledBitmap (originalAngleImage, iconW, iconH, false);
        }
        else {
            iconW = (int)(8.0f * density);
            iconH = iconW;
            iconX = (int)(18.0f * density);
            iconY = (int)(10.0f * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_narrow);
            scaledAngleImage = Bitmap.createScaledBitmap (originalAngleImage, iconW, iconH, false);
        }


        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap img = Bitmap.createBitmap(mainSize, mainSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(img);
        canvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix m = new Matrix();

        m.setRotate(curOuterTime, cp, cp);

        Bitmap img2 = Bitmap.createBitmap(mainSize, mainSize, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(img2);
        canvas2.drawBitmap(img, m, paint);

        ivRotateAngle.setImageBitmap(img2);
    }

    /**
     * The hardware Back key goes to the same confirmation as the on-screen button and is consumed
     * here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            this.onBackClicked(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackClicked(View v) {
        if (this.genVideoProgressView != null) {
            // 開始產生影片後就不可以再離開此畫面
            return;
        }
        this.showNormalDialog();
    }

    /**
     * OK cancels auto-picking, releases resources and finishes without setting a result; Cancel
     * only closes the dialog.
     */
    private void showNormalDialog(){
        final android.support.v7.app.AlertDialog.Builder normalDialog =
                new android.support.v7.app.AlertDialog.Builder(this);
        normalDialog.setMessage(this.getString(R.string.dialogBackClicked));
        normalDialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SrcDateGroup.autoPickingGroup = null;
                        releaseResource();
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
     * Passes the shared source list and this activity to the cutter. Request code 0 means its
     * result is handled only by the shared result-code check at the end of onActivityResult.
     */
    public void onIntegratedCutterClicked(View v) {
        IntegratedCutterActivity.setSrcMediaList(allSrcMediaList,this);
        Intent i = new Intent(this, IntegratedCutterActivity.class);
        startActivityForResult(i, 0);
    }

    /**
     * Pauses playback, records the duration for the time estimate and hands the story settings and
     * the source list to the transfer screen in integrated mode. Its outcome comes back through
     * the result codes in onActivityResult.
     */
    public void onSaveClicked(View v) {
        this.onPauseClicked(null);
        generationDuration = mAVPlayer.getDuration();
        double rGamma = colorFilterSelectView.getRGamma();
        double gGamma = colorFilterSelectView.getGGamma();
        double bGamma = colorFilterSelectView.getBGamma();

        TransferActivity.setIntegratedVideoInfo(generationDuration, withTheme, titleString, rGamma, gGamma, bGamma, texts);
        TransferActivity.setSrcMediaList(allSrcMediaList);
        TransferActivity.transferMode = TransferActivity.TRANSFER_MODE.TRANSFER_MODE_INTEGRATED;
        Intent i = new Intent(this.mContext, TransferActivity.class);
        startActivityForResult(i, 0);
    }

    /**
     * Sets the audio mix on every play, because the sound type or the fitted music may have
     * changed. Music plays at 0.2 in mixed mode and at 1 in music-only mode, and only once
     * musicPlayUri has been prepared. The source audio plays at 2, or at 0 for music-only and
     * mute.
     */
    public void onPlayClicked(View v) {
        isPlaying = true;
        SoundSelectManager.SOUND_TYPE soundType = SoundSelectManager.getSoundType();
        float musicVolume = 1f;
        if (soundType == SoundSelectManager.SOUND_TYPE.MIXED) {
            musicVolume = 0.2f;
        }
        if ((soundType == SoundSelectManager.SOUND_TYPE.MUSIC_ONLY || soundType == SoundSelectManager.SOUND_TYPE.MIXED) &&
                musicPlayUri != null) {
            mAVPlayer.setExtraAudioPath(musicPlayUri,musicVolume,musicPlayStartTimeMs,musicPlayEndMs);
        }
        else {
            mAVPlayer.setExtraAudioPath(null,1.0f,0,0);
        }

        float videoVolume = 2f;
        if (soundType == SoundSelectManager.SOUND_TYPE.MUSIC_ONLY || soundType == SoundSelectManager.SOUND_TYPE.MUTE) {
            videoVolume = 0;
        }
        mAVPlayer.setVideoVolume(videoVolume);
        mAVPlayer.play();
        this.updateButtonState();
    }

    /**
     * The null check matters because onPause can arrive before prepare has created the player.
     */
    public void onPauseClicked(View v) {
        isPlaying = false;
        if( mAVPlayer!=null){
            mAVPlayer.pause();
            this.updateButtonState();
        }
    }

    /**
     * Rebuilds the theme animations after a logo change. The old manager is released and a new one
     * is built over the current sources. needRegenAnimation makes aniFilePrepareDone patch the
     * existing items instead of replacing the list.
     */
    public void updateAnimationManager() {
        if (!withTheme) return; // no title and end page to make again (and no manager before the theme is first on)
        needRegenAnimation = true;
        animationFileManager.releaseResource();
        animationFileManager = new AnimationFileManager(allSrcMediaList,this);
        waitingView = CommonUiUtil.showWaitingView(this);
        animationFileManager.prepare(titleString);
    }

    /**
     * Turning the theme on only starts preparing animations; the title and end items are added
     * later in aniFilePrepareDone, or the theme is turned back off in aniFilePrepareFailed.
     * Turning it off puts back the base items with their animations cleared, sets the text offset
     * to 0 and refreshes the duration.
     */
    public void onTitleOnOffClicked(View v) {
        this.onPauseClicked(null);

        withTheme = !withTheme;
        if( withTheme ) {
            try {
                AppSystem.getMixpanel().track("Moment customize page",
                        new JSONObject().put("Action", "theme on"));
            } catch (Exception ignore) {
            }

            // An existing manager is reused, so turning the theme on again does not recreate it.
            if (animationFileManager == null) {
                animationFileManager = new AnimationFileManager(allSrcMediaList,this);
            }
            waitingView = CommonUiUtil.showWaitingView(this);
            animationFileManager.prepare(titleString);

            btnEditThemeTitle.setEnabled(true);
            btnEditThemeTitle.setBackgroundColor(Color.TRANSPARENT);
            btnTitleOnOff.setImageResource(R.drawable.title_on);
        }else {
            try {
                AppSystem.getMixpanel().track("Moment customize page",
                        new JSONObject().put("Action", "theme off"));
            } catch (Exception ignore) {
            }

            for( AVPlayerItem item : playerItems ) {
                // Empty paths clear the start and end animations on each base item.
                item.setAnimationInfo("", "");
            }

            mAVPlayer.setPlayerItems(playerItems);
            mAVPlayer.setTexts(texts,0);

            double duration = mAVPlayer.getDuration();
            seekBar.setMax((int) (duration * 1000));
            tvTotalTime.setText(timeToString(duration));

            btnEditThemeTitle.setEnabled(false);
            btnEditThemeTitle.setBackgroundColor(Color.parseColor("#992D2D2D"));
            btnTitleOnOff.setImageResource(R.drawable.title_off);
        }
    }

    public void onEditThemeTitleClicked(View v) {
        this.onPauseClicked(null);
        editingTitle();
    }

    public void onChooseMusicClicked(View v) {
        this.onPauseClicked(null);

        Intent intent = new Intent();

        intent.setClass(this, SelectMusicActivity.class);
        // The picker reports a new choice with result code 1, and onActivityResult then refits the
        // music.
        startActivityForResult(intent,CHOOSE_MUSIC);
    }
    /**
     * Hands the current filter, music and volume settings, the items and the texts to the text
     * editor, then unloads the player while the editor is open. On return, the EDIT_TEXT branch of
     * onActivityResult reloads the items and the texts.
     */
    public void onEditTextClicked(View v) {
        try {
            AppSystem.getMixpanel().track("Moment customize page",
                    new JSONObject().put("Action", "edit text"));
        } catch (Exception ignore) {
        }

        this.onPauseClicked(null);
        Intent intent = new Intent();

        double rGamma = colorFilterSelectView.getRGamma();
        double gGamma = colorFilterSelectView.getGGamma();
        double bGamma = colorFilterSelectView.getBGamma();
        int startMs = musicPlayStartTimeMs;
        if (withTheme) {
            // With the theme on, the music start passed to the editor is shifted by 3000 ms.
            startMs += 3000;
        }

        SoundSelectManager.SOUND_TYPE soundType = SoundSelectManager.getSoundType();
        float musicVolume = 1f;
        if (soundType == SoundSelectManager.SOUND_TYPE.MIXED) {
            musicVolume = 0.2f;
        }
        Uri musicUri;
        if ((soundType == SoundSelectManager.SOUND_TYPE.MUSIC_ONLY || soundType == SoundSelectManager.SOUND_TYPE.MIXED) &&
                musicPlayUri != null) {
            musicUri = musicPlayUri;
        }
        else {
            musicUri = null;
        }

        float videoVolume = 2f;
        if (soundType == SoundSelectManager.SOUND_TYPE.MUSIC_ONLY || soundType == SoundSelectManager.SOUND_TYPE.MUTE) {
            videoVolume = 0;
        }

        TextEditorActivity.setActivityInfos(allSrcMediaList,playerItems, texts, rGamma, gGamma, bGamma, musicUri, startMs, musicPlayEndMs, musicVolume, videoVolume);

        intent.setClass(this, TextEditorActivity.class);
        mAVPlayer.unloadAllItems();
        startActivityForResult(intent, EDIT_TEXT);
    }

    /**
     * Shows the color filter panel. Unlike the audio and subtitle tabs it does not return early
     * when already selected, so prepare can call it to force this panel.
     */
    public void onThemeClicked(View v) {
        btnTheme.setSelected(true);
        btnAudio.setSelected(false);
        btnSubtitle.setSelected(false);
        btnExport.setSelected(false);
        bottomLayout.removeAllViews();
        bottomLayout.addView(colorFilterSelectView);
        themeTextView.setVisibility(View.VISIBLE);
        audioTextView.setVisibility(View.INVISIBLE);
        textLogoTextView.setVisibility(View.INVISIBLE);
        layoutVideoCrop.setVisibility(View.INVISIBLE);
    }

    public void onAudioClicked(View v) {
        // Returning early when the tab is already selected avoids re-adding the same panel.
        if (btnAudio.isSelected()) {
            return;
        }
        btnTheme.setSelected(false);
        btnAudio.setSelected(true);
        btnSubtitle.setSelected(false);
        btnExport.setSelected(false);

        // Syncs the Choose Music button with the current sound type, and pauses playback.
        this.audioTypeChanged(SoundSelectManager.getSoundType());

        txMusicName.setText(SoundSelectManager.getMusicName());
        themeTextView.setVisibility(View.INVISIBLE);
        audioTextView.setVisibility(View.VISIBLE);
        textLogoTextView.setVisibility(View.INVISIBLE);
        layoutVideoCrop.setVisibility(View.INVISIBLE);
        bottomLayout.removeAllViews();
        audioTypeSelectView.updateUi();
        bottomLayout.addView(audioTypeSelectView);
    }

    public void onSubtitleClicked(View v) {
        if (btnSubtitle.isSelected()) {
            return;
        }
        btnTheme.setSelected(false);
        btnAudio.setSelected(false);
        btnSubtitle.setSelected(true);
        btnExport.setSelected(false);

        themeTextView.setVisibility(View.INVISIBLE);
        audioTextView.setVisibility(View.INVISIBLE);
        textLogoTextView.setVisibility(View.VISIBLE);
        layoutVideoCrop.setVisibility(View.INVISIBLE);
        bottomLayout.removeAllViews();
        bottomLayout.addView(logoSelectView);
    }

    /**
     * Empties the bottom panel and shows the crop area, whose button leads to videoCropClicked.
     */
    public void onExportClicked(View v) {
        btnTheme.setSelected(false);
        btnAudio.setSelected(false);
        btnSubtitle.setSelected(false);
        btnExport.setSelected(true);
        bottomLayout.removeAllViews();

        layoutVideoCrop.setVisibility(View.VISIBLE);
    }

    // 更新播放按鈕與暫停按鈕的顯示與隱藏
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

    @Override
    public void audioTypeChanged(SoundSelectManager.SOUND_TYPE curSoundType) {
        this.onPauseClicked(null);
        if (curSoundType == SoundSelectManager.SOUND_TYPE.MIXED ||
                curSoundType == SoundSelectManager.SOUND_TYPE.MUSIC_ONLY) {
            btnChooseMusic.setEnabled(true);
            btnChooseMusic.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            btnChooseMusic.setEnabled(false);
            btnChooseMusic.setBackgroundColor(Color.parseColor("#992D2D2D"));
        }
    }

    public void onResolutionViewBGClicked(View v) {
        rootView.removeView(selectResolutionView);
    }
    /**
     * Each resolution handler ignores the tap if the device's supported recording height is below
     * the target. Otherwise it closes the chooser, sets the output size and starts the export.
     */
    public void onResolution1080PClicked(View v) {
        if (AppSystem.getSupportedRecordingHeight() < 1080) {
            return;
        }
        rootView.removeView(selectResolutionView);
        dstWidth = 1920;
        dstHeight = 1080;
        this.downloadOriginalVideo(GenVideoTimeUtil.VIDEO_SIZE.SIZE_1080P);
    }

    public void onResolution1440PClicked(View v) {
        if (AppSystem.getSupportedRecordingHeight() < 1440) {
            return;
        }
        rootView.removeView(selectResolutionView);
        dstWidth = 2560;
        dstHeight = 1440;
        this.downloadOriginalVideo(GenVideoTimeUtil.VIDEO_SIZE.SIZE_1440P);
    }

    public void onResolution2160PClicked(View v) {
        if (AppSystem.getSupportedRecordingHeight() < 2160) {
            return;
        }
        rootView.removeView(selectResolutionView);
        dstWidth = 3840;
        dstHeight = 2160;
        this.downloadOriginalVideo(GenVideoTimeUtil.VIDEO_SIZE.SIZE_4K);
    }

    public void onResolutionCancelClicked(View v) {
        rootView.removeView(selectResolutionView);
    }

    public void onLoadingViewBackgroundClicked(View v) {
    }

    public void onGenVideoProgressBGClicked(View v) {
    }

    /**
     * Closing cancels downloads and aborts any generator. The player, unloaded when the download
     * started, then gets the base items back, with the text offset set for the current theme, and
     * restarts from 0.
     */
    public void onGenVideoProgressCloseClicked(View v) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        CameraSystem.getCamera().cancelAllDownloads();
        if (generator != null) {
            generator.abort();
        }
        this.mAVPlayer.setPlayerItems(playerItems);
        this.mAVPlayer.setTexts(texts,withTheme?3:0);
        this.mAVPlayer.seek(0);
        rootView.removeView(genVideoProgressView);
        genVideoProgressView = null;
    }

    Handler mainHandler;

    @Override
    public void showImagePicker(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    public void logoUpdateTo(final LogoManager.LogoInfo logoInfo) {
        this.onPauseClicked(null);
        final ProgressDialog dlg = CommonUiUtil.showWaitingView(this);
        boolean waitForDewarp = mAVPlayer.isLockingDewarpResource(new GeneralOnDone() {
            @Override
            public void onDone(Object sender, int status, Object done) {
                LogoManager.setCurLogo(logoInfo);
                logoSelectView.updateUi();
                // forceUpdate makes the player render again so the new logo shows while paused.
                mAVPlayer.forceUpdate();

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateAnimationManager();
                        dlg.dismiss();
                    }
                },1*1000);
            }
        });
        if (waitForDewarp == false) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogoManager.setCurLogo(logoInfo);
                    logoSelectView.updateUi();
                    mAVPlayer.forceUpdate();

                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateAnimationManager();
                            dlg.dismiss();
                        }
                    },1*1000);
                }
            }, 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==PICK_IMAGE) {
            if(resultCode==RESULT_OK){
                try {
                    final Uri imageUri = data.getData();
                    final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                    // The logo editor reads its source bitmap from this static field instead of
                    // from the intent.
                    EditLogoActivity.srcBmp = BitmapFactory.decodeStream(imageStream);
                    Intent intent = new Intent();
                    intent.setClass(this,EditLogoActivity.class);
                    startActivityForResult(intent,EDIT_LOGO);
                } catch (FileNotFoundException e) {
                    // Do Nothing
                }
            }
        }
        else if(requestCode==EDIT_LOGO){
            if(resultCode==RESULT_OK){
                this.logoUpdateTo(EditLogoActivity.addedLogo);
                // The static field is cleared so the same logo is not applied again on a later
                // return.
                EditLogoActivity.addedLogo = null;
            }
            else{
                // Cancelling the logo editor reopens the picker, so the user goes back to choosing
                // an image.
                this.showImagePicker();
            }
        }
        else if(requestCode == CHOOSE_MUSIC ){
            if( resultCode == 1 ){
                txMusicName.setText(SoundSelectManager.getMusicName());
                final ProgressDialog dlg = CommonUiUtil.showWaitingView(this);

                this.prepareMusicToFitMusicLength(new GeneralOnDone() {
                    @Override
                    public void onDone(Object sender, int status, Object done) {
                        dlg.dismiss();
                    }
                });
            }
        }
        else if (requestCode == EDIT_TEXT) {
            texts = TextEditorActivity.texts;
            // The player was unloaded before the editor opened, so the themed or base list is
            // rebuilt here in the same shape as elsewhere.
            ArrayList<AVPlayerItem> newPlayerItems = new ArrayList<AVPlayerItem>(playerItems);
            if(withTheme){
                newPlayerItems.add(0,titlePlayerItem);
                newPlayerItems.add(endPlayerItem);
            }
            mAVPlayer.setPlayerItems(newPlayerItems);
            mAVPlayer.setTexts(texts, withTheme ? 3 : 0);
        }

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
    public void aniFilePrepareDone() {
        if(waitingView!=null) {
            waitingView.dismiss();
            waitingView = null;
        }

        List<AnimationFileManager.AniSrcMedia> AniMediaList = animationFileManager.aniMediaList;

        if( needRegenAnimation ){
            needRegenAnimation =false;
            List<AVPlayerItem> items = mAVPlayer.getPlayerItems();
            for( int i=0; i<AniMediaList.size(); ++i ) {
                items.get(i).setAnimationInfo(AniMediaList.get(i).startAniPath, AniMediaList.get(i).endAniPath);
            }
            mAVPlayer.forceUpdate();
            return;
        }

        if(titlePlayerItem==null){
            titlePlayerItem = new TitleVideoPlayerItem(suggestWidth, suggestHeight,titleString,AniMediaList.get(0).endAniPath);
        }
        titlePlayerItem.setTitle(titleString);

        if(endPlayerItem==null){
            endPlayerItem = new EndVideoPlayerItem(suggestWidth, suggestHeight);
        }

        ArrayList<AVPlayerItem> newPlayerItems = new ArrayList<AVPlayerItem>(playerItems);
        newPlayerItems.add(0,titlePlayerItem);
        newPlayerItems.add(endPlayerItem);
        for( int i=0; i<AniMediaList.size(); ++i ) {
            newPlayerItems.get(i).setAnimationInfo(AniMediaList.get(i).startAniPath, AniMediaList.get(i).endAniPath);
        }
        mAVPlayer.setPlayerItems(newPlayerItems);
        mAVPlayer.setTexts(texts,withTheme?3:0);

        double duration = mAVPlayer.getDuration();
        seekBar.setMax((int) (duration * 1000));
        tvTotalTime.setText(timeToString(duration));
    }

    @Override
    public void aniFilePrepareFailed(int error) {
        if(waitingView!=null) {
            waitingView.dismiss();
            waitingView = null;
        }
        withTheme = false;
        btnEditThemeTitle.setEnabled(false);
        btnEditThemeTitle.setBackgroundColor(Color.parseColor("#992D2D2D"));
        btnTitleOnOff.setImageResource(R.drawable.title_off);

        CommonUiUtil.showAlertDlg(this,R.string.cameraCmdFailed);
    }

    @Override
    public void colorFilterChanged(double rGamma, double gGamma, double bGamma) {
        this.onPauseClicked(null);
        mAVPlayer.setFilterEffect(rGamma, gGamma, bGamma);
        final ProgressDialog dlg = CommonUiUtil.showWaitingView(this);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dlg.dismiss();
            }
        },1*1000);
    }

    /**
     * Opens a two-line title editor with the default title as the hint. An empty or invalid entry
     * falls back to the default. A changed title updates the label and regenerates the animations,
     * and aniFilePrepareDone then rebuilds the themed list with the new title.
     */
    void editingTitle() {
        final String name2 = getDefaultTitle();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.editText);

        final EditText input = new EditText(this);
        input.setText(titleString);
        input.setHint(name2);
        input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setSingleLine(false);
        input.setLines(2);
        input.setMaxLines(2);

        // Keeps the title within 2 lines and 50 characters. beforeTextChanged saves the previous
        // text, onTextChanged restores it when the line limit is exceeded, and afterTextChanged
        // trims anything past 50 characters.
        input.addTextChangedListener(new TextWatcher() {
            final int MAX_LENGTH = 50;
            final int MAX_LINE = 2;
            private int cou = 0;
            private int selectionEnd = 0;
            String oldStr;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // EditText输入内容换行支持
                int lines = s.toString().split("\n").length;
                if (lines > MAX_LINE) {
                    input.setText(oldStr);
                    input.setSelection(input.length());
                }
                cou = input.length();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
                // EditText输入内容换行支持
                oldStr = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // EditText输入内容换行支持
                if (cou > MAX_LENGTH) {
                    selectionEnd = input.getSelectionEnd();
                    // Removes the characters from index 50 to the end. The cursor is clamped to 50
                    // so it stays inside the shorter text.
                    s.delete(MAX_LENGTH, cou);

                    input.setText(s.toString());
                    if (selectionEnd > MAX_LENGTH) {
                        selectionEnd = MAX_LENGTH;
                    }
                    input.setSelection(selectionEnd);
                }
            }
        });

        input.setGravity(Gravity.TOP | Gravity.LEFT);
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = input.getText().toString();
                if (!StrUtil.isValid(newName)) {
                    newName = name2;
                }
                if (!titleString.equals(newName)) {
                    titleString = newName;
                    txThemeTitle.setText(titleString);

                    waitingView = CommonUiUtil.showWaitingView(PreviewActivity.this);
                    // The edit button that leads here is enabled only after onTitleOnOffClicked
                    // has created the manager.
                    animationFileManager.prepare(titleString);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the app's story name, a newline, then the first source's date in yyyy/MM/dd. When the
     * last source falls on another day it becomes "first~last", and a single day shows one date.
     * There must be at least one source.
     */
    String getDefaultTitle() {
        String name = getString(R.string.myVRStory);
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String time1 = sdf.format(allSrcMediaList.get(0).cameraMedia.getTime());
        String time2 = sdf.format(allSrcMediaList.get(allSrcMediaList.size() - 1).cameraMedia.getTime());
        if (!time1.equals(time2)) {
            time1 += "~" + time2;
        }
        name += "\n" + time1;
        return name;
    }

    public void videoCropClicked(View v) {
        // 裝置不支援 1024 解析度時提示錯誤
        if (!AppSystem.is1024x1024Supported()) {
            CommonUiUtil.showAlertDlg(this, R.string.errCannotSupport);
            return;
        }
        try {
            AppSystem.getMixpanel().track("Moment customize page",
                    new JSONObject().put("Action", "crop video"));
        } catch (Exception ignore) {
        }
        dstWidth = 1024;
        dstHeight = 1024;
        this.downloadOriginalVideo(GenVideoTimeUtil.VIDEO_SIZE.SQUARE_1024);
    }

    /**
     * Makes the preview music at least as long as the video plus one second. If the selected range
     * is long enough it is used directly; otherwise the range is cut to a temp file and appended
     * to itself until it covers the video. onDone runs on the main thread with status 0 on
     * success, -2 without a usable source, -3 without storage, and -4 when extraction fails.
     */
    void prepareMusicToFitMusicLength(final GeneralOnDone onDone) {
        // Clearing the URI first means play uses no music until this step finishes.
        musicPlayUri = null;
        if (StrUtil.isValid(tempMusicPath)) {
            File f = new File(tempMusicPath);
            f.delete();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri tmpMusicUri = SoundSelectManager.getMusicUri();
                double musicPeriod = (SoundSelectManager.getEndTimeMs() - SoundSelectManager.getStartTimeMs()) / 1000.0;
                double videoDuration = mAVPlayer.getDuration();
                if (!withTheme) {
                    // Without the theme, 6 s are added to the required length.
                    videoDuration += 3 * 2;
                }
                double minPeriod = videoDuration + 1;
                if (musicPeriod >= minPeriod) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tempMusicPath = "";
                            musicPlayUri = SoundSelectManager.getMusicUri();
                            musicPlayStartTimeMs = (int) SoundSelectManager.getStartTimeMs();
                            musicPlayEndMs = (int) SoundSelectManager.getEndTimeMs();
                            if (onDone != null) {
                                onDone.onDone(null, 0, null);
                            }
                        }
                    });
                    return;
                }
                String srcPath = tmpMusicUri.getPath();
                // A source shorter than 0.1 s is treated as having no usable music.
                if (getAudioDuration(srcPath) < 0.1) {
                    srcPath = "";
                }
                if (!StrUtil.isValid(srcPath)) {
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

                Holder<String> holder = new Holder<>();
                // Temp files go in the app's "PreviewTempMusic" data folder.
                int ret = StorageUtil.getTargetDataPath(PreviewActivity.this, "PreviewTempMusic", 10, holder);
                if (ret < 0) {
                    tempMusicPath = "";
                    LogSystem.e(TAG, "Can not get storage for preview temp music, error:" + ret);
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
                String tmpPath = holder.get();
                tempMusicPath = tmpPath + "/tempMusic.m4a";
                String tmpMusicPath = tmpPath + "/tempCutFile.m4a";
                ret = extractAudio(srcPath, tmpMusicPath, SoundSelectManager.getStartTimeMs() / 1000.0,
                        ((double) SoundSelectManager.getEndTimeMs() - SoundSelectManager.getStartTimeMs()) / 1000.0, 1.0, false);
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

                // The concatenater starts with the cut clip, so the loop only needs to add the
                // rest. For example, a 27 s target with a 10 s clip gives a remainder of 17 and
                // then 7, adds two copies and stops at 30 s.
                long newMusicPtr = newMuxBasedAudioConcatenater(tempMusicPath, tmpMusicPath);
                double tmpMusicPeriod = getAudioDuration(tmpMusicPath);
                double restPeriod = minPeriod - tmpMusicPeriod;

                // 重複接上剪下的音樂，直到長度足夠
                while (restPeriod > 1) {
                    appendAudioSrc(newMusicPtr, tmpMusicPath);
                    restPeriod -= tmpMusicPeriod;
                }
                // The handle must be closed before the output file is used, and the cut file can
                // be deleted only after that.
                closeAndRleaseAudioConcatenater(newMusicPtr);
                File f = new File(tmpMusicPath);
                f.delete();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        musicPlayUri = Uri.parse(tempMusicPath);
                        musicPlayStartTimeMs = 0;
                        // The looped file plays from 0 up to the player duration in milliseconds.
                        musicPlayEndMs = (int) (mAVPlayer.getDuration() * 1000);
                        if (onDone != null) {
                            onDone.onDone(null, 0, null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The audio helpers run in native code. A handle from newMuxBasedAudioConcatenater is passed
     * to appendAudioSrc for each extra copy and then to closeAndRleaseAudioConcatenater once.
     */
    static native double getAudioDuration(String srcPath);
    static native int extractAudio(String srcPath, String dstPath, double startSec, double durationSec, double volume, boolean isvideo);
    static native long newMuxBasedAudioConcatenater(String dstPath, String firstSrcPath);
    static native void appendAudioSrc(long ptr, String audioSrcPath);
    static native void closeAndRleaseAudioConcatenater(long ptr);
}
