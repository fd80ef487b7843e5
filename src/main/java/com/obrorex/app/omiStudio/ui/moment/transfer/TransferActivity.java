/*
 * Lets the user pick how to export either one trimmed camera clip or a sequence of several
 * sources, and then runs that export. The three choices are keeping the original cut, rendering on
 * the phone, or packaging a job for cloud rendering. Callers fill the static fields through the
 * setters before the screen opens, and onCreate reads them to preselect a method and show a
 * thumbnail. Start first downloads the original files from the camera. prepareTransfer then either
 * runs cutAndGlue or a V360Generator locally, or writes a dewarp job archive and walks the cloud
 * chain: internet check, job ID request, drive upload, job submission. Each successful path calls
 * releaseResource, sets a result code and finishes.
 */
package com.obrorex.app.omiStudio.ui.moment.transfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.app.omiStudio.ui.common.InternetAccessHelper;
import com.obrorex.app.omiStudio.ui.common.LogoManager;
import com.obrorex.app.omiStudio.ui.moment.MMainActivity;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.moment.common.GenVideoTimeUtil;
import com.obrorex.app.omiStudio.ui.moment.common.GenerateVideoProgressView;
import com.obrorex.app.omiStudio.ui.moment.preview.SoundSelectManager;
import com.obrorex.app.omiStudio.ui.util.OmiCloudManager;
import com.obrorex.cloudService.ODCCloudService;
import com.obrorex.cloudService.ODCJobStatus;
import com.obrorex.gDrive.GoogleDriveUtil;
import com.obrorex.log.LogSystem;
import com.obrorex.support._360.V360DewarpJob;
import com.obrorex.support._360.Video360Util;
import com.obrorex.support._360.VideoRotationFeeder;
import com.obrorex.support._360.videoGenerator.EndSectionBuilder;
import com.obrorex.support._360.videoGenerator.V360Generator;
import com.obrorex.support._360.videoGenerator._360Text;
import com.obrorex.util.GeneralOnDone;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;
import com.obrorex.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements ResultCodes for RESULT_NO_NEED_DOWNLOAD, and receives the internet check result and
 * the drive upload progress and result through the two listener interfaces.
 */
