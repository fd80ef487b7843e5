/*
 * Lists local media in a play list, switches the list filter, opens the player for a chosen file,
 * and runs one cloud job at a time for a list cell. An upload goes through requestJobID, then
 * startCloudUpload (sends the tar file to Google Drive), then uploadResult, then submitJob. A
 * download goes through prepareCloudDownload, then startCloudDownload, then downloadResult, then
 * completeDownloadCloudObject. Each network step is entered twice: first with checkInternetAccess
 * true, which stores its arguments in fields and starts an internet check, and then again from
 * onInternetAccessCheckResult with false, which does the work using those fields. Because those
 * fields are shared, only one transfer can be tracked at a time; a new one overwrites the old.
 */
package com.obrorex.app.omiStudio.ui.play;

import com.obrorex.BasicResultCodes;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ui.common.InternetAccessHelper;
import com.obrorex.app.omiStudio.ui.util.OmiCloudManager;
import com.obrorex.cloudService.ODCCloudService;
import com.obrorex.cloudService.ODCJobStatus;
import com.obrorex.gDrive.GoogleDriveUtil;
import com.obrorex.log.LogSystem;
import com.obrorex.util.GeneralOnDone;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The activity is the listener for its own internet check and for Google Drive upload and download
 * callbacks. Each callback reads the transfer fields set by the step that started it.
 */
public class PlayListViewActivity extends AppCompatActivity implements InternetAccessHelper.IAHelperListener, GoogleDriveUtil.GDUploadListener, GoogleDriveUtil.GDDownloadListener {

    private static final String TAG = "PlayListViewActivity";

    // Result codes
    public final static int REASON_VR_SWITCH_FILE = 70001000;
    public final static int REASON_FILE_LIST_CHANGED = 70001100;
    public final static int REASON_SHARE_ORIGINAL_FILE = 70001110;
    /**
     * Read in onActivityResult when REASON_VR_SWITCH_FILE comes back; whoever finishes with that
     * code must set it first. It is static, so its value persists between instances.
     */
    public static int vrSwitchToFileIndex = -1;
    /**
     * Read in onActivityResult when REASON_SHARE_ORIGINAL_FILE comes back. It is compared with the
     * adapter's file paths to find which entry to play.
     */
    public static String shareFilePath;

    /**
     * The list filter currently chosen. The three filter buttons mirror it, with exactly one of
     * them selected.
     */
    enum ViewMode
    {
        VIEW_ALL,
        VIEW_VIDEO,
        VIEW_PHOTO
    }

    Context mContext;
    int screenWidth = 0;
    int screenHeight = 0;
    float screenDensity = 0;
    PlayListAdapter mAdapter;
    /**
     * Lets each filter handler return early when its mode is already active, so the adapter is not
     * refiltered for nothing.
     */
    ViewMode mode = ViewMode.VIEW_ALL;

    InternetAccessHelper iaHelper;
    GoogleDriveUtil googleDriveUtil;

    RelativeLayout topLayout;
    Button btnAll;
    Button btnVideo;
    Button btnPhoto;
    RelativeLayout loadingView;
    RelativeLayout upDownloadLayout;
    Button btnUpDownloadOK;
    TextView tvUpDownloadTitle;
    TextView tvUpDownloadProgress;
    ListView mListView;
    /**
     * Set when the share-original result arrives. The next onResume then does a full rescan and
     * resets the filter to all.
     */
    boolean needReload;

    /**
     * Cell index of the transfer in progress. The row shown for a cell is list position index * 2,
     * so cell 3 is row 6.
     */
    int willUpDownloadCellIndex;
    String omiCloudFilePath;
    String omiCloudTarPath;
    /**
     * Records which step the pending internet check should resume: ID_UNALLOCATED, ID_ALLOCATED,
     * SRC_UPLOADED or WAITING_DOWNLOAD. onInternetAccessCheckResult reads it.
     */
    int checkInternetAccessForStatus;

    /**
     * Job ID, Drive file name, Drive file ID and local download target for the current transfer.
     * These are filled in step by step as the job moves from ID request to upload to submit, or
     * from download to completion.
     */
    int odcJobID;
    String odcSourceGDFilename;
    String odcSourceGDID;
    String omiCloudDestinationPath;

