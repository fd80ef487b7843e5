/*
 * Lets the user pick up to five camera media items for instant sharing and choose a target
 * platform, then opens the matching share screen. onCreate wires the views and may start the
 * tutorial. If the camera is offline it only shows a dialog. Otherwise it registers a camera
 * listener, sets up the selector, and fetches all media asynchronously; once loaded, it groups
 * media by date, auto-picks the first date and opens the platform picker. The isTopActivity and
 * finished flags decide whether listener callbacks still act, and every finish() here is preceded
 * by releaseResources().
 */
package com.obrorex.app.omiStudio.ui.instantSharing.pick;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.app.omiStudio.ui.instantSharing.InstantSharingManager;
import com.obrorex.app.omiStudio.ui.instantSharing.preview.ISShareFeedActivity;
import com.obrorex.app.omiStudio.ui.instantSharing.preview.ISShareStoryActivity;
import com.obrorex.app.omiStudio.ui.instantSharing.preview.ISShareYTActivity;
import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.moment.common.PreviewCameraPhotoView;
import com.obrorex.app.omiStudio.ui.moment.common.PreviewCameraVideoView;
import com.obrorex.app.omiStudio.ui.tutorial.Tutorial;
import com.obrorex.log.LogSystem;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.ui.common.CustomImageButton;

import java.util.List;

import org.json.JSONObject;

/**
 * Result codes are compared and set as literals: -41000000 on camera loss, -41000001 on an empty
 * card, and 21000000 and 21000003 are passed up from the share screens.
 */
public class ISPickActivity extends AppCompatActivity implements ResultCodes {
    private static final String TAG = "ISPickActivity";

    /**
     * Assigned either on first open in onCreate or whenever help is clicked.
     */
    private Tutorial tutorial;

    /**
     * Owns selectedMediaList, which the select adapter below caps at five entries.
     */
    private ISCameraMediaSelector mediaSelector;
    private CustomImageButton btnSelectPlatform;
    private Button btnNext;
    private TextView tvbtnClear;
    private TextView tvDescribe;
    private ISSelectPlatformView viewSelectPlatform;

    /**
     * One pill per selection slot; updateDuration fills the first N of them orange for N selected
     * items.
     */
    private TextView tvHint1, tvHint2, tvHint3, tvHint4, tvHint5;

    /**
     * Stays null when onCreate returns early because the camera is offline.
     */
    private CameraSystem.CameraStatusListener myCameraStatusListener = null;
    /**
     * isTopActivity is true only between an online onResume and onPause. finished is set once
     * shutdown begins, so late thumbnail callbacks are dropped.
     */
    private boolean isTopActivity = false, finished = false;
    /**
     * Cleared by dismissProgress, which the offline and thumbnail-failure paths call before
     * showing their dialogs.
     */
    private ProgressDialog progressDlg = null;