public class TransferActivity extends AppCompatActivity implements ResultCodes,
    InternetAccessHelper.IAHelperListener, GoogleDriveUtil.GDUploadListener {
    static final String TAG = "MVideoViewerActivity";
    public enum TRANSFER_MODE {TRANSFER_MODE_SINGLE, TRANSFER_MODE_INTEGRATED}
    public enum TRANSFER_METHOD {TRANSFER_METHOD_ORIGINAL, TRANSFER_METHOD_ON_PHONE, TRANSFER_METHOD_ON_CLOUD}
    /**
     * Read by onCreate, prepareTransfer and generateVideo to choose the single or integrated path;
     * being static, the value set before one launch is still in place for the next unless changed.
     */
    public static TRANSFER_MODE transferMode = TRANSFER_MODE.TRANSFER_MODE_SINGLE; // default, can be call while initialization

    RelativeLayout rlSaveOriginalLayout;
    /**
     * Made visible by the save-original choice and hidden again by the on-phone and cloud choices.
     */
    RelativeLayout rlDisableMask; // disable transferMode on cloud & phone mode
    ImageView ivPickSaveOriginal, ivPickTransferDirectly, ivPickTransferCloud;
    ImageView ivToggleExportSqure, ivToggleTransferVideo;

    TextView tvExportSqureOMICloudNote, tvTransferVideoOMICloudNote;
    TextView tvExportSqureTimeEstimate, tvTransferVideoTimeEstimate;

    ImageView ivThumbnail, icoVideo;
    TextView tvDuration, tvDate;
    Button btnStart, btn1080p, btn1440p, btn2160p;
    /**
     * Starts as null in onCreate; each pick handler returns early when its method is already set,
     * so the null start is what lets the first preselection run through.
     */
    TRANSFER_METHOD transferMethod;
    /**
     * Chooses the progress view style in downloadOriginalVideo and feeds the time estimates; MERGE
     * marks save-original, SQUARE_1024 the square export, and the SIZE_ values the chosen
     * resolution.
     */
    GenVideoTimeUtil.VIDEO_SIZE videoSize;
    /**
     * Highest recording height AppSystem reports for this device; resolution buttons above it are
     * ignored.
     */
    int recordingHeight;
    /**
     * The two output toggles of the phone and cloud methods; in those methods, switching one on
     * while the other is on clears the other, and Start is enabled only while at least one is on.
     */
    boolean isExportSquareEnable;
    boolean isTransferVRVideoEnable;

    RelativeLayout rootView;
    Context mContext;
    GenerateVideoProgressView genVideoProgressView;
    /**
     * Static inputs set before launch and shared by every instance; allCameraMediaList holds the
     * cameraMedia of each SrcMedia in the same order and is what gets downloaded and later
     * cleared.
     */
    static List<SrcMedia> allSrcMediaList = new ArrayList<>();
    static List<CameraMedia> allCameraMediaList = new ArrayList<>();
    /**
     * Trim window in seconds of the single clip, -1 until setSingleVideoInfo runs;
     * generationDuration is the output length used for the duration label, estimates and cloud
     * records.
     */
    static double start = -1, end = -1, generationDuration;
    static boolean withTheme;
    static String strTitle;
    static float rGamma, gGamma, bGamma;
    static List<_360Text> textsList;

    /**
     * Registered in onCreate and unregistered in both releaseResource and onDestroy.
     */
    private CameraSystem.CameraStatusListener myCameraStatusListener = null;
    /**
     * True only between onResume and onPause, so an offline report while the screen is in the
     * background shows no dialog.
     */
    private boolean isTopActivity   = false;

    /**
     * Kept as a field so the progress close button can abort a running render.
     */
    V360Generator generator;
    /**
     * Output size, set by the square toggle to 1024x1024 or by a resolution button; it also feeds
     * the file name, bit rate and the resolution recorded for the cloud object.
     */
    int dstWidth, dstHeight;
    /**
     * While either flag is true, camera offline reports are ignored by both the listener and
     * onResume, so a render or a pending upload is not cut short by the offline dialog.
     */
    boolean isGeneratingVideo = false;
    /**
     * Wall-clock start of rendering; videoGenerated subtracts it to record the real generation
     * seconds.
     */
    long startGenerationTime = 0;

    boolean    isWaitingUpload2Cloud = false;
    /**
     * Set once the job archive and cloud object are written; the close button deletes the .ocf and
     * .tar files only when it is set.
     */
    boolean    isOmiCloudFileReady = false;

    InternetAccessHelper iaHelper = null;
    GoogleDriveUtil      googleDriveUtil = null;

    /**
     * Cloud job state: the job ID and drive file name come from requestJobID, the drive file ID
     * from uploadResult, and submitJob sends all three.
     */
    String odcSourceGDFilename, odcSourceGDID;
    int    odcJobID;
    String omiCloudTarPath;
    String omiCloudFilePath;
    /**
     * Set by the close button so that an upload failure caused by cancelling shows no retry
     * dialog; reset at each new start.
     */
    boolean isCancelByUser = false;

    RelativeLayout loadingView;

    /**
     * Must run before the screen opens: onCreate reads element 0 for the thumbnail, so an empty
     * list throws there. The camera media list is rebuilt from the new list.
     */
    public static void setSrcMediaList(List<SrcMedia> srcMediaList) {
        allSrcMediaList = srcMediaList;
        prepareAllCameraMedia();
    }

    /**
     * Example: s = 12.5 and e = 42.5 give generationDuration 30.0, which drives the duration label
     * and the time estimates.
     */
    public static void setSingleVideoInfo(double s, double e) {
        start = s;
        end = e;
        generationDuration = end - start;
    }

    /**
     * The gamma factors arrive as double and are narrowed to float for the job and the generator;
     * tL is stored as the given list, not copied.
     */
    public static void setIntegratedVideoInfo(double gd, boolean _withTheme, String _strTitle,
                                              double r, double g, double b, List<_360Text> tL) {
        generationDuration = gd;
        withTheme = _withTheme;
        strTitle = _strTitle;
        rGamma = (float) r;
        gGamma = (float) g;
        bGamma = (float) b;
        textsList = tL;
    }

    /**
     * Clearing first keeps the camera media list in step with the source list when the setter is
     * called again.
     */
    private static void prepareAllCameraMedia() {
        allCameraMediaList.clear();
        for (SrcMedia srcMedia: allSrcMediaList)
            allCameraMediaList.add(srcMedia.cameraMedia);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_transfer);
        mContext = this;

        rootView = (RelativeLayout) findViewById(R.id.rootView);
        rlSaveOriginalLayout = (RelativeLayout) findViewById(R.id.saveOriginal);
        rlDisableMask = (RelativeLayout) findViewById(R.id.disableMask);
        loadingView = (RelativeLayout) findViewById(R.id.loadingView);
        ivPickSaveOriginal = (ImageView) findViewById(R.id.ivPickSaveOriginal);
        ivPickTransferDirectly = (ImageView) findViewById(R.id.ivPickTransferDirectly);
        ivPickTransferCloud = (ImageView) findViewById(R.id.ivPickTransferCloud);
        ivToggleExportSqure = (ImageView) findViewById(R.id.ivToggleExportSqure);
        ivToggleTransferVideo = (ImageView) findViewById(R.id.ivToggleTransferVideo);
        ivThumbnail = (ImageView) findViewById(R.id.ivThumbnail);
        icoVideo = (ImageView) findViewById(R.id.icoVideo);
        btnStart = (Button) findViewById(R.id.btnStart);
        btn1080p = (Button) findViewById(R.id.btn1080p);
        btn1440p = (Button) findViewById(R.id.btn1440p);
        btn2160p = (Button) findViewById(R.id.btn2160p);
        tvExportSqureOMICloudNote = (TextView) findViewById(R.id.tvExportSqureOMICloudNote);
        tvTransferVideoOMICloudNote = (TextView) findViewById(R.id.tvTransferVideoOMICloudNote);
        tvExportSqureTimeEstimate = (TextView) findViewById(R.id.tvExportSqureTimeEstimate);
        tvTransferVideoTimeEstimate = (TextView) findViewById(R.id.tvTransferVideoTimeEstimate);
        tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvDate = (TextView) findViewById(R.id.tvDate);

        // initialize
        transferMethod = null;
        // Initial size until a method, the square toggle or a resolution button replaces it.
        videoSize = GenVideoTimeUtil.VIDEO_SIZE.SIZE_4K;
        recordingHeight = AppSystem.getSupportedRecordingHeight();

        // Offline reports are acted on only when no render or cloud upload is under way and this
        // screen is in front.
        myCameraStatusListener = new SimpleCameraStatusListener() {
            @Override
            public void detectCameraOffline(Camera oCam) {
                if (!isGeneratingVideo && !isWaitingUpload2Cloud) {
                    if (isTopActivity) onCameraOffline();
                }
            }
        };
        CameraSystem.registerListener(myCameraStatusListener);

        // In single mode, save-original is offered only when this device can decode the 2016x2016
        // test clip; otherwise its row is hidden and on-phone rendering is preselected. Integrated
        // mode always hides it.
        if (transferMode == TRANSFER_MODE.TRANSFER_MODE_SINGLE) {
            if (is2016x2016Playable()) {
                onSaveOriginalFileClicked(null);
            }else{
                rlSaveOriginalLayout.setVisibility(View.GONE);
                onTransferVideoOnPhoneClicked(null);
            }
        }else if (transferMode == TRANSFER_MODE.TRANSFER_MODE_INTEGRATED) {
            rlSaveOriginalLayout.setVisibility(View.GONE);
            onTransferVideoOnPhoneClicked(null);
        }

        // Reads the first camera media and generationDuration, so both setters must have run
        // before launch.
        prepareThumbnail();
        // The check result arrives in onInternetAccessCheckResult; a check is started when OK is
        // pressed in the cloud warning dialog.
        iaHelper = new InternetAccessHelper(mContext);
        iaHelper.registerListener(this);

        // Used by startCloudUpload and cancelled by the close button; progress and result come
        // back through uploadProgress and uploadResult.
        googleDriveUtil = new GoogleDriveUtil(mContext);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns before isTopActivity is set, so the screen stays marked as not in front while
        // the offline dialog is up.
        if (!CameraSystem.getCamera().isOnline() && !isGeneratingVideo && !isWaitingUpload2Cloud) {
            onCameraOffline();
            return;
        }
        isTopActivity = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isTopActivity = false;
    }

    private void prepareThumbnail() {
        // Uses the first source only; a photo shows its preview file directly, and a video shows a
        // frame from its preview file together with the generation length rather than the source
        // length.
        CameraMedia cameraMedia = allCameraMediaList.get(0);
        String strPreFile = cameraMedia.getPreFile();
        // Month and day are not zero-padded in this label.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/M/d");
        String strDate = dateformat.format(cameraMedia.getTime());
        tvDate.setText(strDate);

        if (cameraMedia.isPhoto()) {
            icoVideo.setVisibility(View.GONE);
            Uri thumbnailUri = Uri.fromFile(new File(strPreFile));
            ivThumbnail.setImageURI(thumbnailUri);
        }else if (cameraMedia.isVideo()) {
            icoVideo.setVisibility(View.VISIBLE);
            MediaMetadataRetriever mdRetriever = new MediaMetadataRetriever();
            mdRetriever.setDataSource(strPreFile);
            tvDuration.setText(timeToString(generationDuration));
            Bitmap bitmap = (Bitmap)mdRetriever.getFrameAtTime();
            ivThumbnail.setImageBitmap(bitmap);
        }
    }

    /**
     * Rounds to the nearest second before splitting, so 125.6 becomes 126 and shows as "02:06";
     * minutes are not capped, so 3725 shows as "62:05".
     */
    private String timeToString(double second) {
        int iSecond = (int)(second + 0.5);
        int m = iSecond / 60;
        int s = iSecond % 60;
        return String.format("%02d:%02d", m, s);
    }

    /**
     * Save-original is always startable; the other methods need at least one output toggle on. A
     * null transferMethod falls through to the last branch.
     */
    private void checkStartButtonStates() {
        if (transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ORIGINAL) { // white, enabled
            btnStart.setTextColor(0xFFFFFFFF);
            btnStart.setEnabled(true);
        }else if (transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ON_PHONE) {
            if (!isExportSquareEnable && !isTransferVRVideoEnable) { // gray, disable
                btnStart.setTextColor(0xFF666666);
                btnStart.setEnabled(false);
            }else{ // white, enabled
                btnStart.setTextColor(0xFFFFFFFF);
                btnStart.setEnabled(true);
            }
        }else{ // transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ON_CLOUD
            if (!isExportSquareEnable && !isTransferVRVideoEnable) { // gray, disable
                btnStart.setTextColor(0xFF666666);
                btnStart.setEnabled(false);
            }else{ // white, enabled
                btnStart.setTextColor(0xFFFFFFFF);
                btnStart.setEnabled(true);
            }
        }
    }

    /**
     * Keeps any existing pick; otherwise it selects the highest resolution recordingHeight allows,
     * so 1500 selects 1440p. Below 1080 nothing is selected.
     */
    private void autoSelectOneResolution() {
        if (btn1080p.isSelected() || btn1440p.isSelected() || btn2160p.isSelected()) return;
        if (recordingHeight >= 2160) onRes2160pClicked(null);
        else if (recordingHeight >= 1440) onRes1440pClicked(null);
        else if (recordingHeight >= 1080) onRes1080pClicked(null);

    }

    @Override
    protected void onDestroy() {
        // Drops the camera listener also when the screen is destroyed without its own
        // release, e.g. when it is recreated.
        CameraSystem.unregisterListener(myCameraStatusListener);
        super.onDestroy();
    }

    /**
     * Clears the static camera media list, so the setters must run again before the next launch;
     * it also stops any camera downloads still running.
     */
    private void releaseResource() {
        allCameraMediaList.clear();
        CameraSystem.unregisterListener(myCameraStatusListener);
        CameraSystem.getCamera().cancelAllDownloads();
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out; it releases resources and
     * finishes with the negative result code.
     */
    private void onCameraOffline() {
        new AlertDialog.Builder(this)
            .setMessage(R.string.cameraOfflineDuringEdit)
            .setPositiveButton(android.R.string.ok, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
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
     * Runs once the original files are on the phone. The first two methods both render locally,
     * and generateVideo then separates the save-original cut from full rendering.
     */
    private void prepareTransfer() {
        if (transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ORIGINAL) {
            generateVideo();
        }else if (transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ON_PHONE) {
            generateVideo();
        }else if (transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ON_CLOUD) {
            if(transferMode == TRANSFER_MODE.TRANSFER_MODE_SINGLE) {
                prepareZippedFileSingle();
            }else if(transferMode == TRANSFER_MODE.TRANSFER_MODE_INTEGRATED) {
                prepareZippedFileIntegrated();
            }
        }
    }

    /**
     * Builds the cloud job for a multi-source sequence. The job archive goes to the upload folder
     * as .tar and the cloud object record to the OmiCloud folder as .ocf, both under one generated
     * name. Each text block is written as a PNG in the temp folder and referenced by path in the
     * job, and so are the title and end pages when a theme is on. Ends by showing the upload
     * warning dialog.
     */
    private void prepareZippedFileIntegrated() {
        SrcMedia srcMedia = allSrcMediaList.get(0);
        String strName = StorageUtil.getNextFileName(mContext, srcMedia, dstHeight, false);
        omiCloudFilePath = StorageUtil.getOmiCloudFolderPath(mContext) + "/" + strName + ".ocf";
        omiCloudTarPath = StorageUtil.getUploadFolderPath(mContext) + "/" + strName + ".tar";

        V360DewarpJob dewarpJob = new V360DewarpJob(strName, dstWidth, dstHeight, VideoRotationFeeder.isUsingEye());
        dewarpJob.prepare(omiCloudTarPath, StorageUtil.getTempFolderPath(mContext));
        dewarpJob.setLogoInfo(LogoManager.getCurLogo().getImgPath(), LogoManager.getCurLogoIndex());
        dewarpJob.setColorFilter(rGamma, gGamma, bGamma);

        // add text into dewarpJob
        boolean isSquare = dstWidth == dstHeight;
        int iwOnEq = isSquare ? 3686 : dstWidth;
        int ihOnEq = isSquare ? 1843 : dstHeight;
        _360Text.regenerateTextBlocks(iwOnEq, ihOnEq, textsList);

        for (int i = 0; i < textsList.size(); i ++) {
            _360Text _360t = textsList.get(i);
            Bitmap textBlock = _360t.getTextBlock();
            // Files are named by list index (text_0.png, text_1.png, ...); a failed write is only
            // logged, and the path is still added to the job.
            String textPath = StorageUtil.getTempFolderPath(mContext) + "/text_" + i + ".png";
            File fTextPath = new File(textPath);
            try {
                FileOutputStream pngTextBlockFileOS = new FileOutputStream(fTextPath);
                textBlock.compress(Bitmap.CompressFormat.PNG, 90, pngTextBlockFileOS) ;
                pngTextBlockFileOS.flush();
                pngTextBlockFileOS.close();
            }catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            // Latitude, longitude and the show window of each text are narrowed to float for the
            // job.
            dewarpJob.addText(textPath, (float)_360t.lat, (float)_360t.lng, (float)_360t.start, (float)_360t.end);
        }

        // add period into dewarpJob
        Date periodStart = srcMedia.cameraMedia.getTime();
        // The period is the span in milliseconds from the first source's capture time to the
        // last's, and 0 for a single source; a last source captured 90 s after the first gives
        // 90000.
        if (allSrcMediaList.size() == 1) dewarpJob.setPeriodInfo(periodStart, 0, withTheme);
        else {
            SrcMedia srcMediaEnd = allSrcMediaList.get(allSrcMediaList.size() - 1);
            // periodEnd holds the first source's time, so the subtraction below gives last minus
            // first.
            Date periodEnd = srcMedia.cameraMedia.getTime();
            dewarpJob.setPeriodInfo(periodStart, srcMediaEnd.cameraMedia.getTime().getTime() - periodEnd.getTime(), withTheme);
        }

        if (withTheme) {
            Bitmap titleBlock = null;
            titleBlock = dstWidth == dstHeight ? TextUtil.generateTitleBlock(3686, 1843, strTitle) : TextUtil.generateTitleBlock(dstWidth, dstHeight, strTitle);
            String titlePath = StorageUtil.getTempFolderPath(mContext) + "/title.png";
            File fTitlePath = new File(titlePath);
            try {
                FileOutputStream pngTitleBlockFileOS = new FileOutputStream(fTitlePath);
                titleBlock.compress(Bitmap.CompressFormat.PNG, 90, pngTitleBlockFileOS) ;
                pngTitleBlockFileOS.flush();
                pngTitleBlockFileOS.close();
            }catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }finally {
                // Recycled after writing; the job refers to the PNG by path, not to the bitmap.
                titleBlock.recycle();
            }

            // generate end page
            Bitmap textBlockBitmap = TextUtil.generateTextBlock(iwOnEq, ihOnEq, "Directed by OMI Studio", 80.0, 0.019,
                0.0, true, Color.WHITE, Color.BLACK , false, false, 0);
            Bitmap srcBlogoBitmap = BitmapFactory.decodeResource(AppSystem.getAppContext().getResources(), R.drawable.obrorex_mark);
            // Logo height is 23% of the text canvas height, rounded; a square output keeps the
            // logo square, otherwise its width is height * 16 / 18. For 1920x1080 this gives 248
            // high by 220 wide, and for square output 1843 gives 424 by 424.
            int logoBitmapHeight = (int) (ihOnEq * 0.23 + 0.5f);
            int logoBitmapWidth = isSquare ? logoBitmapHeight : (int) (logoBitmapHeight * 16 / 18.0 + 0.5f);
            Bitmap logoBitmapScaled = Bitmap.createScaledBitmap(srcBlogoBitmap, logoBitmapWidth, logoBitmapHeight, true);
            // The end page is composed at the output size, while its text block uses the text
            // canvas size.
            Bitmap endPageBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            EndSectionBuilder endSectionBuilder = new EndSectionBuilder(dstWidth, dstHeight, null);
            endSectionBuilder.prepare(logoBitmapScaled, textBlockBitmap);
            endSectionBuilder.copyEndPage(endPageBitmap);

            String endPath = StorageUtil.getTempFolderPath(mContext) + "/end.png";
            File fEndPath = new File(endPath);
            try {
                FileOutputStream pngEndBlockFileOS = new FileOutputStream(fEndPath);
                endPageBitmap.compress(Bitmap.CompressFormat.PNG, 90, pngEndBlockFileOS);
                pngEndBlockFileOS.flush();
                pngEndBlockFileOS.close();
            }catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            // set title and end info
            dewarpJob.setTitleEnd(titlePath, endPath);
        }

        // add sources into dewarpJob
        for(SrcMedia srcM: allSrcMediaList) {
            String fOri = srcM.cameraMedia.getOriFile();
            String fPre = srcM.cameraMedia.getPreFile();
            String fEye = srcM.cameraMedia.getEyeFile();
            float startTime = (float) srcM.startTime;
            float duration = (float) srcM.duration;
            // Negative start times are clamped to 0 before the end is computed, so a start of -0.2
            // with a duration of 5 becomes 0 to 5.
            if (startTime < 0) startTime = 0;
            // A source gets a transition only when a theme is on and it has a transition ID of 0
            // or more.
            boolean hasTrans = withTheme && srcM.startTransitionID>=0 ? true: false;
            if(srcM.cameraMedia.isVideo()) {
                // Example: startTime 2.0 and an eye offset of 0.5 give 2.5 * 30 + 0.5 = 75.5,
                // truncated to 75.
                int syncFrame = (int)((startTime + srcM.cameraMedia.getEyeFileOffsetTime()) * 30 + 0.5); // frame index at 30 fps
                // Names starting with TL, in either case, go through the TL video entry, and
                // others through the normal one; the name must be at least two characters long.
                if (srcM.cameraMedia.getName().substring(0, 2).equalsIgnoreCase("TL"))
                    dewarpJob.addTLVideo(fOri, fEye, hasTrans, startTime, duration + startTime, syncFrame);
                else
                    dewarpJob.addNormalVideo(fOri, fEye, hasTrans, startTime, duration + startTime, syncFrame);

            }else{
                // Photos have no trim, so duration alone sets how long they show.
                dewarpJob.addPhoto(fOri, fEye, hasTrans, (float)srcM.duration);
            }
        }

        // Original audio is set to volume 0 for MUSIC_ONLY and MUTE and to 1 otherwise; music is
        // added only for MUSIC_ONLY and MIXED. The job takes a music start and length in seconds,
        // so 5000 ms to 35000 ms gives start 5.0 and length 30.0.
        SoundSelectManager.SOUND_TYPE soundType = SoundSelectManager.getSoundType();
        float videoVolume = (soundType == SoundSelectManager.SOUND_TYPE.MUSIC_ONLY ||
            soundType == SoundSelectManager.SOUND_TYPE.MUTE) ? 0 : 1;
        dewarpJob.setVideoVolume(videoVolume);
        if (soundType == SoundSelectManager.SOUND_TYPE.MUSIC_ONLY || soundType == SoundSelectManager.SOUND_TYPE.MIXED) {
            double audioStart = (SoundSelectManager.getStartTimeMs() / 1000.0);
            double audioEnd = (SoundSelectManager.getEndTimeMs() / 1000.0);
            double audioDuration = audioEnd - audioStart;
            dewarpJob.setMusic(SoundSelectManager.getMusicUri().getPath(), 1.0f, audioStart, audioDuration);
        }

        // Every job entry is added above this save and none after it.
        dewarpJob.saveJob();

        // add cloudObject
        SimpleDateFormat dfToNamePath = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileCreateTime = dfToNamePath.format(new Date(System.currentTimeMillis()));
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd");
        String outPathStart = dateformat.format(periodStart), outPathEnd = "";
        // Truncated rather than rounded, so 59.9 s is recorded as 59.
        int duration = (int)generationDuration;
        if (allSrcMediaList.size() != 1) {
            SrcMedia srcMediaEnd = allSrcMediaList.get(allSrcMediaList.size() - 1);
            CameraMedia cameraMediaEnd = srcMediaEnd.cameraMedia;
            outPathEnd = dateformat.format(cameraMediaEnd.getTime());
        }
        prepareCloudObjectThumbnail(strName, srcMedia.cameraMedia);
        // Records the .ocf and .tar paths, creation stamp, date labels, duration and output height
        // for this cloud object.
        OmiCloudManager.addCloudObject(omiCloudFilePath, omiCloudTarPath, fileCreateTime, outPathStart, outPathEnd, duration, dstHeight);
        // end add cloudObject
        try {
            // Any exception from analytics tracking is swallowed, so it does not stop the export.
            AppSystem.getMixpanel().track("TransferActivity",
                new JSONObject().put("Action", "generate integrated video(cloud)").put("resolution", dstHeight));
        } catch (Exception e) {;}

        // Marks the files as deletable by the close button, then waits for the user to confirm the
        // upload.
        isOmiCloudFileReady = true;
        showCloudUploadWarningDialog();
    }

    /**
     * Cloud job for one trimmed clip: no theme, no texts, a period span of 0, and a trim window
     * taken from the static start and end.
     */
    private void prepareZippedFileSingle() {
        SrcMedia srcMedia = allSrcMediaList.get(0);
        CameraMedia cameraMedia = srcMedia.cameraMedia;
        String strName = StorageUtil.getNextFileName(mContext, srcMedia, dstHeight, true);
        omiCloudFilePath = StorageUtil.getOmiCloudFolderPath(mContext) + "/" + strName + ".ocf";
        omiCloudTarPath = StorageUtil.getUploadFolderPath(mContext) + "/" + strName + ".tar";

        SimpleDateFormat dfToNamePath = new SimpleDateFormat("yyyyMMddHHmmss");
        Date periodStart =  cameraMedia.getTime();
        String fileCreateTime = dfToNamePath.format(new Date(System.currentTimeMillis()));

        V360DewarpJob dewarpJob = new V360DewarpJob(strName, dstWidth, dstHeight, VideoRotationFeeder.isUsingEye());
        dewarpJob.prepare(omiCloudTarPath, StorageUtil.getTempFolderPath(this));
        dewarpJob.setPeriodInfo(periodStart, 0, false);

        // Example: start 12.0 and an eye offset of 0.3 give 12.3 * 30 + 0.5 = 369.5, truncated to
        // 369.
        int syncTime = (int)((start + cameraMedia.getEyeFileOffsetTime()) * 30 + 0.5);
        if (cameraMedia.getName().substring(0, 2).equalsIgnoreCase("TL"))
            dewarpJob.addTLVideo(cameraMedia.getOriFile(), cameraMedia.getEyeFile(), false,
                (float)start, (float)end, syncTime);
        else
            dewarpJob.addNormalVideo(cameraMedia.getOriFile(), cameraMedia.getEyeFile(), false,
                (float)start, (float)end, syncTime);

        dewarpJob.saveJob();

        // add cloudObject
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd");
        // The end label is always empty for a single clip.
        String outPathStart = dateformat.format(periodStart), outPathEnd = "";
        int duration = (int)generationDuration;
        prepareCloudObjectThumbnail(strName, cameraMedia);
        OmiCloudManager.addCloudObject(omiCloudFilePath, omiCloudTarPath, fileCreateTime, outPathStart, outPathEnd, duration, dstHeight);
        // end add cloudObject
        try {
            AppSystem.getMixpanel().track("TransferActivity",
                new JSONObject().put("Action", "generate single video(cloud)").put("resolution", dstHeight));
        } catch (Exception e) {;}

        isOmiCloudFileReady = true;
        showCloudUploadWarningDialog();
    }

    /**
     * Writes a 640x360 JPEG, cut from the centre of the source, into the thumbnail folder under
     * the job's name.
     */
    private void prepareCloudObjectThumbnail(String strFileName, CameraMedia cameraMedia) {
        Holder strTargetPath = new Holder();
        StorageUtil.getTargetDataPath(mContext, "thumbnail", 4096, strTargetPath); // the holder receives the folder path
        String strThumbnailPath = ((String)strTargetPath.get()) + "/" + strFileName + ".jpg";

        Bitmap sourceBitmap;
        int oriWidth, oriHeight;
        if (cameraMedia.isVideo()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(cameraMedia.getOriFile()); //ori
            // Width and height come from the file's metadata as strings, and Integer.valueOf
            // throws if a value is missing.
            oriWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            oriHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            sourceBitmap = retriever.getFrameAtTime();

            if (sourceBitmap == null) { // no frame from the original file, fall back to the preview file
                retriever.setDataSource(cameraMedia.getPreFile()); //low
                oriWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                oriHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                sourceBitmap = retriever.getFrameAtTime();
            }
        }else{
            // Photos are decoded in full from the original file.
            sourceBitmap = BitmapFactory.decodeFile(cameraMedia.getOriFile());
            oriWidth = sourceBitmap.getWidth();
            oriHeight = sourceBitmap.getHeight();
        }

        // Centre crop: a 3840x1920 source gives an origin of (1600, 780). The source must be at
        // least 640x360, or createBitmap throws.
        Bitmap thumbnailBitmap = Bitmap.createBitmap(sourceBitmap, (oriWidth-640)/2, (oriHeight-360)/2, 640, 360);

        File fThumbnailPath = new File(strThumbnailPath);
        try {
            FileOutputStream pngThumbnailBlockFileOS = new FileOutputStream(fThumbnailPath);
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, pngThumbnailBlockFileOS) ;
            pngThumbnailBlockFileOS.flush();
            pngThumbnailBlockFileOS.close();
        }catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * First cloud step after the internet check. On success the job ID and drive file name are
     * stored, the cloud object moves to ID_ALLOCATED and the upload starts; on failure the retry
     * dialog repeats this request.
     */
    private void requestJobID() {
        ODCCloudService.ODCFuncOnGotJobID funcOnGotJobID = new ODCCloudService.ODCFuncOnGotJobID() {
            @Override
            public void onDone(Object obj, int result, int jobId, String sourceFile, String extra){
                if (result >= 0) {
                    odcJobID = jobId;
                    odcSourceGDFilename = sourceFile;
                    OmiCloudManager.updateCloudObjectRequestedJobID(omiCloudFilePath, odcJobID, ODCJobStatus.ODC_JOB_STATUS_ID_ALLOCATED, odcSourceGDFilename);
                    startCloudUpload();
                }else{
                    showCloudUploadFailedDialog(ODCJobStatus.ODC_JOB_STATUS_ID_UNALLOCATED);
                }
            }
        };
        AppSystem.getCommService().clientRequestJobID(funcOnGotJobID, mContext);
    }

    /**
     * Uploads the .tar under the drive file name from the job request; a retry after an upload
     * failure reuses that name.
     */
    private void startCloudUpload() {
        File tarFile = new File(omiCloudTarPath);
        googleDriveUtil.upload(tarFile, odcSourceGDFilename, this);

    }
    /**
     * Last cloud step; it needs odcJobID and odcSourceGDFilename from requestJobID and
     * odcSourceGDID from uploadResult. On success the cloud object moves to ENGINE_DEWARPING; on
     * failure the retry dialog repeats only the submit.
     */
    private void submitJob() {
        GeneralOnDone godSubmitJob = new GeneralOnDone() {
            @Override
            public void onDone(Object o, int i, Object o1) {
                if (i >= 0) {
                    OmiCloudManager.updateCloudObjectStatus(omiCloudFilePath, ODCJobStatus.ODC_JOB_STATUS_ENGINE_DEWARPING);
                    cloudUploadCompleted(omiCloudTarPath);
                }else{
                    LogSystem.e(TAG, "clientSubmitJob onDone result = " + i);
                    showCloudUploadFailedDialog(ODCJobStatus.ODC_JOB_STATUS_SRC_UPLOADED);
                }
            }
        };
        AppSystem.getCommService().clientSubmitJob(odcJobID, odcSourceGDID, odcSourceGDFilename, godSubmitJob, mContext);
    }

    /**
     * Deletes the local .tar once the job is submitted and leaves the .ocf record in place; it
     * finishes with the same code as the other cloud exits.
     */
    private void cloudUploadCompleted(String filePath) {
        File tarFile = new File(filePath);
        if (tarFile.exists()) tarFile.delete();

        rootView.removeView(genVideoProgressView);
        genVideoProgressView = null;
        releaseResource();
        setResult(21000003);
        finish();
    }

    /**
     * Routes the system back key to the same handler as the on-screen back control.
     */
    @Override
    public void onBackPressed() {
        onBackClicked(null);
    }

    /**
     * Finishes without setting a result, so the caller receives the platform default
     * RESULT_CANCELED; apart from cancelling camera downloads in releaseResource, nothing running
     * is aborted here.
     */
    public void onBackClicked(View view) {
        releaseResource();
        finish();
    }

    /**
     * Every method starts by downloading the originals, and the transfer itself runs once they are
     * on the phone.
     */
    public void onStartClicked(View view) {
        downloadOriginalVideo();
    }

    /**
     * No action for clicks routed here.
     */
    public void onDisableMaskClicked(View view) {
    }

    /**
     * Switching to save-original sets videoSize to MERGE, turns both toggles off, shows the
     * disable mask and leaves Start enabled.
     */
    public void onSaveOriginalFileClicked(View view) {
        if (transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ORIGINAL)
            return;
        transferMethod = TRANSFER_METHOD.TRANSFER_METHOD_ORIGINAL;
        videoSize = GenVideoTimeUtil.VIDEO_SIZE.MERGE;
        ivPickSaveOriginal.setImageResource(R.drawable.ic_picked_button);
        ivPickTransferDirectly.setImageResource(R.drawable.ic_unpick_button);
        ivPickTransferCloud.setImageResource(R.drawable.ic_unpick_button);
        tvExportSqureOMICloudNote.setVisibility(View.GONE);
        tvTransferVideoOMICloudNote.setVisibility(View.GONE);
        tvExportSqureTimeEstimate.setVisibility(View.GONE);
        tvTransferVideoTimeEstimate.setVisibility(View.GONE);
        clearExportSquare();
        clearResolutionSelect();
        rlDisableMask.setVisibility(View.VISIBLE);
        checkStartButtonStates();
    }

    /**
     * Only the square estimate is filled here, computed for SQUARE_1024 from generationDuration;
     * the other estimate is filled by the resolution buttons.
     */
    public void onTransferVideoOnPhoneClicked(View view) {
        if (transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ON_PHONE)
            return;
        transferMethod = TRANSFER_METHOD.TRANSFER_METHOD_ON_PHONE;
        ivPickSaveOriginal.setImageResource(R.drawable.ic_unpick_button);
        ivPickTransferDirectly.setImageResource(R.drawable.ic_picked_button);
        ivPickTransferCloud.setImageResource(R.drawable.ic_unpick_button);
        tvExportSqureOMICloudNote.setVisibility(View.GONE);
        tvTransferVideoOMICloudNote.setVisibility(View.GONE);
        tvExportSqureTimeEstimate.setVisibility(View.VISIBLE);
        tvTransferVideoTimeEstimate.setVisibility(View.VISIBLE);
        rlDisableMask.setVisibility(View.GONE);
        int estimateSecond = GenVideoTimeUtil.measureGenerateTime(generationDuration,
            GenVideoTimeUtil.VIDEO_SIZE.SQUARE_1024);

        String strEstimatedTimeText = getResources().getString(R.string.estimatedTime);
        tvExportSqureTimeEstimate.setText(String.format(strEstimatedTimeText, estimateSecond));

        checkStartButtonStates();
    }

    /**
     * Shows the cloud notes in place of the time estimates; the output size still comes from the
     * toggles.
     */
    public void onTransferVideoOnCloudClicked(View view) {
        if (transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ON_CLOUD)
            return;
        transferMethod = TRANSFER_METHOD.TRANSFER_METHOD_ON_CLOUD;
        ivPickSaveOriginal.setImageResource(R.drawable.ic_unpick_button);
        ivPickTransferDirectly.setImageResource(R.drawable.ic_unpick_button);
        ivPickTransferCloud.setImageResource(R.drawable.ic_picked_button);
        tvExportSqureOMICloudNote.setVisibility(View.VISIBLE);
        tvTransferVideoOMICloudNote.setVisibility(View.VISIBLE);
        tvExportSqureTimeEstimate.setVisibility(View.GONE);
        tvTransferVideoTimeEstimate.setVisibility(View.GONE);
        rlDisableMask.setVisibility(View.GONE);
        checkStartButtonStates();
    }

    /**
     * Turning square on sets the output to 1024x1024 and SQUARE_1024; turning it off leaves
     * dstWidth, dstHeight and videoSize as they were. In the phone and cloud methods, a resolution
     * toggle that was also on is cleared.
     */
    public void onExportSquareClicked(View view) {
        isExportSquareEnable = !isExportSquareEnable;
        if (isExportSquareEnable) {
            ivToggleExportSqure.setImageResource(R.drawable.toggle_on);
            dstWidth = 1024;
            dstHeight = 1024;
            videoSize = GenVideoTimeUtil.VIDEO_SIZE.SQUARE_1024;
        }else{
            ivToggleExportSqure.setImageResource(R.drawable.toggle_off);
        }

        if ((transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ON_PHONE || transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ON_CLOUD) &&
            (isExportSquareEnable && isTransferVRVideoEnable))
            clearResolutionSelect();
        checkStartButtonStates();
    }

    /**
     * Turning the resolution toggle on auto-selects a resolution if none is picked, and turning it
     * off clears the buttons. In the phone and cloud methods, a square toggle that was also on is
     * cleared.
     */
    public void onTransferVRVideoClicked(View view) {
        isTransferVRVideoEnable = !isTransferVRVideoEnable;
        if (isTransferVRVideoEnable) {
            ivToggleTransferVideo.setImageResource(R.drawable.toggle_on);
            autoSelectOneResolution();
        }else{
            clearResolutionSelect();
        }

        if ((transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ON_PHONE || transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ON_CLOUD) &&
            (isExportSquareEnable && isTransferVRVideoEnable))
            clearExportSquare();
        checkStartButtonStates();
    }

    /**
     * Resets only the flag and icon; the output size and videoSize keep their last values.
     */
    public void clearExportSquare() {
        isExportSquareEnable = false;
        ivToggleExportSqure.setImageResource(R.drawable.toggle_off);
    }

    /**
     * Also switches the resolution toggle off and greys all three buttons.
     */
    public void clearResolutionSelect() {
        isTransferVRVideoEnable = false;
        ivToggleTransferVideo.setImageResource(R.drawable.toggle_off);
        btn1080p.setSelected(false); btn1440p.setSelected(false); btn2160p.setSelected(false);
        btn1080p.setTextColor(0xFFAAAAAA); btn1440p.setTextColor(0xFFAAAAAA); btn2160p.setTextColor(0xFFAAAAAA);
    }

    /**
     * Ignored when the device records below 1080. If the resolution toggle is off it is switched
     * on first, which may auto-select a resolution; the lines after it then override that choice.
     * With recordingHeight 2160 and the toggle off, auto-select picks 2160p and this then sets
     * 1920x1080.
     */
    public void onRes1080pClicked(View view) {
        if (recordingHeight < 1080) return;
        if (!isTransferVRVideoEnable)
            onTransferVRVideoClicked(null);
        dstWidth = 1920;
        dstHeight = 1080;
        videoSize = GenVideoTimeUtil.VIDEO_SIZE.SIZE_1080P;
        btn1080p.setSelected(true); btn1440p.setSelected(false); btn2160p.setSelected(false);
        btn1080p.setTextColor(0xFFFFFFFF); btn1440p.setTextColor(0xFFAAAAAA); btn2160p.setTextColor(0xFFAAAAAA);
        int estimateSecond = GenVideoTimeUtil.measureGenerateTime(generationDuration, videoSize);

        String strEstimatedTimeText = getResources().getString(R.string.estimatedTime);
        tvTransferVideoTimeEstimate.setText(String.format(strEstimatedTimeText, estimateSecond));
    }

    /**
     * Same pattern with 2560x1440, ignored when the device records below 1440.
     */
    public void onRes1440pClicked(View view) {
        if (recordingHeight < 1440) return;
        if (!isTransferVRVideoEnable)
            onTransferVRVideoClicked(null);
        dstWidth = 2560;
        dstHeight = 1440;
        videoSize = GenVideoTimeUtil.VIDEO_SIZE.SIZE_1440P;
        btn1080p.setSelected(false); btn1440p.setSelected(true); btn2160p.setSelected(false);
        btn1080p.setTextColor(0xFFAAAAAA); btn1440p.setTextColor(0xFFFFFFFF); btn2160p.setTextColor(0xFFAAAAAA);
        int estimateSecond = GenVideoTimeUtil.measureGenerateTime(generationDuration, videoSize);

        String strEstimatedTimeText = getResources().getString(R.string.estimatedTime);
        tvTransferVideoTimeEstimate.setText(String.format(strEstimatedTimeText, estimateSecond));
    }

    /**
     * Same pattern with 3840x2160, ignored unless the device records at 2160 or more.
     */
    public void onRes2160pClicked(View view) {
        if (recordingHeight < 2160) return;
        if (!isTransferVRVideoEnable)
            onTransferVRVideoClicked(null);
        dstWidth = 3840;
        dstHeight = 2160;
        videoSize = GenVideoTimeUtil.VIDEO_SIZE.SIZE_4K;
        btn1080p.setSelected(false); btn1440p.setSelected(false); btn2160p.setSelected(true);
        btn1080p.setTextColor(0xFFAAAAAA); btn1440p.setTextColor(0xFFAAAAAA); btn2160p.setTextColor(0xFFFFFFFF);
        int estimateSecond = GenVideoTimeUtil.measureGenerateTime(generationDuration, videoSize);

        String strEstimatedTimeText = getResources().getString(R.string.estimatedTime);
        tvTransferVideoTimeEstimate.setText(String.format(strEstimatedTimeText, estimateSecond));
    }

    /**
     * No action for clicks routed here.
     */
    public void onLoadingViewBackgroundClicked(View view) {
    }

    /**
     * No action for clicks routed here.
     */
    public void onGenVideoProgressBGClicked(View view) {
    }

    /**
     * Cancels whatever stage is running: camera downloads, a local render through generator.abort,
     * and in the cloud method the drive upload plus its .ocf and .tar once written. Nulling the
     * progress view lets Start run again and stops a late download completion from starting the
     * transfer.
     */
    public void onGenVideoProgressCloseClicked(View view) {
        isCancelByUser = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        CameraSystem.getCamera().cancelAllDownloads();
        if (generator != null) generator.abort();

        if (transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ON_CLOUD && isOmiCloudFileReady) {
            googleDriveUtil.cancel();
            File fOcfFile = new File(omiCloudFilePath);
            if (fOcfFile.exists())
                fOcfFile.delete();
            File fTarFile = new File(omiCloudTarPath);
            if (fTarFile.exists())
                fTarFile.delete();
        }

        rootView.removeView(genVideoProgressView);
        genVideoProgressView = null;
    }


    /**
     * Copies the bundled test clip from raw resources to filePath, keeping an existing file as it
     * is.
     */
    private void prepare2016x2016TestMp4(String filePath) {
        File fPath = new File(filePath);
        if (fPath.exists()) return;

        FileOutputStream fos = null;
        InputStream is = null;
        try {
            is = AppSystem.getAppContext().getResources().openRawResource(R.raw._2016x2016_play_test);
            fos = new FileOutputStream(fPath);
            byte[] buffer = new byte[1024];
            int count = -1;
            // Copies in 1024-byte chunks until read returns 0 or the end of the stream.
            while((count=is.read(buffer)) > 0){
                fos.write(buffer, 0, count);
            }
        } catch (IOException e) {

        } finally{
            if(null != is){
                try {
                    is.close();
                } catch (IOException e) {
                    ;
                }
            }
            if(null != fos){
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Checks whether a decoder can be configured for the test clip's first video track. Returns
     * true once configure returns, and false when there is no video track or any step throws; the
     * extractor is released in every case.
     */
    private boolean is2016x2016Playable() {
        Holder strTargetPath = new Holder();
        String strPath;
        StorageUtil.getTargetDataPath(AppSystem.getAppContext(), "Preload", 4096, strTargetPath); // the holder receives the folder path
        String PREFIX = ((String)strTargetPath.get());
        // A fixed name in the Preload data folder, so the copy runs only on the first check.
        strPath = PREFIX + "/" + "_2016x2016_PlayTest.mp4";
        prepare2016x2016TestMp4(strPath);
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(strPath);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if(mime.startsWith("video/")){
                    extractor.selectTrack(i);
                    MediaCodec decoder = MediaCodec.createDecoderByType(mime);
                    try {
                        decoder.configure(format, null, null, 0);
                    } finally {
                        decoder.release();
                    }
                    // Returns from inside the outer try after the inner finally has released the
                    // decoder.
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            extractor.release();
        }
    }

    /**
     * Shows the progress view and downloads the original files of all sources from the camera;
     * when that completes, or nothing needs downloading, it calls prepareTransfer.
     */
    private void downloadOriginalVideo() {
        if (genVideoProgressView != null) return; // avoid multiple entry

        // Reset for each attempt so that state from a cancelled run does not carry over.
        isOmiCloudFileReady = false;
        isCancelByUser = false;

        // Keeps the screen on; the render listeners, cutAndGlue and the close button clear the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int estimatedTime = GenVideoTimeUtil.measureGenerateTime(generationDuration, videoSize);
        genVideoProgressView = new GenerateVideoProgressView(mContext, allSrcMediaList.size(), estimatedTime);
        // The progress view style follows videoSize, and the cloud method additionally applies
        // set4Cloud.
        if (videoSize == GenVideoTimeUtil.VIDEO_SIZE.MERGE)
            genVideoProgressView.set4CutAndGlue();
        else if (videoSize == GenVideoTimeUtil.VIDEO_SIZE.SQUARE_1024)
            genVideoProgressView.set4Square();
        if (transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ON_CLOUD)
            genVideoProgressView.set4Cloud();

        rootView.addView(genVideoProgressView);

        Camera.MediaDownloadProgress onDownloadDone = new Camera.MediaDownloadProgress() {
            @Override
            public void onUpdate(int mCurrent, int mTotal, float mFilePercent, float mAllPercent) {
                if (genVideoProgressView != null)
                    genVideoProgressView.updateDownloadProgress(mCurrent + 1, ((float)mCurrent/mTotal) + mAllPercent);
            }
            @Override
            public void onDone(int iResult, List<CameraMedia> mediaList){
                // Continues only on result 0 and only while the view still exists, that is, the
                // user has not closed it; other results do nothing here.
                if (iResult == 0) {
                    if (genVideoProgressView != null) {
                        genVideoProgressView.updateDownloadProgressComplete();
                        prepareTransfer();
                    }
                }
            }
        };

        int iResult = CameraSystem.getCamera().downloadOriFiles(allCameraMediaList, onDownloadDone);
        // Files already on the phone skip the download and go straight to the transfer.
        if (iResult == RESULT_NO_NEED_DOWNLOAD) {
            if (genVideoProgressView != null) {
                genVideoProgressView.updateDownloadProgressComplete();
                prepareTransfer();
            }
        }
    }

    /**
     * Saves the trimmed single clip: passes the output path, the original and eye files, a working
     * folder and the start/end window to Video360Util._cutOMIVideoAndGlueEye and acts on its
     * result code directly.
     */
    private void cutAndGlue() {
        Holder strTargetPath = new Holder();
        StorageUtil.getTargetMediaPath(mContext, true, 4096, strTargetPath); // the holder receives the folder path
        SrcMedia srcMedia = allSrcMediaList.get(0);
        CameraMedia cameraMedia = srcMedia.cameraMedia;

        String strName = cameraMedia.getName();
        // Strips the extension and appends _org, so A.MP4 becomes A_org.MP4; if that exists,
        // A_org-1.MP4, A_org-2.MP4 and so on are tried. The name must contain a dot.
        String strCropFilePath = strName.substring(0, strName.lastIndexOf("."));
        String strOutPath = ((String)strTargetPath.get()) + "/" + strCropFilePath + "_org";
        strCropFilePath = strOutPath + ".MP4";

        File fPath = new File(strCropFilePath);
        if (fPath.exists()) {
            int iCount = 1;
            fPath = new File(strCropFilePath);
            while(fPath.exists()){
                strCropFilePath = String.format("%s-%d%s", strOutPath, iCount, ".MP4");
                fPath = new File(strCropFilePath);
                iCount++;
            }
        }

        // The same holder is reused and now holds the Working data folder.
        StorageUtil.getTargetDataPath(mContext, "Working", 4096, strTargetPath); // the holder receives the folder path
        String strTempDataPath = ((String)strTargetPath.get());
        String filePathOri = cameraMedia.getOriFile();
        String filePathEye = cameraMedia.getEyeFile();
        try {
            AppSystem.getMixpanel().track("TransferActivity",
                new JSONObject().put("Action", "generate original video").put("startTime", start).put("endTime", end).put("resolution", 2016));
        } catch (Exception e) {;}
        int result = Video360Util._cutOMIVideoAndGlueEye(strCropFilePath, filePathOri, filePathEye, strTempDataPath, start, end);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A negative result leaves the progress view up showing the failure; success hands the
        // path to MMainActivity and finishes with its own result code.
        if (result < 0) {
            genVideoProgressView.updateGenVideoFailed();
        }else{
            genVideoProgressView.updateGenVideoProgressComplete();
            rootView.removeView(genVideoProgressView);
            genVideoProgressView = null;
            MMainActivity.setGeneratedFilePath(strCropFilePath);
            releaseResource();
            setResult(21000002);
            finish();
        }
    }

    /**
     * Single mode with save-original cuts the clip, single mode with the other methods renders one
     * source, and integrated mode always renders the sequence.
     */
    private void generateVideo() {
        if (transferMode == TRANSFER_MODE.TRANSFER_MODE_SINGLE) {
            if (transferMethod == TRANSFER_METHOD.TRANSFER_METHOD_ORIGINAL) {
                cutAndGlue();
            }else {
                generateSingleVideo();
            }
        }else if (transferMode == TRANSFER_MODE.TRANSFER_MODE_INTEGRATED) {
            generateIntegratedVideo();
        }
    }

    /**
     * Configures a V360Generator for the whole sequence: output path, bit rate for the height,
     * audio, colour filter, texts, period, optional title and each source in order. Progress,
     * success and failure come back through the listener.
     */
    private void generateIntegratedVideo() {
        isGeneratingVideo = true;
        Holder strTargetPath = new Holder();
        StorageUtil.getTargetMediaPath(mContext, true, 4096, strTargetPath); // the holder receives the folder path

        SrcMedia srcMedia = allSrcMediaList.get(0);
        String strName = StorageUtil.getNextFileName(mContext, srcMedia, dstHeight,false);
        String strCropFilePath = ((String)strTargetPath.get()) + "/" + strName;
        strCropFilePath = strCropFilePath + ".MP4";

        int mBitRate = AppSystem.getSuggestedBitRate(dstHeight);
        generator = new V360Generator(mContext, strCropFilePath, dstWidth, dstHeight, mBitRate);

        SoundSelectManager.SOUND_TYPE soundType = SoundSelectManager.getSoundType();
        double videoVolume = (soundType == SoundSelectManager.SOUND_TYPE.MUSIC_ONLY ||
            soundType == SoundSelectManager.SOUND_TYPE.MUTE) ? 0 : 1.0;
        generator.setVideoVolume(videoVolume);
        if (soundType == SoundSelectManager.SOUND_TYPE.MUSIC_ONLY || soundType == SoundSelectManager.SOUND_TYPE.MIXED) {
            double audioStart = (SoundSelectManager.getStartTimeMs() / 1000.0);
            double audioEnd = (SoundSelectManager.getEndTimeMs() / 1000.0);
            // Unlike the cloud job, the generator gets the music start and end rather than start
            // and length.
            generator.setMusicSource(SoundSelectManager.getMusicUri(), audioStart, audioEnd, 1.0);
        }

        generator.setColorFilter(rGamma, gGamma, bGamma);

        generator.setTexts(textsList);

        V360Generator.Listener l = new V360Generator.Listener() {
            @Override
            public void progressUpdated(int inputFileIndex, int frameIndex, int totalFrames, int percentage) {
                if (genVideoProgressView != null)
                    genVideoProgressView.updateGenVideoProgress(frameIndex, percentage);
            }
            @Override
            public void videoGenerated(String filePath) {
                // On success the real generation time is recorded for the size just produced, the
                // path is handed to MMainActivity and the screen finishes with the success code.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (genVideoProgressView != null) {
                    genVideoProgressView.updateGenVideoProgressComplete();
                    rootView.removeView(genVideoProgressView);
                    genVideoProgressView = null;
                }
                int realTime = (int)((System.currentTimeMillis() - startGenerationTime) / 1000);
                // This local videoSize shadows the field; any height other than 1440, 2160 or 1024
                // is recorded as 1080p.
                GenVideoTimeUtil.VIDEO_SIZE videoSize = GenVideoTimeUtil.VIDEO_SIZE.SIZE_1080P;
                if (dstHeight == 1440) videoSize = GenVideoTimeUtil.VIDEO_SIZE.SIZE_1440P;
                else if (dstHeight == 2160) videoSize = GenVideoTimeUtil.VIDEO_SIZE.SIZE_4K;
                else if (dstHeight == 1024) videoSize = GenVideoTimeUtil.VIDEO_SIZE.SQUARE_1024;
                GenVideoTimeUtil.setGenerateTime(realTime, generationDuration, videoSize);
                MMainActivity.setGeneratedFilePath(filePath);
                releaseResource();
                setResult(21000000);
                finish();
            }
            @Override
            public void failed(int iResultCode) {
                LogSystem.e(TAG, "videoGenerated failed: " + iResultCode);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // A failure leaves the progress view showing it and the screen open.
                genVideoProgressView.updateGenVideoFailed();
            }
        };
        generator.setListener(l);

        // Same first-to-last span as in the cloud job, so sources captured 90 s apart give 90000.
        if (allSrcMediaList.size() == 1) generator.setPeriod(srcMedia.cameraMedia.getTime(), 0);
        else {
            SrcMedia srcMediaEnd = allSrcMediaList.get(allSrcMediaList.size() - 1);
            generator.setPeriod(srcMedia.cameraMedia.getTime(), srcMediaEnd.cameraMedia.getTime().getTime() - srcMedia.cameraMedia.getTime().getTime());
        }

        // set title
        if (withTheme) generator.setTitle(strTitle);

        // add sources
        for(SrcMedia _srcMedia: allSrcMediaList) {
            String fOri = _srcMedia.cameraMedia.getOriFile();
            String fPre = _srcMedia.cameraMedia.getPreFile();
            String fEye = _srcMedia.cameraMedia.getEyeFile();
            double startTime = _srcMedia.startTime;
            double duration = _srcMedia.duration;
            if (startTime < 0) startTime = 0;
            boolean hasTrans = withTheme && _srcMedia.startTransitionID>=0 ? true: false;
            if(_srcMedia.cameraMedia.isVideo()) {
                // The eye file starts at the clamped clip start plus its offset, so start 2.0 with
                // offset 0.5 gives 2.5 s; the end is start plus duration.
                generator.addVideoSrc(fOri, fPre, startTime, startTime + duration, fEye, startTime + _srcMedia.cameraMedia.getEyeFileOffsetTime(), hasTrans);
            }else{
                generator.addPhotoSrc(fOri, duration, fEye, hasTrans);
            }
        }
        try {
            AppSystem.getMixpanel().track("TransferActivity",
                new JSONObject().put("Action", "generate integrated video").put("resolution", dstHeight));
        } catch (Exception e) {;}
        // Configuration ends here, and the start time is taken after this call, so realTime leaves
        // out the setup above.
        generator.closeVideoGeneration();
        startGenerationTime = System.currentTimeMillis();
    }

    /**
     * Renders one trimmed clip at dstWidth x dstHeight from the static start and end, with a
     * period span of 0 and no texts, title or audio settings.
     */
    private void generateSingleVideo() {
        isGeneratingVideo = true;
        Holder strTargetPath = new Holder();
        StorageUtil.getTargetMediaPath(this, true, 4096, strTargetPath); // the holder receives the folder path
        SrcMedia srcMedia = allSrcMediaList.get(0);
        CameraMedia cameraMedia = srcMedia.cameraMedia;

        String strName = StorageUtil.getNextFileName(mContext, srcMedia, dstHeight, true);
        String strCropFilePath = ((String)strTargetPath.get()) + "/" + strName;

        strCropFilePath = strCropFilePath + ".MP4";

        int mBitRate = AppSystem.getSuggestedBitRate(dstHeight);
        generator = new V360Generator(this, strCropFilePath, dstWidth, dstHeight, mBitRate);
        V360Generator.Listener l = new V360Generator.Listener() {
            @Override
            public void progressUpdated(int inputFileIndex, int frameIndex, int totalFrames, int percentage) {
                if (genVideoProgressView != null)
                    genVideoProgressView.updateGenVideoProgress(frameIndex, percentage);
            }
            @Override
            public void videoGenerated(String filePath) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                genVideoProgressView.updateGenVideoProgressComplete();
                rootView.removeView(genVideoProgressView);
                genVideoProgressView = null;
                int realTime = (int)((System.currentTimeMillis() - startGenerationTime) / 1000);
                GenVideoTimeUtil.VIDEO_SIZE videoSize = GenVideoTimeUtil.VIDEO_SIZE.SIZE_1080P;
                if (dstHeight == 1440) videoSize = GenVideoTimeUtil.VIDEO_SIZE.SIZE_1440P;
                else if (dstHeight == 2160) videoSize = GenVideoTimeUtil.VIDEO_SIZE.SIZE_4K;
                else if (dstHeight == 1024) videoSize = GenVideoTimeUtil.VIDEO_SIZE.SQUARE_1024;
                GenVideoTimeUtil.setGenerateTime(realTime, generationDuration, videoSize);
                MMainActivity.setGeneratedFilePath(filePath);
                releaseResource();
                setResult(21000000);
                finish();
            }
            @Override
            public void failed(int iResultCode) {
                LogSystem.e(TAG, "videoGenerated failed: " + iResultCode);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                genVideoProgressView.updateGenVideoFailed();
            }
        };
        generator.setListener(l);
        generator.setPeriod(srcMedia.cameraMedia.getTime(), 0);
        String fOri = cameraMedia.getOriFile();
        String fPre = cameraMedia.getPreFile();
        String fEye = cameraMedia.getEyeFile();
        try {
            AppSystem.getMixpanel().track("TransferActivity",
                new JSONObject().put("Action", "generate single video").put("startTime", start).put("endTime", end).put("resolution", dstHeight));
        } catch (Exception e) {;}
        // The eye file start is start plus its offset, so start 12.0 with offset 0.3 gives 12.3.
        generator.addVideoSrc(fOri, fPre, start, end, fEye, start + cameraMedia.getEyeFileOffsetTime(), false);
        generator.closeVideoGeneration();
        startGenerationTime = System.currentTimeMillis();
    }

    /**
     * Without internet, the failure dialog's retry asks for a job ID again.
     */
    @Override
    public void onInternetAccessCheckResult(boolean isInternetAvailable) {
        loadingView.setVisibility(View.GONE);
        if (isInternetAvailable) {
            requestJobID();
        }else{
            showCloudUploadFailedDialog(ODCJobStatus.ODC_JOB_STATUS_ID_UNALLOCATED);
        }
    }

    /**
     * Marks the upload as pending so offline reports are ignored while the dialog is up. Later
     * finishes with the cloud code and leaves the written .ocf and .tar in place; OK starts the
     * internet check.
     */
    private void showCloudUploadWarningDialog() {
        isWaitingUpload2Cloud = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.uploadToCloudWarning);
        builder.setCancelable(false).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                isWaitingUpload2Cloud = false;
                releaseResource();
                setResult(21000003);
                finish();
            }
        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                iaHelper.checkInternetAccess();
            }
        }).show();
    }

    /**
     * currentStatus is the last stage reached, and Retry resumes from the step after it:
     * UNALLOCATED requests a job ID again, ID_ALLOCATED uploads again, SRC_UPLOADED submits again.
     * Later finishes like the warning dialog.
     */
    private void showCloudUploadFailedDialog(final int currentStatus) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.uploadToCloudFailed);
        builder.setCancelable(false).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                isWaitingUpload2Cloud = false;
                releaseResource();
                setResult(21000003);
                finish();
            }
        }).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (currentStatus == ODCJobStatus.ODC_JOB_STATUS_ID_UNALLOCATED) {
                    requestJobID();
                }else if (currentStatus == ODCJobStatus.ODC_JOB_STATUS_ID_ALLOCATED) {
                    startCloudUpload();
                }else if (currentStatus == ODCJobStatus.ODC_JOB_STATUS_SRC_UPLOADED) {
                    submitJob();
                }
            }
        }).show();
    }

    /**
     * Forwards drive upload progress while the progress view exists.
     */
    @Override
    public void uploadProgress(float v) {
        if (genVideoProgressView != null)
            genVideoProgressView.updateCloudUoloadProgress(v);
    }

    /**
     * On success the drive file ID is stored, the cloud object moves to SRC_UPLOADED and the job
     * is submitted. On failure the retry dialog restarts the upload unless the user cancelled.
     */
    @Override
    public void uploadResult(int i, String odcSourceGDID) {
        if (i >= 0) {
            if (genVideoProgressView != null) genVideoProgressView.updateCloudUoloadProgressCompleted();
            this.odcSourceGDID = odcSourceGDID;
            OmiCloudManager.updateCloudObjectUploaded2GD(omiCloudFilePath, ODCJobStatus.ODC_JOB_STATUS_SRC_UPLOADED, this.odcSourceGDID);
            submitJob();
        }else{
            if(!isCancelByUser)
                showCloudUploadFailedDialog(ODCJobStatus.ODC_JOB_STATUS_ID_ALLOCATED);
        }
    }
}