    /**
     * Reads the screen size for the adapter, registers for internet check results and binds every
     * view. The "All" button starts selected to match the VIEW_ALL default.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_list_viewer);
        mContext = this;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDensity = getResources().getDisplayMetrics().density;

        // Registering here means every later checkInternetAccess call reports back to
        // onInternetAccessCheckResult in this activity.
        iaHelper = new InternetAccessHelper(mContext);
        iaHelper.registerListener(this);
        googleDriveUtil = new GoogleDriveUtil(mContext);

        topLayout = (RelativeLayout)findViewById(R.id.topLayout);
        upDownloadLayout = (RelativeLayout)findViewById(R.id.uploadDownloadLayout);
        loadingView = (RelativeLayout)findViewById(R.id.loadingView);
        btnAll = (Button)findViewById(R.id.buttonAll);
        btnAll.setSelected(true);
        btnVideo = (Button)findViewById(R.id.buttonVideo);
        btnPhoto = (Button)findViewById(R.id.buttonPhoto);
        btnUpDownloadOK = (Button)findViewById(R.id.btnUpDownloadOK);
        tvUpDownloadTitle = (TextView)findViewById(R.id.uploadDownloadTitle);
        tvUpDownloadProgress = (TextView)findViewById(R.id.tvUploadDownloadProgress);

        mListView = (ListView)findViewById(R.id.listView);
        // The adapter receives the screen size to lay out cells. It also gets a back reference, so
        // it can call the cloud step methods and updateListCell.
        mAdapter = new PlayListAdapter(mContext, screenWidth, screenHeight);
        mAdapter.setPlayListViewActivity(this);
        mListView.setAdapter(mAdapter);
    }

    /**
     * After a share-original return, onActivityResult sets needReload. The rescan with true
     * happens here, once, and the flag is cleared first so it is not repeated.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(needReload)
        {
            needReload = false;

            mAdapter.rescan(true);
            mode = ViewMode.VIEW_ALL;
            btnAll.setSelected(true);
            btnVideo.setSelected(false);
            btnPhoto.setSelected(false);
        }
    }

    /**
     * Dispatches on resultCode only; requestCode and data are not read. A switch result opens the
     * file at vrSwitchToFileIndex in the matching player, a list change rescans, and a
     * share-original result looks up shareFilePath and opens it in the video player.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(resultCode == REASON_VR_SWITCH_FILE)
        {
            String path = "";
            // The path's extension decides the player. For example "/x/a.mp4" gives "mp4", which
            // takes the video branch; any other extension goes to the photo player.
            path = mAdapter.getFilePath(vrSwitchToFileIndex);
            String ext = path.substring(path.lastIndexOf(".") + 1);
            int totalFilesCount = mAdapter.getTotalFilesCount();
            if(vrSwitchToFileIndex >= totalFilesCount) return;

            // check 360/2D file
            if(ext.compareToIgnoreCase("mp4") == 0) {
                // get video size
                int videoWidth = 0;
                int videoHeight = 0;
                // Width and height are read from the file's metadata. If the retriever returns a
                // value that does not parse as an integer, the NumberFormatException is swallowed
                // and the size stays at 0 by 0.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                // An mp4 without a video track has no size; it stays 0 by 0.
                try {
                    videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                } catch (NumberFormatException e) {
                }
                // Release errors are ignored, so a failed release never stops the player from
                // opening.
                try { retriever.release(); } catch (Exception ignored) { }

            try {
                // An analytics event for the media type. Any exception from building or sending it
                // is swallowed, so tracking cannot block playback.
                AppSystem.getMixpanel().track("Play grid page", new JSONObject().put("Media", "video"));
            } catch (Exception e) {
            }

            // Only an exact 2016 by 2016 video goes to FishEyeVideoPlayerActivity; every other
            // size, including the 0 by 0 fallback, goes to VideoPlayerActivity.
            if (videoWidth == 2016 && videoHeight == 2016) {
                // The player receives its file, index and total count through this static setter
                // before it starts, not through the Intent. So the setter must run before
                // startActivityForResult.
                FishEyeVideoPlayerActivity.setFilePath(path, vrSwitchToFileIndex, totalFilesCount, true, this);
                Intent intent = new Intent();
                intent.setClass(this, FishEyeVideoPlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 0);
            } else {
                VideoPlayerActivity.setFilePath(path, vrSwitchToFileIndex, totalFilesCount, true, this);
                Intent intent = new Intent();
                intent.setClass(this, VideoPlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 0);
            }
            }
            else {

            try {
                AppSystem.getMixpanel().track("Play grid page", new JSONObject().put("Media", "photo"));
            } catch (Exception e) {
            }

            // Every extension other than mp4 reaches the photo player, with the same static setter
            // and the same start-for-result pattern.
            PhotoPlayerActivity.setFilePath(path, vrSwitchToFileIndex, totalFilesCount, true, this);
                Intent intent = new Intent();
                intent.setClass(this, PhotoPlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 0);
            }

        } else if(resultCode == REASON_FILE_LIST_CHANGED) {
            // file list changed
            mAdapter.rescan(false);
            // The filter is reset to all because the rescanned list is no longer filtered.
            mode = ViewMode.VIEW_ALL;
            btnAll.setSelected(true);
            btnVideo.setSelected(false);
            btnPhoto.setSelected(false);

        } else if(resultCode == REASON_SHARE_ORIGINAL_FILE) {
            // The rescan here uses false. needReload makes onResume do the rescan with true when
            // this activity returns to the front.
            needReload = true;
            mAdapter.rescan(false);
            String originalFilePath = shareFilePath;
            int totalFilesCount = mAdapter.getTotalFilesCount();
            int playIndex = -1;
            String path = "";
            // The loop does not stop at the first match, so if a path appears twice, the last
            // index wins. If there is no match, playIndex stays -1 and the method returns.
            for(int i = 0; i < totalFilesCount; i++) {
                path = mAdapter.getFilePath(i);
                if(path.equals(originalFilePath))
                    playIndex = i;
            }

            if(playIndex < 0) return;

            // check 360/2D file
            // get video size
            int videoWidth = 0;
            int videoHeight = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(originalFilePath);
            // An mp4 without a video track has no size; it stays 0 by 0.
            try {
                videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (NumberFormatException e) {
            }
            try { retriever.release(); } catch (Exception ignored) { }
            // A 2016 by 2016 file starts no player on this path. Any other size opens in
            // VideoPlayerActivity with the shared file's index.
            if (videoWidth == 2016 && videoHeight == 2016)
            {
            } else {
                VideoPlayerActivity.setFilePath(originalFilePath, playIndex, totalFilesCount, false, this);
                // A static flag set before the start; VideoPlayerActivity reads it to know it was
                // opened from a share of the original file.
                VideoPlayerActivity.isActiveFromOriginalShare = true;
                Intent intent = new Intent();
                intent.setClass(this, VideoPlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * Called only from onBackClicked, just before finish, so the adapter's resources are freed
     * when the user leaves the list.
     */
    private void releaseResources() {
        mAdapter.releaseResource();
    }

