/*
 * Lets the user choose photos and videos from the connected camera for a moment, keeping a running
 * estimate of the generated video's length, and then hands the sorted selection to
 * PreviewActivity. The selection lives in the CameraMediaSelector view, and the final list is
 * passed on through static state: SrcDateGroup.srcList and PreviewActivity.setSrcMediaList. A
 * camera status listener, registered in onCreate and unregistered in releaseResources, delivers
 * offline events and thumbnail loads. When SrcDateGroup.autoPickingGroup is set, auto pick loads
 * original thumbnails one at a time and moves on to preview only after both the pick and a three
 * second delay are done. Result codes from the preview screen, and the camera going offline, are
 * passed back up to the caller.
 */
package com.obrorex.app.omiStudio.ui.moment.pick;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.moment.common.CameraMediaSelector;
import com.obrorex.app.omiStudio.ui.moment.common.PreviewCameraPhotoView;
import com.obrorex.app.omiStudio.ui.moment.common.PreviewCameraVideoView;
import com.obrorex.app.omiStudio.ui.moment.preview.PreviewActivity;
import com.obrorex.log.LogSystem;
import com.obrorex.ui.common.CommonUiUtil;

import java.util.List;

public class MPickActivity extends AppCompatActivity implements ResultCodes {

    private static final String TAG = "PickActivity";

    /**
     * Kept in a field so that releaseResources can unregister the same instance that onCreate
     * registered.
     */
    private CameraSystem.CameraStatusListener myCameraStatusListener = null;
    /**
     * True only between a successful onResume and onPause, so offline events that arrive while
     * another screen is on top are ignored here.
     */
    private boolean isTopActivity = false;
    private boolean isAnyMediaRemoved = false;

    private CameraMediaSelector mediaSelector;

    private View btnNext;
    private View tvbtnClear;

    private ProgressBar pbVideoDuration;

    /**
     * Estimated total seconds of the current selection, set by updateDuration; trySelect compares
     * it with the 60 second limit.
     */
    private double totaldDuration = 0;
    private TextView tvHint1, tvHint2;

    /**
     * Set once the screen is closing or the camera has gone offline; after that, thumbnail
     * callbacks and the auto-advance step do nothing.
     */
    private boolean finished = false;

    private ProgressDialog progressDlg = null;
    /**
     * Auto pick needs both flags: autoPickDone when the group has chosen its media,
     * autoPickWaitDone when the 3 second timer fires. Whichever comes second opens the preview.
     */
    private boolean autoPickDone = false;
    private boolean autoPickWaitDone = false;

