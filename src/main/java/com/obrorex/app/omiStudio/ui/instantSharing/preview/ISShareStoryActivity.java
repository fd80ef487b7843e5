/*
 * Previews instant-sharing media in a horizontal strip and a video or photo viewer, and lets the
 * user step through the items, open editors and share the selected one. In onCreate, a non-null
 * static SrcDateGroup.srcList is wrapped and handed to InstantSharingManager.prepareISMediaList,
 * which delivers the sharing list asynchronously; otherwise the manager's existing list is shown
 * with a resume alert. A selection runs through onRecyclerCellSelected into prepareMedia, and
 * curSelectedIndex is shared state that indexes both allSharingMediaList and allISSrcMediaList, so
 * edit results update the item at that index. A camera status listener and an internet-access
 * helper run alongside: camera loss can raise a blocking dialog that closes the screen, and failed
 * internet checks reschedule themselves until isReleased is set.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.app.omiStudio.ui.common.InternetAccessHelper;
import com.obrorex.app.omiStudio.ui.instantSharing.ISSrcMedia;
import com.obrorex.app.omiStudio.ui.instantSharing.InstantSharingManager;
import com.obrorex.app.omiStudio.ui.instantSharing.InstantSharingMedia;
import com.obrorex.app.omiStudio.ui.instantSharing.adjust.ISAdjustPanLengthActivity;
import com.obrorex.app.omiStudio.ui.instantSharing.edit.ISEditAudioColorActivity;
import com.obrorex.app.omiStudio.ui.instantSharing.edit.ISEditAudioColorActivity2;
import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.ui.common.CustomImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the story media for sharing. When a moment source list is present, the sharing media are
 * prepared from it; otherwise the sharing media list already held by the manager is resumed.
 */
public class ISShareStoryActivity extends AppCompatActivity implements ResultCodes,InternetAccessHelper.IAHelperListener {
    private static final String TAG = "ISShareStoryActivity";
    RelativeLayout loadingView;
    Button btnShare;
    Context mContext;
    RelativeLayout internetCheckView;
    TextView tvInternetCheck;
    CustomImageButton btnBack;
    CustomImageButton btnEditAudioColor;
    CustomImageButton btnAdjustPanLength;
    ISMStoryAdapter icRecyclerAdapter;
    InternetAccessHelper iaHelper;


    /**
     * Set to the static SrcDateGroup.srcList itself when that list exists. Each element is wrapped
     * in order into allISSrcMediaList, and the editors read that list by curSelectedIndex.
     */
    private List<SrcMedia> allSrcMediaList = new ArrayList<>();
    private List<ISSrcMedia> allISSrcMediaList = new ArrayList<>();
    /**
     * Stays null in the source-list path until the asynchronous prepare callback succeeds; in the
     * resume path it is filled in onCreate from the manager.
     */
    private List<InstantSharingMedia> allSharingMediaList;

    /**
     * These request codes identify editor results in onActivityResult, where a result code of 0
     * from any of the three triggers an update of the selected media.
     */
    private final int REQUEST_SHOW_AUDIO_COLOR_1 = 7500;
    private final int REQUEST_SHOW_AUDIO_COLOR_2 = 7501;
    private final int REQUEST_SHOW_ADJUST_PEN_LENGTH = 7502;


    ISNormalVideoDisplayView isNormalVideoDisplayView;
    ImageView isNormalPhotoDisplayView;

    private CameraSystem.CameraStatusListener myCameraStatusListener = null;
    /**
     * True only between onResume and onPause, so offline events that arrive while another screen
     * is on top are ignored by the listener.
     */
    private boolean isTopActivity = false;
    RecyclerView recyclerView = null;
    /**
     * Stays -1 until the first selection, which both onCreate paths make at index 0.
     */
    int curSelectedIndex = -1;
    /**
     * Once set, internet-check results are ignored, which ends the 10-second retry chain.
     */
    boolean isReleased = false;