    /**
     * Entry point for a download. It stores the job and Drive ID, then always runs the internet
     * check. The check's result leads to startCloudDownload(false).
     */
    public void prepareCloudDownload(int index, String omiCloudFilePath, int odcJobID, String odcSourceGDID)
    {
        willUpDownloadCellIndex = index;
        this.omiCloudFilePath = omiCloudFilePath;
        this.odcJobID = odcJobID;
        this.odcSourceGDID = odcSourceGDID;

        loadingView.setVisibility(View.VISIBLE);
        checkInternetAccessForStatus = ODCJobStatus.ODC_JOB_STATUS_WAITING_DOWNLOAD;
        iaHelper.checkInternetAccess();
    }

    /**
     * With true, it behaves like prepareCloudDownload and waits for the check. With false, it
     * opens the download panel at 0%, picks a free local file name and starts the Drive download.
     */
    public void startCloudDownload(boolean checkInternetAccess)
    {
        if(checkInternetAccess)
        {
            loadingView.setVisibility(View.VISIBLE);
            checkInternetAccessForStatus = ODCJobStatus.ODC_JOB_STATUS_WAITING_DOWNLOAD;
            iaHelper.checkInternetAccess();
            return;
        } // end if

        // Open Download Layout
        showUpDownloadLayout(true, 0);

        // Find destination path name
        String fileName = omiCloudFilePath.substring(omiCloudFilePath.lastIndexOf("/") + 1, omiCloudFilePath.lastIndexOf("."));
        // getTargetMediaPath fills the holder with the media folder. The base name is the cloud
        // path between the last "/" and the last ".", so "/a/b/clip.tar" gives "clip".
        Holder<String> resultPath = new Holder<>();
        StorageUtil.getTargetMediaPath(mContext, true, 4096, resultPath);
        String nameBase = resultPath.get() + "/" + fileName;
        String name = nameBase + ".MP4";
        File f = new File(name);
        if(f.exists())
        {
            int i = 1;
            // The numbering counts up until a file does not exist. For example, with clip.MP4 and
            // clip(1).MP4 already present, the target becomes clip(2).MP4.
            while(f.exists())
            {
                name = String.format("%s(%d)%s", nameBase, i, ".MP4");
                f = new File(name);
                ++i;
            }
        }

        // Stored because downloadResult gets only a result code and needs this path to finish.
        omiCloudDestinationPath = name;

        // This activity is the listener, so progress goes to downloadProgress and the outcome to
        // downloadResult.
        googleDriveUtil.download(odcSourceGDID, omiCloudDestinationPath, this);
    }