    /**
     * Non-null while a full-screen preview overlay is shown; onBackPressed closes it before
     * leaving the screen.
     */
    private PreviewCameraPhotoView previewPhotoView = null;
    private PreviewCameraVideoView previewVideoView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_sharing_pick);

        btnSelectPlatform = findViewById(R.id.btnSelectPlatform);
        btnNext = findViewById(R.id.btnNext);
        // Next and Clear start disabled and are enabled only once selectedListChanged sees at
        // least one item.
        setButtonNextEnable(false);
        tvbtnClear = findViewById(R.id.tvbtnClear);
        tvbtnClear.setEnabled(false);


        mediaSelector = findViewById(R.id.mediaSelector);

        tvHint1 = findViewById(R.id.tvHint1);
        tvHint2 = findViewById(R.id.tvHint2);
        tvHint3 = findViewById(R.id.tvHint3);
        tvHint4 = findViewById(R.id.tvHint4);
        tvHint5 = findViewById(R.id.tvHint5);
        viewSelectPlatform =  findViewById(R.id.viewSelectPlatform);
        tvDescribe = findViewById(R.id.tvDescribe);

        // tutorial
        SharedPreferences pre = getSharedPreferences("TUT", 0);
        // An unset flag counts as on, so the tutorial is allowed unless it was explicitly turned
        // off.
        boolean tutorial_on  = pre.getBoolean("instantSharing", true );

        AppSystem app = (AppSystem)getApplicationContext();
        // A null result means no first-open record exists for this key. The tutorial therefore
        // runs once, and the record is then set to false.
        Boolean showTutorial = app.getIsFirstOpen("instantSharing");

        if(tutorial_on && showTutorial == null) {
            tutorial = new Tutorial(this, 3, "instantSharing");
            app.setIsFirstOpen("instantSharing", false);
        }

        // Checked before the listener is registered and media are fetched, so an offline camera
        // leads only to the dialog, with no callbacks attached.
        Camera camera = CameraSystem.getCamera();
        if(!camera.isOnline()) {
            onCameraOffline();
            return;
        }

        myCameraStatusListener = new SimpleCameraStatusListener() {
            @Override
            public void detectCameraOffline(Camera sender) {
                // Offline events are ignored while another screen is on top; onResume repeats the
                // online check when this screen returns.
                if(isTopActivity)
                    onCameraOffline();
            }

            @Override
            public void camerathumbnailLoaded(CameraMedia sender, android.graphics.Bitmap newThumbnail) {
               mediaSelector.thumbnailLoaded(sender);
            }

            @Override
            public void cameraOriThumbnailLoaded(CameraMedia sender, android.graphics.Bitmap newThumbnail){
                // Full-size thumbnails feed the auto-pick of the current date group, and a failure
                // stops auto-pick.
                onOrgThumbnailLoaded(sender, newThumbnail);
            }

            @Override
            public void cameraOriThumbnailLoadFailed(CameraMedia sender, final int errorCode) {
                onFailedToLoadOrgThumbnail();
            }
        };
        CameraSystem.registerListener(myCameraStatusListener);

        // init the media selector
        {
            // Selector height is the client height minus 158 dp converted to pixels, rounded by
            // adding 0.5 and truncating. For example, at density 2.625 with a client height of
            // 1920: 1920 − 414.75 = 1505.25, plus 0.5 gives 1505.75, which truncates to 1505.
            float height = CommonUiUtil.getClientHeight() - 158 * Resources.getSystem().getDisplayMetrics().density;
            int iHeight = (int)(height + 0.5);
            mediaSelector.setMaxHeight(iHeight);

            mediaSelector.setSelectAdapter(new ISCameraMediaSelector.SelectAdapter() {
                // return false if selecting should be stopped
                @Override
                public boolean trySelect(SrcMedia srcMedia) {
                    // The size is checked before the item is added, so the fifth item is accepted
                    // at size 4 and a sixth is refused. Accepted items first get default trim
                    // values from initSrcParameters.
                    if(mediaSelector.selectedMediaList.size() < 5) {
                        initSrcParameters(srcMedia);
                        return true;
                    }

                    return false;
                }

                @Override
                public void selectedListChanged() {
                    // The description, the hint pills and both buttons are refreshed from the
                    // current count after every change.
                    updateDuration();
                    int count = mediaSelector.selectedMediaList.size();
                    setButtonNextEnable(count > 0);
                    tvbtnClear.setEnabled(count > 0);
                }

                @Override
                public void openViewer(SrcMedia sender) {
                    // The overlay is added on top of the existing content instead of replacing it,
                    // and the back key removes it.
                    if(sender.cameraMedia.isPhoto()) {
                        previewPhotoView = new PreviewCameraPhotoView(ISPickActivity.this, sender);
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        addContentView(previewPhotoView, param);
                    }else {
                        previewVideoView = new PreviewCameraVideoView(ISPickActivity.this, sender);
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        addContentView(previewVideoView, param);
                    }
                }
            });
        }

        // load all media
        camera.fetchAllMedias(new Camera.CameraGetFileOnDone() {
            @Override
            public void onDone(int resultCode, List<CameraMedia> allCameraMedias) {
                // Any negative fetch result is treated the same as the camera going offline.
                if(resultCode < 0)
                    onCameraOffline();
                else {
                    SrcDateGroup.organizeDateGroups(allCameraMedias);

                    // checkEmptySD reads SrcDateGroup.allDateGroups right after
                    // organizeDateGroups; if it shows its dialog, the selector is never filled.
                    if(checkEmptySD())
                        return;

                    mediaSelector.setDateGroups(SrcDateGroup.allDateGroups);
                    mediaSelector.tryAutoPickFirstDate();

                    // The platform picker is opened automatically once the media are in place,
                    // before any manual selection.
                    onSelectPlatformClicked(null);
                }
            }
        });
    }

    /**
     * Returns true only when allDateGroups is non-null and empty; a null list counts as not empty.
     * In the empty case it shows a non-cancelable dialog whose OK releases resources and finishes
     * with -41000001.
     */
    private boolean checkEmptySD() {
        if(SrcDateGroup.allDateGroups == null)
            return false;

        if(SrcDateGroup.allDateGroups.size() != 0)
            return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.noMedia4Edit).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        releaseResources();
                        setResult(-41000001);
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();

        return true;
    }

    @Override
    protected void onDestroy() {
        // Drops the camera listener also when the screen is destroyed without its own
        // release, e.g. when it is recreated.
        CameraSystem.unregisterListener(myCameraStatusListener);
        super.onDestroy();
    }

    /**
     * Called before each finish() in this class. onDestroy unregisters the listener again
     * afterwards.
     */
    private void releaseResources() {
        finished = true;

        CameraSystem.unregisterListener(myCameraStatusListener);
        CameraSystem.getCamera().leavePlaybackMode(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Camera camera = CameraSystem.getCamera();
        // Repeats the check because offline events were ignored while this screen was not on top.
        if(!camera.isOnline()) {
            onCameraOffline();
            return;
        }

        // Set only when the camera is online, so callbacks stay inert after an offline dialog.
        isTopActivity = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isTopActivity = false;
    }

    private void onCameraOffline() {
        // Set before the dialog appears, so thumbnail callbacks that arrive while it is up are
        // ignored.
        finished = true;
        dismissProgress();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.cameraOfflineDuringEdit).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        releaseResources();
                        setResult(-41000000);
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these three codes close this screen and forward the result; any other code, such as
        // a cancel from a share screen, keeps the picker open so the selection can be changed.
        if (resultCode == -41000000) {
            releaseResources();
            setResult(-41000000);
            finish();
        }else if(resultCode == 21000000){
            releaseResources();
            setResult(21000000,data);
            finish();
        }else if(resultCode ==  21000003){
            releaseResources();
            setResult(21000003,data);
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open photo preview, then a video preview; only with neither open
        // does it cancel the screen.
        if(previewPhotoView != null) {
            previewPhotoView.releaseAndRemoveFromParent();
            previewPhotoView = null;
        }else if(previewVideoView != null) {
            previewVideoView.releaseAndRemoveFromParent();
            previewVideoView = null;
        } else
            onBackClicked(null);
    }

    /**
     * Resets the item and then sets default trim values by media type. Lifelog video gets start
     * 1.0 and duration 4.0. Other video gets start 1.0 and duration -1.0, changed to duration 15.0
     * if the estimate is above 16 (for example 20), and to start -1.0 if it is 4 or less (for
     * example 3). An estimate of exactly 16 keeps duration -1.0. Photos get duration 4.0, and any
     * other non-video type gets 2.0.
     */
    private void initSrcParameters(SrcMedia editMedia) {
        CameraMedia media = editMedia.cameraMedia;
        editMedia.reset();

        if(media.isVideo()) {
            editMedia.startTime = 1.0;

            if(media.getMediaType() == CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_LIFELOG_VIDEO)
                editMedia.duration = 4.0;
            else {
                editMedia.duration = -1.0;
                double estDuration = media.getEstimatedDuration();

                if(estDuration > 16.0)
                    editMedia.duration = 15.0;
                else if(estDuration <= 4.0)
                    editMedia.startTime = -1.0;
            }
        }else if(media.getMediaType() == CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_PHOTO)
            editMedia.duration = 4.0;
        else
            editMedia.duration = 2.0;
    }

    /**
     * Despite its name, it rewrites the description text and the hint pills from the current count
     * and the chosen platform and type.
     */
    private void updateDuration() {
        int mCount = mediaSelector.selectedMediaList.size();

        InstantSharingManager.ISM_PLATFORM mSharePlatform = InstantSharingManager.getManager().getSharePlatfoem();
        InstantSharingManager.ISM_TYPE type = InstantSharingManager.getManager().getShareType();

        // Any platform other than IG or FB, including none, falls through to the YT texts. The
        // singular or plural text is chosen by whether the count is above 1, and both are
        // formatted with the count.
        if(mSharePlatform == InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_IG)
        {
            if(type ==  InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY) {
                String msg = getResources().getString(R.string.pickIGStoryDescription, mCount);
                String msg2 = getResources().getString(R.string.picksIGStoryDescription, mCount);
                String des = mCount > 1 ? msg2 : msg;
                tvDescribe.setText(des);
            }
            else{
                String msg = getResources().getString(R.string.pickIGFeedDescription, mCount);
                String msg2 = getResources().getString(R.string.picksIGFeedDescription, mCount);
                String des = mCount > 1 ? msg2 : msg;
                tvDescribe.setText(des);
            }
        }
        else if(mSharePlatform == InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_FB)
        {
            if(type ==  InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY) {
                String msg = getResources().getString(R.string.pickFBStoryDescription, mCount);
                String msg2 = getResources().getString(R.string.picksFBStoryDescription, mCount);
                String des = mCount > 1 ? msg2 : msg;
                tvDescribe.setText(des);
            }
            else{
                String msg = getResources().getString(R.string.pickFBPostDescription, mCount);
                String msg2 = getResources().getString(R.string.picksFBPostDescription, mCount);
                String des = mCount > 1 ? msg2 : msg;
                tvDescribe.setText(des);
            }
        }
        else
        {
            String msg = getResources().getString(R.string.pickYTDescription, mCount);
            String msg2 = getResources().getString(R.string.picksYTDescription, mCount);
            String des = mCount > 1 ? msg2 : msg;
            tvDescribe.setText(des);
        }

        // The first mCount pills turn orange and the rest white; a count of 3 gives three orange
        // and two white. Any count outside 1 to 5, such as 0 after clearing, makes all five pills
        // white.
        switch (mCount)
        {
            case 1:
                tvHint1.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                tvHint2.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                tvHint3.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                tvHint4.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                tvHint5.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                break;
            case 2:
                tvHint1.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                tvHint2.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                tvHint3.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                tvHint4.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                tvHint5.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                break;
            case 3:
                tvHint1.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                tvHint2.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                tvHint3.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                tvHint4.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                tvHint5.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                break;
            case 4:
                tvHint1.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                tvHint2.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                tvHint3.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                tvHint4.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                tvHint5.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                break;
            case 5:
                tvHint1.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                tvHint2.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                tvHint3.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                tvHint4.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                tvHint5.setBackgroundResource(R.drawable.round_border_orange_fill_r6);
                break;
            default:
                tvHint1.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                tvHint2.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                tvHint3.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                tvHint4.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                tvHint5.setBackgroundResource(R.drawable.round_border_white_fill_r6);
                break;
        }
    }

    /**
     * Safe to call repeatedly because the field is nulled after dismissal.
     */
    private void dismissProgress(){
        if(progressDlg != null) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    /**
     * The reference count is decremented on every path, and only after the auto-picking group has
     * consumed the bitmap, so the increments and decrements stay balanced.
     */
    private void onOrgThumbnailLoaded(CameraMedia mediaInfo, android.graphics.Bitmap newThumbnail) {
        if(finished) {
            mediaInfo.decOriThumbnailRef();
            return;
        }

        if(SrcDateGroup.autoPickingGroup == null) {
            mediaInfo.decOriThumbnailRef();
            return;
        }

        SrcDateGroup.autoPickingGroup.onOrgThumbnailLoaded(mediaInfo, newThumbnail);
        mediaInfo.decOriThumbnailRef();
    }

    private void onFailedToLoadOrgThumbnail() {
        if(finished)
            return;

        dismissProgress();
        // Clearing the group makes onOrgThumbnailLoaded drop any later thumbnails, which ends
        // auto-pick.
        SrcDateGroup.autoPickingGroup = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.failedToLoad4AutoPick).setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();

        LogSystem.e(TAG, "Cannot load original thumbnail, auto pick stopped.");
    }


    /**
     * The background is changed together with the enabled state so a disabled button also looks
     * inactive.
     */
    void setButtonNextEnable( boolean enable ){
        btnNext.setEnabled(enable);
        if(enable){
            btnNext.setBackgroundResource(R.drawable.round_border_orange_fill_r15);
        }
        else{
            btnNext.setBackgroundResource(R.drawable.round_border_white_fill_r15);
        }
    }

    public void onBackClicked(View view) {
        releaseResources();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Tracking errors are swallowed so that the tutorial still opens.
     */
    public void onHelpClicked(View view) {
        try {
            AppSystem.getMixpanel().track("instantSharing", new JSONObject().put("Action", "HelpInfo"));
        } catch (Exception exp) {}

        tutorial = new Tutorial(this, 3, "instantSharing");
    }
    /**
     * The buttons and texts are reset explicitly after clearing the selector.
     */
    public void onClearClicked(View view) {
        mediaSelector.clear();
        setButtonNextEnable(false);
        tvbtnClear.setEnabled(false);
        updateDuration();
    }
    /**
     * Does nothing until a platform has been chosen. Otherwise the selection is sorted and stored
     * in the static SrcDateGroup.srcList before launching.
     */
    public void onNextClicked(View view) {
        InstantSharingManager.ISM_PLATFORM mSharePlatform = InstantSharingManager.getManager().getSharePlatfoem();
        if(mSharePlatform == InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_NONE)
            return;

        InstantSharingManager.ISM_TYPE type = InstantSharingManager.getManager().getShareType();

        // store the list to global
        SrcDateGroup.srcList = SrcDateGroup.sortMediaList(mediaSelector.selectedMediaList);

        // IG and FB both pick the story or feed screen by share type, and every other platform
        // opens the YT screen. All use request code 0, and their results return through
        // onActivityResult.
        if(mSharePlatform == InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_IG)
        {
            if(type == InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY)
                startActivityForResult(new Intent(this, ISShareStoryActivity.class), 0);
            else
                startActivityForResult(new Intent(this, ISShareFeedActivity.class), 0);
        }
        else if(mSharePlatform == InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_FB)
        {
            if(type == InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY)
                startActivityForResult(new Intent(this, ISShareStoryActivity.class), 0);
            else
                startActivityForResult(new Intent(this, ISShareFeedActivity.class), 0);
        }
        else
        {
            startActivityForResult(new Intent(this, ISShareYTActivity.class), 0);
        }
    }

    public void onSelectPlatformClicked(View view)
    {
        // The picker's buttons are refreshed before it becomes visible, so it reflects the current
        // platform.
        viewSelectPlatform.updateButtonState();
        viewSelectPlatform.setVisibility(View.VISIBLE);
    }
    /**
     * Hides the picker, updates the platform icon, and refreshes the description, whose text
     * depends on the chosen platform and type.
     */
    public void onSelectPlatformDone(View view)
    {
        viewSelectPlatform.setVisibility(View.GONE);

        InstantSharingManager.ISM_PLATFORM mSharePlatform = InstantSharingManager.getManager().getSharePlatfoem();
        InstantSharingManager.ISM_TYPE type = InstantSharingManager.getManager().getShareType();
        if(mSharePlatform == InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_IG)
        {
            if(type == InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY)
                btnSelectPlatform.setImageDrawable(getResources().getDrawable(R.drawable.ico_select_story_on));
            else
                btnSelectPlatform.setImageDrawable(getResources().getDrawable(R.drawable.ico_select_feed_on));
        }
        else if(mSharePlatform == InstantSharingManager.ISM_PLATFORM.ISM_PLATFORM_FB)
        {
            if(type == InstantSharingManager.ISM_TYPE.ISM_TYPE_STORY)
                btnSelectPlatform.setImageDrawable(getResources().getDrawable(R.drawable.ico_select_story_on));
            else
                btnSelectPlatform.setImageDrawable(getResources().getDrawable(R.drawable.ico_select_feed_on));
        } else
        {
            btnSelectPlatform.setImageDrawable(getResources().getDrawable(R.drawable.ico_select_video_on));
        }
        updateDuration();
    }
}