    /**
     * Set in the resume path and by every prepareMedia call. After any item has been shown, camera
     * loss only hides the edit buttons and no longer raises the closing dialog.
     */
    boolean canIgnoreCameraOffline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_sharing_share_story);
        mContext = this;

        loadingView = findViewById(R.id.loadingView);
        btnShare = findViewById(R.id.btnShare);
        isNormalVideoDisplayView = findViewById(R.id.normalVideoDisplayView);
        isNormalPhotoDisplayView = findViewById(R.id.normalPhotoDisplayView);
        btnBack = findViewById(R.id.btnBack);
        btnEditAudioColor = findViewById(R.id.btnEditAudioColor);
        btnAdjustPanLength = findViewById(R.id.btnAdjustPanLength);
        internetCheckView = findViewById(R.id.internetCheckView);
        tvInternetCheck = findViewById(R.id.tvInternetCheck);
        // The listener is registered before any check runs, so every result reaches
        // onInternetAccessCheckResult.
        iaHelper = new InternetAccessHelper(mContext);
        iaHelper.registerListener(this);

        String connectType = iaHelper.getConnectionType();
        String tmpStr = getResources().getString(R.string.currentConnection, connectType);
        tvInternetCheck.setText(tmpStr);



        // A non-null static source list means media come fresh from a moment and must be prepared;
        // null means sharing media are resumed from the manager.
        if(SrcDateGroup.srcList != null) {
            this.allSrcMediaList = SrcDateGroup.srcList;
            for (SrcMedia srcMedia : allSrcMediaList) {
                ISSrcMedia tmpISSrcMedia = new ISSrcMedia(srcMedia);
                allISSrcMediaList.add(tmpISSrcMedia);
            }
            ViewGroup rootView = findViewById(R.id.rootView);
            // Preparation is asynchronous. On resultCode 0 the strip is built and item 0 is
            // selected; any other code releases resources and closes the screen.
            InstantSharingManager.getManager().prepareISMediaList(this, rootView, allISSrcMediaList, new InstantSharingManager.PrepareISMediaOnDone() {
                @Override
                public void onDone(int resultCode, List<InstantSharingMedia> sharingMediaList) {
                    if (resultCode == 0) {
                        allSharingMediaList = sharingMediaList;
                        //Prepare the item list and corresponding recycler view;
                        preparePlayerItemList();
                        // Relies on the prepared list holding at least one item.
                        InstantSharingMedia sharingMedia = allSharingMediaList.get(0);
                        onRecyclerCellSelected(sharingMedia,0);
                    } else {
                        //Preparation failed: release and close the activity.
                        releaseResource();
                        finish();
                    }

                }
            });
        }
        else
        {
            // In this path camera loss never raises the closing dialog, even before the first
            // prepareMedia call.
            canIgnoreCameraOffline = true;

            this.allSharingMediaList = InstantSharingManager.getManager().getSharingMediaList();
            //Prepare the item list and corresponding recycler view;
            preparePlayerItemList();
            // Like the other path, this relies on the manager's list holding at least one item.
            InstantSharingMedia sharingMedia = allSharingMediaList.get(0);
            onRecyclerCellSelected(sharingMedia,0);

            CommonUiUtil.showAlertDlg(this,R.string.resumeISSharingMsg);
        }

        // Registered for the screen's lifetime and removed in releaseResource or onDestroy. Events
        // are acted on only while this screen is on top.
        myCameraStatusListener = new SimpleCameraStatusListener(){
            @Override
            public void detectCameraOffline(Camera camera) {
                if(isTopActivity) {
                    onCameraOffline();
                }
            }

        };
        CameraSystem.registerListener(myCameraStatusListener);

    }
    @Override
    public void onResume()
    {
        super.onResume();
        // The camera is checked on each resume because offline events that arrived while paused
        // were dropped by the listener.
        Camera activeCamera = CameraSystem.getCamera();
        if(!activeCamera.isOnline()){
            onCameraOffline();
        }
        isTopActivity = true;
        // Resumes video playback, paired with clickPause in onPause.
        isNormalVideoDisplayView.clickPlay();
        // Runs a fresh internet check on every resume; its result drives the share button and the
        // connection banner.
        iaHelper.checkInternetAccess();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isTopActivity = false;
        isNormalVideoDisplayView.clickPause();
    }
    private void onCameraOffline()
    {
        // The edit buttons are hidden on every offline event, even when the dialog is skipped.
        btnAdjustPanLength.setVisibility(View.INVISIBLE);
        btnEditAudioColor.setVisibility(View.INVISIBLE);
        if(canIgnoreCameraOffline)
            return;
        // The dialog cannot be cancelled, so its only exit is OK, which releases resources, sets
        // result -41000000 and finishes.
        new AlertDialog.Builder(this)
                .setMessage(R.string.cameraOfflineDuringEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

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

    //Prepare the VideoView or ImageView to display the selected video/photo.
    private void prepareMedia(InstantSharingMedia sharingMedia)
    {
        // Marks that media have been shown, so camera loss from here on only hides the edit
        // buttons.
        canIgnoreCameraOffline = true;
        //Editing buttons are only shown when the media come from the moment source list.
        if(SrcDateGroup.srcList != null)
        {
            btnAdjustPanLength.setVisibility(View.VISIBLE);
            btnEditAudioColor.setVisibility(View.VISIBLE);
        }
        // For video the photo view is hidden. For a photo the video view's visibility is left
        // unchanged, and if the file does not exist nothing is updated.
        if (sharingMedia.mediaType == InstantSharingMedia.IS_MEDIA_TYPE.IS_MEDIA_TYPE_VIDEO) {
            isNormalPhotoDisplayView.setVisibility(View.GONE);
            isNormalVideoDisplayView.prepareMedia(sharingMedia.localPath);

        } else {
            File imageFile = new File(sharingMedia.localPath);
            if (imageFile.exists()) {
                Bitmap imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                isNormalPhotoDisplayView.setImageBitmap(imageBitmap);
                isNormalPhotoDisplayView.setVisibility(View.VISIBLE);
            }
        }
        // Re-checks internet access after each media change, which also refreshes the connection
        // text.
        iaHelper.checkInternetAccess();
    }

    /**
     * Builds the horizontal strip over allSharingMediaList. Each onCreate path calls it once,
     * after the list is available.
     */
    private void preparePlayerItemList(){
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        icRecyclerAdapter = new ISMStoryAdapter(this, allSharingMediaList);
        recyclerView.setAdapter(icRecyclerAdapter);
    }

    /**
     * Rounds to the nearest whole second, then formats minutes and seconds. For example, 125.6
     * becomes 126 and "02:06". Minutes are not capped: 3725 gives "62:05".
     */
    private String timeToString(double time){
        int intTime = (int)(time + 0.5);
        int m = (int)(intTime/60);
        int s = (int)(intTime%60);
        return String.format("%02d:%02d",m,s);
    }


    /**
     * Walks only the currently attached cells, so "all shared" covers the visible items. Once
     * every visible item is shared the button text changes to OK, and it is never set back.
     */
    private void updateSharedState(){
        int count = recyclerView.getChildCount();
        boolean isAllShared = true;
        for(int i = 0; i < count; i++ )
        {
            View view = recyclerView.getChildAt(i);
            ISMStoryAdapter.ViewHolder selectedViewHolder = (ISMStoryAdapter.ViewHolder)recyclerView.getChildViewHolder(view);

            //If it is shared previously, show checkbox directly;
            if(selectedViewHolder.sharingMedia.isShareClicked){
                selectedViewHolder.ivChecked.setVisibility(View.VISIBLE);
            }
            else{
                selectedViewHolder.ivChecked.setVisibility(View.GONE);
                isAllShared = false;
            }
        }
        if(isAllShared)
            btnShare.setText(R.string.ok);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every returned result, including the share request 5566. It hides the loading
        // view shown by the editor buttons and refreshes the check marks.
        loadingView.setVisibility(View.GONE);
        updateSharedState();

        if(requestCode == REQUEST_SHOW_AUDIO_COLOR_1 || requestCode == REQUEST_SHOW_AUDIO_COLOR_2 || requestCode == REQUEST_SHOW_ADJUST_PEN_LENGTH){
            // Only result code 0 leads to an update; any other code leaves the preview unchanged.
            if(resultCode != 0){
                return;
            }
            ViewGroup rootView = findViewById(R.id.rootView);
            // Rebuilds the sharing media at curSelectedIndex from the edited sources
            // asynchronously, and on success redraws the preview. The returned position is not
            // used.
            InstantSharingManager.getManager().updateISMedia(this, rootView,curSelectedIndex, allISSrcMediaList, new InstantSharingManager.UpdateISMediaOnDone() {
                @Override
                public void onDone(int resultCode, int position, InstantSharingMedia sharingMedia) {
                    if(resultCode == 0){
                        //Update preview;
                        prepareMedia(sharingMedia);
                    }
                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        // Makes later internet-check callbacks no-ops so the retry chain ends with the screen, and
        // drops the camera listener that releaseResource drops on the back paths.
        isReleased = true;
        CameraSystem.unregisterListener(myCameraStatusListener);

        super.onDestroy();
    }

    /**
     * Called on back, on failed preparation and from the offline dialog. onDestroy does not call
     * it, so downloads are cancelled and sharing files removed only on those paths.
     */
    public void releaseResource(){
        isReleased = true;
        CameraSystem.unregisterListener(myCameraStatusListener);
        CameraSystem.getCamera().cancelAllDownloads();
        if(recyclerView != null ){
            recyclerView.removeAllViews();
        }
        if(icRecyclerAdapter != null){
            icRecyclerAdapter.releaseResource();
        }
        InstantSharingManager.getManager().removeSharingFiles();
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        // The back key takes the same path as the back button so resources are released, and
        // returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClicked(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackClicked(View v){
        releaseResource();
        finish();
    }

    public void onShareClicked(View v){
        InstantSharingManager manager = InstantSharingManager.getManager();
        // Reads the selected item from the manager's list rather than allSharingMediaList. The
        // result for request code 5566 only refreshes the shared state in onActivityResult.
        InstantSharingMedia selectedMedia = manager.getSharingMediaList().get(curSelectedIndex);
        manager.shareMedia(selectedMedia,this,5566);
    }

    public void onEditAudioColorClicked(View v)
    {

        //Show the loading view while the editor opens;
        loadingView.setVisibility(View.VISIBLE);

        // Each editor receives a one-item list holding the selected source through a static
        // setter, which must run before the activity starts. The loading view stays visible until
        // onActivityResult hides it.
        ISSrcMedia tmpSrcMedia = allISSrcMediaList.get(curSelectedIndex);
        List<ISSrcMedia> tmpISSrcMediaList = new ArrayList<>();
        tmpISSrcMediaList.add(tmpSrcMedia);

        // Videos open the first editor and photos open the second, each with its own request code.
        if(tmpSrcMedia.cameraMedia.isVideo())
        {
            ISEditAudioColorActivity.setAllISSrcMediaList(tmpISSrcMediaList);
            Intent audioColorEdit = new Intent(this, ISEditAudioColorActivity.class);
            startActivityForResult(audioColorEdit,REQUEST_SHOW_AUDIO_COLOR_1);
        }
        else
        {
            ISEditAudioColorActivity2.setAllISSrcMediaList(tmpISSrcMediaList);
            Intent audioColorEdit = new Intent(this, ISEditAudioColorActivity2.class);
            startActivityForResult(audioColorEdit,REQUEST_SHOW_AUDIO_COLOR_2);
        }



    }

    public void onAdjustPanLengthClicked(View v)
    {
        //Show the loading view while the editor opens;
        loadingView.setVisibility(View.VISIBLE);
        // As with the audio and color editor, only the selected source is passed, through the
        // static setter, before the activity is started.
        ISSrcMedia tmpSrcMedia = allISSrcMediaList.get(curSelectedIndex);
        List<ISSrcMedia> tmpISSrcMediaList = new ArrayList<>();
        tmpISSrcMediaList.add(tmpSrcMedia);
        ISAdjustPanLengthActivity.setAllISSrcMediaList(tmpISSrcMediaList);
        Intent adjustPanLength = new Intent(this, ISAdjustPanLengthActivity.class);
        startActivityForResult(adjustPanLength,REQUEST_SHOW_ADJUST_PEN_LENGTH);

    }

    //Sets the thumbnail of the visible cells showing the given path;
    public void updateRecyclerCellThumbnail(String path, Bitmap thumbnail){
        // Only attached cells are checked, and paths are matched by exact string equality; a cell
        // that is not attached keeps its old thumbnail.
        int count = recyclerView.getChildCount();
        for(int i = 0; i<count; i++ )
        {
            View view = recyclerView.getChildAt(i);
            ISMStoryAdapter.ViewHolder selectedViewHolder = (ISMStoryAdapter.ViewHolder)recyclerView.getChildViewHolder(view);
            if(selectedViewHolder.sharingMedia.localPath.compareTo(path) == 0){
                //Update its thumbnail
                selectedViewHolder.imageView.setImageBitmap(thumbnail);
            }
        }
    }

    public void onRecyclerCellSelected(InstantSharingMedia sharingMedia, int position){
        // The border is chosen by object identity, so only the cell holding this exact instance
        // gets the blue border. The preview itself is loaded by position from allSharingMediaList.
        curSelectedIndex = position;
        //Update recycler view item border;
        int count = recyclerView.getChildCount();
        for(int i = 0; i<count; i++ )
        {
            View view = recyclerView.getChildAt(i);
            ISMStoryAdapter.ViewHolder selectedViewHolder = (ISMStoryAdapter.ViewHolder)recyclerView.getChildViewHolder(view);
            if (selectedViewHolder.sharingMedia == sharingMedia){
                selectedViewHolder.imageView.setBackgroundResource(R.drawable.round_border_blue);
            }
            else{
                selectedViewHolder.imageView.setBackgroundResource(0);
            }
        }

        //prepare video/image;
        InstantSharingMedia selectedSharingMedia = allSharingMediaList.get(position);
        prepareMedia(selectedSharingMedia);
        // The loading overlay stays for a fixed 1000 ms, however long the media actually take to
        // prepare.
        loadingView.setVisibility(View.VISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        },1000);
    }


    public void onLeftViewClicked(View v){
        int total = allSharingMediaList.size();
        if(total < 2)
            return;
        // Wraps from the first item to the last. With 5 items, index 0 gives 4, and the initial -1
        // also gives 4.
        int index = (curSelectedIndex - 1)<0?(total - 1):(curSelectedIndex-1);
        InstantSharingMedia iceItem = allSharingMediaList.get(index);

        onRecyclerCellSelected(iceItem,index);
    }

    public void onRightViewClicked(View v){
        int total = allSharingMediaList.size();
        if(total < 2)
            return;
        // Wraps from the last item to the first. With 5 items, index 4 gives 0.
        int index = (curSelectedIndex + 1)>=total?0:(curSelectedIndex+1);
        InstantSharingMedia iceItem = allSharingMediaList.get(index);

        onRecyclerCellSelected(iceItem,index);
    }
    //==========
    //for internet access
    public void onInternetCheckClicked(View v){
        // Opens the system Wi-Fi settings only when there is no internet access; otherwise the tap
        // does nothing.
        boolean internetAccess = iaHelper.canInternetAccess();
        if(!internetAccess){
            CommonUiUtil.gotoSystemWifiSetting2(this);
        }
    }
    @Override
    public void onInternetAccessCheckResult(boolean reachable) {
        // Results that arrive after release are dropped, which also stops the retry chain below.
        if(isReleased)
            return;
        String connectType = iaHelper.getConnectionType();
        String tmpStr = getResources().getString(R.string.currentConnection, connectType);
        tvInternetCheck.setText(tmpStr);
        // Sharing is possible only while the last check found the internet reachable.
        btnShare.setEnabled(reachable);
        if(reachable){
            Handler handler = new Handler(Looper.getMainLooper());
            // When the internet is reachable, the banner is hidden after 2 seconds.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    internetCheckView.setVisibility(View.GONE);
                }
            }, 2000);//hide after 2 seconds;
        }
        else{
            internetCheckView.setVisibility(View.VISIBLE);
            //check it again
            Handler handler = new Handler(Looper.getMainLooper());
            // When unreachable, the next check runs in 10 seconds. Each failed check schedules
            // another, so checks repeat until one succeeds or the screen is released.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    iaHelper.checkInternetAccess();
                }
            }, 10000);//check it after 10 seconds;
        }

    }


    /**
     * Clicks on the loading background run no action.
     */
    public void onLoadingViewBackgroundClicked(View view) {

    }
}