    /**
     * Runs after a successful download. It marks the panel done, hides the cloud overlay on the
     * cell's row, records completion in the adapter and in OmiCloudManager, notifies the server
     * and deletes the source on Drive.
     */
    private void completeDownloadCloudObject(String videoPlaySourcePath)
    {
        // Close loading
        btnUpDownloadOK.setVisibility(View.VISIBLE);
        tvUpDownloadProgress.setText(getResources().getString(R.string.done));

        // Remove ODC float layout in the cell
        int listItemIndex = willUpDownloadCellIndex * 2;
        int visibleListViewPos = listItemIndex - mListView.getFirstVisiblePosition();
        View videoListItemView = mListView.getChildAt(visibleListViewPos);
        if(videoListItemView == null) return;
        RelativeLayout cloudStateLayout = (RelativeLayout)videoListItemView.findViewById(R.id.cloudStateLayout);
        cloudStateLayout.setVisibility(View.GONE);

        // Remember this in data sources
        mAdapter.updatePlaySourceCompleted(willUpDownloadCellIndex, videoPlaySourcePath, ODCJobStatus.ODC_JOB_STATUS_FULLY_DONE);

        // Remember this in OMI Cloud Manager
        OmiCloudManager.updateCloudObjectCompleted(omiCloudFilePath);

        // Tell server that the object was downloaded
        GeneralOnDone onDone = new GeneralOnDone()
        {
            public void onDone(Object sender, int result, Object data)
            {
                // Result is not used
            } // end void
        }; // end new
        // The server call is sent with a no-op callback, so its result does not change anything
        // here.
        AppSystem.getCommService().clientUpdateDownloaded(odcJobID, onDone, mContext);

        // Delete file on Google Drive
        googleDriveUtil.delete(odcSourceGDID, null);
    }

    /**
     * First upload step. After the internet check, it asks the server for a job ID. On success it
     * stores the ID and Drive file name in the adapter and OmiCloudManager and goes straight to
     * startCloudUpload without another check.
     */
    public void requestJobID(int index, String omiCloudFilePath, String omiCloudTarPath, boolean checkInternetAccess)
    {
        if(checkInternetAccess)
        {
            willUpDownloadCellIndex = index;
            this.omiCloudFilePath = omiCloudFilePath;
            this.omiCloudTarPath = omiCloudTarPath;
            loadingView.setVisibility(View.VISIBLE);
            checkInternetAccessForStatus = ODCJobStatus.ODC_JOB_STATUS_ID_UNALLOCATED;
            iaHelper.checkInternetAccess();
            return;
        } // end if

        // Create listener
        ODCCloudService.ODCFuncOnGotJobID onDone = new ODCCloudService.ODCFuncOnGotJobID()
        {
            public void onDone(Object sender, int result, int jobID, String sourceGDFilename, String sourceName)
            {
                // A negative result stops the chain silently: no status change, no dialog.
                if(result >= 0)
                {
                    odcJobID = jobID;
                    odcSourceGDFilename = sourceGDFilename;

                    // Remember this in data sources
                    mAdapter.updatePlaySourceRequestedJobID(willUpDownloadCellIndex, jobID, ODCJobStatus.ODC_JOB_STATUS_ID_ALLOCATED, sourceGDFilename);

                    // Remember this in OMI Cloud Manager
                    OmiCloudManager.updateCloudObjectRequestedJobID(PlayListViewActivity.this.omiCloudFilePath, jobID, ODCJobStatus.ODC_JOB_STATUS_ID_ALLOCATED, sourceGDFilename);

                    // Continue to upload
                    startCloudUpload(willUpDownloadCellIndex, PlayListViewActivity.this.omiCloudFilePath, PlayListViewActivity.this.omiCloudTarPath, odcJobID, odcSourceGDFilename, false);
                }
            } // end void
        }; // end new
        // The callback reads this activity's fields, not this call's parameters, so the values
        // stored during the check phase are the ones used.
        AppSystem.getCommService().clientRequestJobID(onDone, mContext);
    }