    /**
     * At most one of these is non-null at a time; onBackPressed closes an open viewer before it
     * leaves the screen.
     */
    private PreviewCameraPhotoView previewPhotoView = null;
    private PreviewCameraVideoView previewVideoView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_pick);

        btnNext = findViewById(R.id.btnNext);
        btnNext.setEnabled(false);

        tvbtnClear = findViewById(R.id.tvbtnClear);
        tvbtnClear.setEnabled(false);

        mediaSelector = (CameraMediaSelector) findViewById(R.id.mediaSelector);

        tvHint1 = (TextView) findViewById(R.id.tvHint1);
        tvHint2 = (TextView) findViewById(R.id.tvHint2);
        pbVideoDuration = (ProgressBar) findViewById(R.id.pbVideoDuration);
        // The white track shows behind the progress tint that updateDuration sets.
        pbVideoDuration.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFFFFFFF));

        // align the duration scale labels with the edges of the content area
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        final float densityRatio = dm.density;
        final int screenWidth = dm.widthPixels;
        int halfScreenWidth = screenWidth / 2;
        // Example at width 1080 px and density 3: (1080 - 90) / 1.05 = 942.86, and adding 0.5
        // before truncating gives 943. Integer division on the next line makes the half width 471,
        // not 471.5.
        int contentWidth = (int)(((float)screenWidth - 30.0f * densityRatio) / 1.05 + 0.5);
        float halfContentWidth = contentWidth / 2;

        View view30 = findViewById(R.id.tv30);
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) view30.getLayoutParams();
        // With the numbers above: 1080 - (471 + 45) * 2 = 48, so the "30" label gets a 48 px right
        // margin.
        int rightMargin = (int) ((float)screenWidth  - (halfContentWidth + 15.0f * densityRatio) * 2.0f + 0.5);
        layout.rightMargin = rightMargin;
        view30.setLayoutParams(layout);

        View view1 = findViewById(R.id.tv1);
        layout = (ViewGroup.MarginLayoutParams) view1.getLayoutParams();
        // With the numbers above: 1080 - (1080 - 943 - 45) * 2 = 896 px left margin for the "1"
        // label.
        int leftMargin = (int) ((float)screenWidth  - ((float)screenWidth - contentWidth -15.0f * densityRatio) * 2.0f + 0.5);
        layout.leftMargin = leftMargin;
        view1.setLayoutParams(layout);

        myCameraStatusListener = new SimpleCameraStatusListener()
        {
            @Override
            public void detectCameraOffline(Camera camera)
            {
                // Offline events are handled only while this activity is in front.
                if (isTopActivity)
                    onCameraOffline();
            }

            @Override
            public void camerathumbnailLoaded(CameraMedia media, Bitmap thumbnail)
            {
                mediaSelector.thumbnailLoaded(media);
            }

            @Override
            public void cameraOriThumbnailLoaded(CameraMedia media, Bitmap oriThumbnail)
            {
                onOrgThumbnailLoaded(media, oriThumbnail);
            }

            @Override
            public void cameraOriThumbnailLoadFailed(CameraMedia media, int errorCode)
            {
                onFailedToLoadOrgThumbnail();
            }
        };

        CameraSystem.registerListener(myCameraStatusListener);

        // Leaves 158 dp (105 + 53 + 21 - 21) of the client height for the rest of the layout; at
        // density 3 that is 474 px.
        int maxHeight = (int)((float)(CommonUiUtil.getClientHeight()) - (105.0f + 53.0f + 21.0f - 21.0f) * densityRatio + 0.5);
        mediaSelector.setMaxHeight(maxHeight);

        mediaSelector.setSelectAdapter(new CameraMediaSelector.SelectAdapter() {
            @Override
            public boolean trySelect(SrcMedia src) {
                // The check uses the total before this item is added, so the last item accepted
                // can take the total past 60 seconds.
                if (totaldDuration < 60) {
                    // Start time and duration are set when the item is selected, so updateDuration
                    // can estimate with them.
                    initSrcParameters(src);
                    return true;
                }
                new AlertDialog.Builder(MPickActivity.this)
                        .setTitle(R.string.titleExceedMaxDuration)
                        .setMessage(R.string.exceedMaxVideoGenDuration)
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setCancelable(false)
                        .show();
                return false;
            }

            @Override
            public void selectedListChanged() {
                updateDuration();
                // Next and Clear are enabled only while at least one item is selected.
                int count = mediaSelector.selectedMediaList.size();
                btnNext.setEnabled(count > 0);
                tvbtnClear.setEnabled(count > 0);
            }

            @Override
            public void openViewer(SrcMedia src) {
                // The viewer is added as a full-screen overlay on the content and stays there
                // until back is pressed.
                if (src.cameraMedia.isPhoto()) {
                    previewPhotoView = new PreviewCameraPhotoView(MPickActivity.this, src);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    MPickActivity.this.addContentView(previewPhotoView, params);
                }
                else {
                    previewVideoView = new PreviewCameraVideoView(MPickActivity.this, src);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    MPickActivity.this.addContentView(previewVideoView, params);
                }
            }
        });

        // The groups are shared statically with the screen that opened this one.
        mediaSelector.setDateGroups(SrcDateGroup.allDateGroups);

        if (SrcDateGroup.autoPickingGroup != null) {
            autoPick();
        }
    }

    private void releaseResources()
    {
        finished = true;
        CameraSystem.unregisterListener(myCameraStatusListener);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // If the camera is already offline, isTopActivity stays false and the dialog opens right
        // away.
        if (!CameraSystem.getCamera().isOnline()) {
            onCameraOffline();
            return;
        }

        isTopActivity = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isTopActivity = false;
    }

    @Override
    protected void onDestroy()
    {
        releaseResources();
        super.onDestroy();
    }

    private void onCameraOffline()
    {
        // Set first so that thumbnail callbacks that are still pending stop auto pick from going
        // on.
        finished = true;

        dismissProgress();

        AlertDialog dlg = new AlertDialog.Builder(MPickActivity.this)
                .setMessage(R.string.cameraOfflineDuringEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlgInterface, int whichBtn) {
                        releaseResources();
                        // The same code is checked in onActivityResult, so the offline exit passes
                        // up through every screen in the chain.
                        setResult(-41000000);
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false).show();
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data)
    {
        // These three codes close this screen and pass the result and its data on to the caller.
        // Any other code, such as backing out of the preview, leaves the user here to change the
        // selection.
        if (resCode == -41000000) {
            releaseResources();
            setResult(-41000000);
            finish();
        }
        else if (resCode == 21000000) {
            releaseResources();
            setResult(21000000, data);
            finish();
        }
        else if (resCode == 21000003) {
            releaseResources();
            setResult(21000003, data);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open viewer first, and leaves the screen only when no viewer is showing.
        if (previewPhotoView != null) {
            previewPhotoView.releaseAndRemoveFromParent();
            previewPhotoView = null;
        }
        else if (previewVideoView != null) {
            previewVideoView.releaseAndRemoveFromParent();
            previewVideoView = null;
        }
        else {
            onBackClicked(null);
        }
    }

    private void initSrcParameters(SrcMedia src) 
    {
        CameraMedia media = src.cameraMedia;

        // Values are rebuilt from scratch each time, so calling this again on an item already
        // selected gives the same result.
        src.reset();
        if (media.isVideo()) {
            // Videos start at 1 s. Lifelog clips always take 4 s; other videos keep the -1
            // duration unless their estimate is over 16 s (e.g. 30 s) and becomes 15, while
            // estimates of 4 s or less set the start time to -1.
            src.startTime = 1;
            if (media.getMediaType() == CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_LIFELOG_VIDEO) {
                src.duration = 4;
            }
            else {
                src.duration = -1;
                double estDuration = media.getEstimatedDuration();
                if (estDuration > 16)
                    src.duration = 15;
                else if (estDuration <= 4)
                    src.startTime = -1;
            }
        }
        else {
            // Photos of type MEDIA_TYPE_PHOTO count 4 s; any other non-video media counts 2 s.
            if (media.getMediaType() == CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_PHOTO) {
                src.duration = 4.0;
            }
            else {
                src.duration = 2.0;
            }
        }
    }

    private void updateDuration()
    {
        List<SrcMedia> selectedList = mediaSelector.selectedMediaList;

        int pcount = 0;
        int scount = 0;
        for (SrcMedia media : mediaSelector.selectedMediaList) {
            if (media.cameraMedia.isVideo())
                scount ++;
            else 
                pcount ++;
        }
        
        // An empty selection resets the hints, the bar and the total, and shows the bar as green
        // again.
        if (pcount == 0 && scount == 0) {
            tvHint1.setText(R.string.pickSrcMediaDefaultHint1);
            tvHint2.setText(R.string.pickSrcMediaDefaultHint2);
            pbVideoDuration.setProgress(0);

            totaldDuration = 0;
            pbVideoDuration.setProgressTintList(ColorStateList.valueOf(0xFF00FF00));
            return;
        }
        
        Resources res = this.getResources();
        // The hint text is chosen by the counts of photos (pcount) and videos (scount): 0, 1 or
        // more of each, with format strings for the counts above one.
        if (pcount == 0) {
            if (scount == 1)
                tvHint1.setText(R.string.select1VHint);
            else 
                tvHint1.setText(String.format(res.getString(R.string.fmtSelectNVHint), scount));
        }
        else if (pcount == 1) {
            if (scount == 0)
                tvHint1.setText(R.string.select1PHint);
            else if (scount == 1)
                tvHint1.setText(R.string.select1V1PHint);
            else 
                tvHint1.setText(String.format(res.getString(R.string.fmtSelectNV1PHint), scount));
        }
        else {// pcount > 1
            if (scount == 0)
                tvHint1.setText(String.format(res.getString(R.string.fmtSelectNPHint), pcount));
            else if (scount == 1)
                tvHint1.setText(String.format(res.getString(R.string.fmtSelect1VNPHint), pcount));
            else 
                tvHint1.setText(String.format(res.getString(R.string.fmtSelectNVNPHint), scount, pcount));
        }

        totaldDuration = SrcDateGroup.calculateTotalEstimatedDuration(mediaSelector.selectedMediaList);
        // Rounds to whole seconds, e.g. 47.6 gives 48. The bar stops at 63, so longer totals show
        // a full bar.
        int seconds = (int)(totaldDuration + 0.5);
        if (seconds >= 63)
            pbVideoDuration.setProgress(63);
        else    
            pbVideoDuration.setProgress(seconds);

        // For 75 s the hint gets minute 1 and second 15.
        int minute = seconds / 60; 
        int second = seconds % 60;
        String timeHint = String.format(res.getString(R.string.fmtDurationHint), minute, second);
        tvHint2.setText(timeHint);

        int color = 0xFFFF0000;
        // Green up to 40 s, yellow below 59.9 s, and red from 59.9 s on; for example 48 s is
        // yellow.
        if (totaldDuration <= 40) {
            color = 0xFF00FF00;
        }
        else if (totaldDuration < 59.9) {
            color = 0xFFFFFF00;
        }
        pbVideoDuration.setProgressTintList(ColorStateList.valueOf(color));
    }

    private void dismissProgress()
    {
        // Nulled after it is dismissed, so calling this twice, or when auto pick never ran, does
        // nothing.
        if (progressDlg != null) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    private void autoPick()
    {
        // The dialog can't be cancelled; it goes away only through dismissProgress, when the
        // preview opens, thumbnail loading fails or the camera goes offline.
        progressDlg = ProgressDialog.show(this,
                null,
                getResources().getString(R.string.strAutoPicking),
                true, false);

        Handler handler = new Handler();
        // The handler is tied to the main looper, so the timer runs on the UI thread like the
        // camera callbacks.
        handler.postDelayed(new Runnable() {
            public void run() {
                autoPickWaitDone = true;
                tryAutoNext();
            }
        }, 3000);

        tryAutoPick();
    }

    private void onOrgThumbnailLoaded(CameraMedia media, Bitmap oriThumbnail)
    {
        // Every path drops one reference on the original thumbnail, to match each load that is
        // delivered.
        if (finished) {
            media.decOriThumbnailRef();
            return;
        }
        
        // After a failed load clears the auto-pick group, any loads that arrive later are just
        // released.
        if (SrcDateGroup.autoPickingGroup == null) {
            media.decOriThumbnailRef();
            return;
        }

        SrcDateGroup.autoPickingGroup.onOrgThumbnailLoaded(media, oriThumbnail);
        media.decOriThumbnailRef();
        // Goes on to the next thumbnail, or to the pick itself once all are loaded.
        tryAutoPick();
    }

    private void onFailedToLoadOrgThumbnail()
    {
        if (finished)
            return;

        dismissProgress();

        // Clearing the group stops auto pick. autoPickDone stays false, so the screen never opens
        // the preview by itself and the user goes on picking by hand.
        SrcDateGroup.autoPickingGroup = null;

        AlertDialog dlg = new AlertDialog.Builder(MPickActivity.this)
                .setMessage(R.string.failedToLoad4AutoPick)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false).show();

        LogSystem.e(TAG, "Cannot load original thumbnail, auto pick stopped.");
    }

    private void tryAutoPick()
    {
        SrcDateGroup group = SrcDateGroup.autoPickingGroup;

        // When a load has been started the method returns; the thumbnail callback calls this
        // method again, so thumbnails load one after another.
        if (group.loadNextOrgThumbnail()) {
            return;
        }

        // The group's choice becomes both the shared source list and the selector's selection.
        SrcDateGroup.srcList = group.autoPick();
        mediaSelector.setSelectedMediaList(SrcDateGroup.srcList);

        updateDuration();

        btnNext.setEnabled(true);
        tvbtnClear.setEnabled(true);

        autoPickDone = true;
        tryAutoNext();
    }

    private void tryAutoNext()
    {
        // Stops the timer or a late pick from opening the preview after the screen has closed or
        // the camera has gone offline.
        if (finished)
            return;

        if (autoPickWaitDone && autoPickDone) {
            dismissProgress();

            // Auto-picked items did not go through trySelect, so their start times and durations
            // are set here.
            for (int i = 0; i < mediaSelector.selectedMediaList.size(); i ++) {
                initSrcParameters(mediaSelector.selectedMediaList.get(i));
            }

            SrcDateGroup.srcList = SrcDateGroup.sortMediaList(mediaSelector.selectedMediaList);
            // The list is sorted by SrcDateGroup before cutScenes, and PreviewActivity receives
            // this same list object through its static setter.
            SrcMedia.cutScenes(SrcDateGroup.srcList);

            PreviewActivity.setSrcMediaList(SrcDateGroup.srcList);

            Intent intent = new Intent(this, PreviewActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    ///
    ///  common button handlers
    ///
    public void onBackClicked(View v)
    {
        // Result 0 is Activity.RESULT_CANCELED, which tells the caller nothing was chosen.
        releaseResources();
        setResult(0);
        finish();
    }

    public void onClearClicked(View v)
    {
        // Next and Clear are disabled straight away; updateDuration then resets the hints and the
        // bar because the selection is now empty.
        mediaSelector.clear();

        btnNext.setEnabled(false);
        tvbtnClear.setEnabled(false);
        updateDuration();
    }

    public void onNextClicked(View v)
    {
        // Same steps as the auto-pick path in tryAutoNext, started by the user. Parameters are set
        // again so each item has its default start time and duration before sorting.
        for (int i = 0; i < mediaSelector.selectedMediaList.size(); i ++) {
            initSrcParameters(mediaSelector.selectedMediaList.get(i));
        }

        SrcDateGroup.srcList = SrcDateGroup.sortMediaList(mediaSelector.selectedMediaList);
        SrcMedia.cutScenes(SrcDateGroup.srcList);

        PreviewActivity.setSrcMediaList(SrcDateGroup.srcList);

        Intent intent = new Intent(this, PreviewActivity.class);
        startActivityForResult(intent, 0);
    }
}