    /**
     * Second upload step. It sets the cell's status text to uploading, opens the panel at 0% and
     * uploads the tar file under the Drive name from the job ID step. uploadResult continues the
     * chain.
     */
    public void startCloudUpload(int index, String omiCloudFilePath, String omiCloudTarPath, int odcJobID, String odcSourceGDFilename, boolean checkInternetAccess)
    {
        if(checkInternetAccess)
        {
            willUpDownloadCellIndex = index;
            this.omiCloudFilePath = omiCloudFilePath;
            this.omiCloudTarPath = omiCloudTarPath;
            this.odcJobID = odcJobID;
            this.odcSourceGDFilename = odcSourceGDFilename;
            loadingView.setVisibility(View.VISIBLE);
            checkInternetAccessForStatus = ODCJobStatus.ODC_JOB_STATUS_ID_ALLOCATED;
            iaHelper.checkInternetAccess();
            return;
        } // end if

        // If the cell's row is off screen, the method returns before the panel is shown and before
        // the upload starts.
        int listItemIndex = willUpDownloadCellIndex * 2;
        int visibleListViewPos = listItemIndex - mListView.getFirstVisiblePosition();
        View videoListItemView = mListView.getChildAt(visibleListViewPos);
        if(videoListItemView == null) return;

        // Update cell status
        TextView tvCloudStatus = (TextView)videoListItemView.findViewById(R.id.tvCloudStatus);
        tvCloudStatus.setText(getResources().getString(R.string.uploading));

        // Init and show uploading
        showUpDownloadLayout(false, 0);

        // Start to upload target tar file to Google Drive
        File srcFile = new File(this.omiCloudTarPath);
        // Uses the fields rather than the parameters, so the call from onInternetAccessCheckResult
        // with false works from stored state.
        googleDriveUtil.upload(srcFile, this.odcSourceGDFilename, this);
    }

    /**
     * Final upload step. It tells the server that the source is on Drive. On success the cell
     * moves to ENGINE_DEWARPING and the local tar file is deleted; on failure the cell goes back
     * to press-to-upload.
     */
    public void submitJob(int index, final String omiCloudFilePath, final String omiCloudTarPath, final int odcJobID, final String odcSourceGDFilename, final String odcSourceGDID, boolean checkInternetAccess)
    {
        if(checkInternetAccess)
        {
            willUpDownloadCellIndex = index;
            this.omiCloudFilePath = omiCloudFilePath;
            this.omiCloudTarPath = omiCloudTarPath;
            this.odcJobID = odcJobID;
            this.odcSourceGDFilename = odcSourceGDFilename;
            this.odcSourceGDID = odcSourceGDID;
            loadingView.setVisibility(View.VISIBLE);
            checkInternetAccessForStatus = ODCJobStatus.ODC_JOB_STATUS_SRC_UPLOADED;
            iaHelper.checkInternetAccess();
            return;
        } // end if

        int listItemIndex = willUpDownloadCellIndex * 2;
        int visibleListViewPos = listItemIndex - mListView.getFirstVisiblePosition();
        View videoListItemView = mListView.getChildAt(visibleListViewPos);
        if(videoListItemView == null) return;

        // Update cell status
        TextView tvCloudStatus = (TextView)videoListItemView.findViewById(R.id.tvCloudStatus);
        tvCloudStatus.setText(getResources().getString(R.string.uploading));

        // Show uploading Layout
        final int progressOffset = 100;
        showUpDownloadLayout(false, progressOffset); // because upload -> 100%, then submitJob

        // Handler when job is submitted successfully
        GeneralOnDone onDone = new GeneralOnDone()
        {
            // Runs when the server replies. The done text and OK button are set only while the
            // panel is still showing, so a panel the user has already closed is not reopened.
            public void onDone(Object sender, int result, Object data)
            {
                if(result >= 0)
                {
                    if(upDownloadLayout.getVisibility() == View.VISIBLE)
                    {
                        btnUpDownloadOK.setVisibility(View.VISIBLE);
                        tvUpDownloadProgress.setText(getResources().getString(R.string.done));
                    }

                    int listItemIndex = willUpDownloadCellIndex * 2;
                    int visibleListViewPos = listItemIndex - mListView.getFirstVisiblePosition();
                    View videoListItemView = mListView.getChildAt(visibleListViewPos);
                    if(videoListItemView == null) return;

                    // Update cell status
                    TextView tvCloudStatus = (TextView)videoListItemView.findViewById(R.id.tvCloudStatus);
                    tvCloudStatus.setText(getResources().getString(R.string.inprogress));

                    // Update in data sources
                    mAdapter.updatePlaySourceStatus(willUpDownloadCellIndex, ODCJobStatus.ODC_JOB_STATUS_ENGINE_DEWARPING);

                    // Update in OMI Cloud manager
                    OmiCloudManager.updateCloudObjectStatus(PlayListViewActivity.this.omiCloudFilePath, ODCJobStatus.ODC_JOB_STATUS_ENGINE_DEWARPING);

                    // Delete target tar file
                    File tarFile = new File(PlayListViewActivity.this.omiCloudTarPath);
                    // The tar file is removed only after a successful submit. A failed submit
                    // keeps it so that the upload can be retried.
                    if(tarFile.exists())
                        tarFile.delete();
                }
                else
                {
                    // Failure path. The cell's text is reset and the panel closed. A user cancel
                    // stays silent; any other error shows the upload-failed dialog.
                    LogSystem.e(TAG, "clientSubmitJob onDone result = " + result);

                    int listItemIndex = willUpDownloadCellIndex * 2;
                    int visibleListViewPos = listItemIndex - mListView.getFirstVisiblePosition();
                    View videoListItemView = mListView.getChildAt(visibleListViewPos);
                    if(videoListItemView == null) return;
                    TextView tvCloudStatus = (TextView)videoListItemView.findViewById(R.id.tvCloudStatus);
                    tvCloudStatus.setText(getResources().getString(R.string.press4upload));

                    hideUpDownloadLayout();

                    if(result != BasicResultCodes.ERR_CANCELLED_BY_USER)
                        showCloudUploadFailedDialog();
                } // end else
            } // end void
        }; // end new

        // The job ID, Drive ID and file name come from the fields filled by the earlier steps or
        // by the check phase.
        AppSystem.getCommService().clientSubmitJob(this.odcJobID, this.odcSourceGDID, this.odcSourceGDFilename, onDone, mContext);
    }

    /**
     * Prepares the shared transfer panel. The title depends on the direction, progress is shown as
     * a percentage (0 shows "0%"), and the OK button is hidden until the transfer finishes.
     */
    private void showUpDownloadLayout(boolean downloadLayout, int progress)
    {
        if(downloadLayout)
            tvUpDownloadTitle.setText(getResources().getString(R.string.downloading));
        else
            tvUpDownloadTitle.setText(getResources().getString(R.string.uploading));
        // Uses the default locale, unlike downloadProgress, which formats with Locale.ENGLISH.
        String strProgress = String.format("%d%%", progress);
        tvUpDownloadProgress.setText(strProgress);
        btnUpDownloadOK.setVisibility(View.GONE);
        upDownloadLayout.setVisibility(View.VISIBLE);
    }

    private void hideUpDownloadLayout()
    {
        upDownloadLayout.setVisibility(View.GONE);
    }

    /**
     * Back is swallowed while the transfer panel is showing; otherwise it behaves like the back
     * button. Either way it returns true, so the key never reaches the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(upDownloadLayout.getVisibility() == View.VISIBLE)
            {
                // Do nothing because we cannot press back here
            }
            else
                onBackClicked(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Event Handlers
    public void onBackClicked(View view)
    {
        releaseResources();
        finish();
    }

    public void onDeleteClicked(View view)
    {
        // Opens the delete screen for a result. When it finishes with REASON_FILE_LIST_CHANGED,
        // onActivityResult rescans the list.
        Intent intent = new Intent(mContext, PlayListDeleteViewActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onAllClicked(View view)
    {
        // Each filter handler updates the mode and the three button states, then asks the adapter
        // to refilter.
        if(ViewMode.VIEW_ALL == mode) return;
        mode = ViewMode.VIEW_ALL;
        btnAll.setSelected(true);
        btnVideo.setSelected(false);
        btnPhoto.setSelected(false);

        mAdapter.onAllClicked();
    }

    public void onVideoClicked(View view)
    {
        if(ViewMode.VIEW_VIDEO == mode) return;
        mode = ViewMode.VIEW_VIDEO;
        btnAll.setSelected(false);
        btnVideo.setSelected(true);
        btnPhoto.setSelected(false);

        mAdapter.onVideoClicked();
    }

    public void onPhotoClicked(View view)
    {
        if(ViewMode.VIEW_PHOTO == mode) return;
        mode = ViewMode.VIEW_PHOTO;
        btnAll.setSelected(false);
        btnVideo.setSelected(false);
        btnPhoto.setSelected(true);

        mAdapter.onPhotoClicked();
    }

    /**
     * Sets a cell's cloud status text from a job status, if the cell's row is on screen.
     */
    public void updateListCell(int cellIndex, ODCJobStatus status)
    {
        int listItemIndex = cellIndex * 2;
        int visibleListViewPos = listItemIndex - mListView.getFirstVisiblePosition();
        View videoListItemView = mListView.getChildAt(visibleListViewPos);
        if(videoListItemView == null) return;

        // Upload to cloud block
        TextView tvCloudStatus = (TextView)videoListItemView.findViewById(R.id.tvCloudStatus);
        // Checked in order: below ENGINE_DEWARPING, equal to it, then WAITING_DOWNLOAD. Any other
        // status leaves the text as it was.
        if(status.status < ODCJobStatus.ODC_JOB_STATUS_ENGINE_DEWARPING)
            tvCloudStatus.setText(mContext.getResources().getString(R.string.press4upload));
        else if(status.status == ODCJobStatus.ODC_JOB_STATUS_ENGINE_DEWARPING)
            tvCloudStatus.setText(mContext.getResources().getString(R.string.inprogress));
        else if(status.status == ODCJobStatus.ODC_JOB_STATUS_WAITING_DOWNLOAD)
            tvCloudStatus.setText(mContext.getResources().getString(R.string.ready4download));
    }

    /**
     * Fills a visible row with a thumbnail, a date and, for video, a duration. While the thumbnail
     * is still pending, only the image is set, from the video info.
     */
    public void updateListCell(boolean isVideo, boolean isPhoto, boolean isWaitForThumbnail, ThumbnailInfoLoader.ThumbnailInfoWrapper thumbnailInfo, int cellIndex)
    {
        int listItemIndex = cellIndex * 2;
        int visibleListViewPos = listItemIndex - mListView.getFirstVisiblePosition();
        View videoListItemView = mListView.getChildAt(visibleListViewPos);
        if(videoListItemView == null) return;

        ImageView imageView = (ImageView)videoListItemView.findViewById(R.id.imageView);
        TextView tvDate = (TextView)videoListItemView.findViewById(R.id.tvDate);
        TextView tvDuration = (TextView)videoListItemView.findViewById(R.id.tvDuration);

        if(isVideo) {
            String date0 = "";
            String date1 = "";

            // A missing end date falls back to the start date. Equal dates show one date, for
            // example "2020/01/02"; different dates show a range such as "2020/01/02 ~
            // 2020/01/05".
            if (thumbnailInfo.v360ThumbnailInfo.dtStart != null)
                date0 = new SimpleDateFormat("yyyy/MM/dd").format(thumbnailInfo.v360ThumbnailInfo.dtStart);
            if (thumbnailInfo.v360ThumbnailInfo.dtTill != null)
                date1 = new SimpleDateFormat("yyyy/MM/dd").format(thumbnailInfo.v360ThumbnailInfo.dtTill);
            else date1 = date0;

            if (date0.equals(date1)) {
                tvDate.setText(date0);
            } else {
                tvDate.setText(date0 + " ~ " + date1);
            }
            // The duration is cut to whole seconds before splitting. For example, 125 gives
            // minutes 2 and seconds 5, shown as "02:05".
            int duration = (int) thumbnailInfo.v360ThumbnailInfo.duration;
            int duration_seconds = duration % 60;
            int duration_minutes = duration / 60;

            tvDuration.setText(String.format("%02d:%02d", duration_minutes, duration_seconds));
            imageView.setImageBitmap(thumbnailInfo.v360ThumbnailInfo.thumbnail);
        } else if(isPhoto) {
            String date0 = "";
            // Photos use only the date taken; no duration is shown.
            date0 = new SimpleDateFormat("yyyy/MM/dd").format(thumbnailInfo.p360ThumbnailInfo.dtTaken);
            tvDate.setText(date0);
            imageView.setImageBitmap(thumbnailInfo.p360ThumbnailInfo.thumbnail);
        } else if(isWaitForThumbnail) {
            imageView.setImageBitmap(thumbnailInfo.v360ThumbnailInfo.thumbnail);
        }
    }

    /**
     * A visible OK button means the transfer has already finished, so this only closes the panel.
     * Otherwise it cancels the active Drive transfer before closing.
     */
    public void onUpDownloadCancelClicked(View view)
    {
        // If the transfer is already done, then just close the layout
        if(btnUpDownloadOK.getVisibility() == View.VISIBLE)
        {
            onUpDownloaOKClicked(null);
            return;
        }
        // Else, cancel uploading or downloading
        googleDriveUtil.cancel();
        // Just close the layout
        hideUpDownloadLayout();
    }

    public void onUpDownloaOKClicked(View view)
    {
        upDownloadLayout.setVisibility(View.GONE);
    }

    public void onLoadingViewBackgroundClicked(View view)
    {
        // Do nothing, just consume the touch
    }

    public void onUpDownloadBackgroundClicked(View view)
    {
        // Do nothing, just consume the touch
    }

    /**
     * Every check started by the cloud steps ends here. The loading view is hidden, and the step
     * stored in checkInternetAccessForStatus is called again with false, using the stored fields.
     * Without access, a dialog is shown and the step is not resumed.
     */
    @Override
    public void onInternetAccessCheckResult(boolean hasReachableInternetAccess) {
        LogSystem.d(TAG, "onInternetAccessCheckResult = " + hasReachableInternetAccess + ", checkInternetAccessForStatus = " + checkInternetAccessForStatus);
        loadingView.setVisibility(View.GONE);
        if(hasReachableInternetAccess)
        {
            if(checkInternetAccessForStatus == ODCJobStatus.ODC_JOB_STATUS_ID_UNALLOCATED)
                // Check was started by requestJobID()
                requestJobID(willUpDownloadCellIndex, omiCloudFilePath, omiCloudTarPath, false);
            else if(checkInternetAccessForStatus == ODCJobStatus.ODC_JOB_STATUS_ID_ALLOCATED)
                // Check was started by startCloudUpload()
                startCloudUpload(willUpDownloadCellIndex, omiCloudFilePath, omiCloudTarPath, odcJobID, odcSourceGDFilename, false);
            else if(checkInternetAccessForStatus == ODCJobStatus.ODC_JOB_STATUS_SRC_UPLOADED)
                // Check was started by submitJob()
                submitJob(willUpDownloadCellIndex, omiCloudFilePath, omiCloudTarPath, odcJobID, odcSourceGDFilename, odcSourceGDID, false);
            else if(checkInternetAccessForStatus == ODCJobStatus.ODC_JOB_STATUS_WAITING_DOWNLOAD)
                // Check was started by prepareCloudDownload() or startCloudDownload()
                startCloudDownload(false);
        }
        else
        {
            showCannotConnect2CloudDialog();
        }
    }

    /**
     * Not cancelable, with a single OK button that has no handler, so the only way out is to
     * dismiss the dialog.
     */
    private void showCannotConnect2CloudDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setMessage(R.string.cannotConnectOMICloud);
        alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.ok, null).show();
    }

    private void showCloudUploadFailedDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setMessage(R.string.uploadToCloudFailed);
        alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public void downloadProgress(float progress) {
        // Progress is treated as a fraction, so 0.437 shows "43%".
        String strProgress = String.format(Locale.ENGLISH, "%d%%", (int)(progress * 100));
        tvUpDownloadProgress.setText(strProgress);
    }

    @Override
    public void downloadResult(int result) {
        // Only a non-negative result finishes the download, using the destination path chosen in
        // startCloudDownload.
        if(result >= 0)
            completeDownloadCloudObject(omiCloudDestinationPath);
    }

    @Override
    public void uploadProgress(float progress) {
        // Same scaling as downloadProgress: 0.5 shows "50%".
        String strProgress = String.format("%d%%", (int)(progress * 100));
        tvUpDownloadProgress.setText(strProgress);
    }

    /**
     * Upload callback. On success it stores the Drive ID in the adapter and OmiCloudManager and
     * goes straight to submitJob without another internet check.
     */
    @Override
    public void uploadResult(int result, String googleDriveID) {
        if(result >= 0)
        {
            // This ID is what submitJob sends to the server, and what completeDownloadCloudObject
            // later deletes on Drive.
            odcSourceGDID = googleDriveID;

            // Remember this in data sources
            mAdapter.updatePlaySourceUploaded2GD(willUpDownloadCellIndex, ODCJobStatus.ODC_JOB_STATUS_SRC_UPLOADED, odcSourceGDID);

            // Remember this in OMI Cloud Manager
            OmiCloudManager.updateCloudObjectUploaded2GD(omiCloudFilePath, ODCJobStatus.ODC_JOB_STATUS_SRC_UPLOADED, odcSourceGDID);

            // then submitJob
            submitJob(willUpDownloadCellIndex, omiCloudFilePath, omiCloudTarPath, odcJobID, odcSourceGDFilename, odcSourceGDID, false);
        }
        else
        {
            // Failure path. The cell's text is reset and the panel closed, but only when the row
            // is on screen. The dialog is skipped for a user cancel.
            int listItemIndex = willUpDownloadCellIndex * 2;
            int visibleListViewPos = listItemIndex - mListView.getFirstVisiblePosition();
            View videoListItemView = mListView.getChildAt(visibleListViewPos);
            if(videoListItemView == null) return;
            TextView tvCloudStatus = (TextView)videoListItemView.findViewById(R.id.tvCloudStatus);
            tvCloudStatus.setText(getResources().getString(R.string.press4upload));

            hideUpDownloadLayout();
            if(result != BasicResultCodes.ERR_CANCELLED_BY_USER)
                showCloudUploadFailedDialog();
        }
    }
}
