/*
 * Lets the user pick camera media, grouped by date, and delete them from the camera. A camera
 * status listener registered in onCreate passes loaded thumbnails to the selector. It raises the
 * offline dialog only while isTopActivity is set, which onResume sets and onPause clears. Each
 * selection change refreshes the title and the Delete button. Delete first asks for confirmation,
 * then calls doDelete. On success doDelete also removes the media from the shared
 * SrcDateGroup.allDateGroups and hands that list back to the selector. Both ways out, back and the
 * offline dialog, unregister the listener through releaseResources before finish() and set a
 * result code.
 */
package com.obrorex.app.omiStudio.ui.moment.delete;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.moment.common.PreviewCameraPhotoView;
import com.obrorex.app.omiStudio.ui.moment.common.PreviewCameraVideoView;
import com.obrorex.ui.common.CommonUiUtil;

import java.util.ArrayList;
import java.util.List;

public class MDeleteActivity extends AppCompatActivity implements ResultCodes{
    private CameraSystem.CameraStatusListener myCameraStatusListener = null;

    /**
     * True only from an onResume that found the camera online until the next onPause. It keeps the
     * listener from showing the offline dialog while another screen is in front.
     */
    private boolean isTopActivity = false;
    /**
     * Set after the first successful removal and never cleared. onBackClicked uses it to choose
     * the result code.
     */
    private boolean isAnyMediaRemoved = false;
    /**
     * Non-null while a full-screen photo preview is laid over the list. Back closes it instead of
     * leaving the activity.
     */
    private PreviewCameraPhotoView previewPhotoView = null;
    private PreviewCameraVideoView previewVideoView = null;

    private MDCameraMediaSelector mediaSelector;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_delete);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        mediaSelector = (MDCameraMediaSelector)findViewById(R.id.mediaSelector);

        myCameraStatusListener = new SimpleCameraStatusListener() {
            @Override
            public void detectCameraOffline(Camera currentCamera) {
                if(isTopActivity){
                    onCameraOffline();
                }
            }
            @Override
            public void camerathumbnailLoaded(CameraMedia media, Bitmap bmp){
                mediaSelector.thumbnailLoaded(media);
            }
        };
        // The listener is unregistered in releaseResources, which both exit paths (back and the
        // offline dialog) call before finish(), and which onDestroy also calls.
        CameraSystem.registerListener(myCameraStatusListener);
        int clientHeight = CommonUiUtil.getClientHeight();
        final float dpRatio = Resources.getSystem().getDisplayMetrics().density;
        // Subtracts 68 dp in pixels and rounds to nearest. For example, clientHeight 1920 at
        // density 3 gives 1920 - 204 + 0.5 = 1716.5, which becomes 1716.
        int recyclerViewHeight = (int)(clientHeight - 68*dpRatio + 0.5); //convert top option bar & bottom bar dp to pixel value
        mediaSelector.setMaxHeight(recyclerViewHeight);

        mediaSelector.setSelectAdapter(new MDCameraMediaSelector.SelectAdapter(){
            @Override
            public void selectedListChanged(){
                updateTitleAndDelButton();
            }
            @Override
            public void openViewer(SrcMedia media){
                if (media.cameraMedia.isPhoto()){
                    previewPhotoView = new PreviewCameraPhotoView(MDeleteActivity.this, media);
                    // -1 is MATCH_PARENT for both width and height, so the preview covers the
                    // whole content area above the list.
                    LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(-1, -1);
                    addContentView(previewPhotoView, lParam);
                }
                else{
                    previewVideoView = new PreviewCameraVideoView(MDeleteActivity.this, media);
                    LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(-1, -1);
                    addContentView(previewVideoView, lParam);
                }
            }
            @Override
            public boolean trySelect(SrcMedia mediaToSelect){
                return true; //always allow select for remove
            }
        });

        mediaSelector.setByFullVideo(true);
        // The selector shows the shared static date groups; doDelete mutates that same list and
        // sets it again to refresh.
        mediaSelector.setDateGroups(SrcDateGroup.allDateGroups);
    }
    private void releaseResources(){
        CameraSystem.unregisterListener(myCameraStatusListener);
    }
    @Override
    protected void onDestroy(){
        releaseResources();
        super.onDestroy();
    }
    private void updateTitleAndDelButton(){
        // Example: 0 selected shows select0Moments and disables Delete; 1 shows select1Moment; 5
        // formats selectNMoments with 5.
        int totalSelected = mediaSelector.selectedMediaList.size();
        if (totalSelected==0){
            tvTitle.setText(getResources().getString(R.string.select0Moments));
        }
        else if (totalSelected==1){
            tvTitle.setText(getResources().getString(R.string.select1Moment));
        }
        else{
            tvTitle.setText(getResources().getString(R.string.selectNMoments, totalSelected));
        }
        enableDelete(totalSelected!=0);
    }
    @Override
    protected void onResume(){
        super.onResume();
        // The listener ignores offline events while paused, so this check catches a camera lost in
        // the meantime. isTopActivity stays false here, so the listener cannot raise a second
        // dialog.
        if (!CameraSystem.getCamera().isOnline()){
            onCameraOffline();
        }
        else{
            isTopActivity = true;
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        isTopActivity = false;
    }
    private void onCameraOffline(){
        new AlertDialog.Builder(MDeleteActivity.this)
                .setMessage(R.string.cameraOfflineDuringEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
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
    public void onBackPressed() {
        // Back closes a photo preview first, then a video preview, and only leaves the activity
        // when neither is open.
        if (previewPhotoView!=null){
            previewPhotoView.releaseAndRemoveFromParent();
            previewPhotoView = null;
        }
        else if (previewVideoView!=null){
            previewVideoView.releaseAndRemoveFromParent();
            previewVideoView = null;
        }
        else{
            //can NOT use "super" because we MUST release resouces
            onBackClicked(null);
        }
    }
    //////////////////////////////////////
    //implementation of OnClick handler
    //////////////////////////////////////
    private void enableDelete(boolean enable){
        Button btnDelete = (Button)findViewById(R.id.btnDelete);
        btnDelete.setEnabled(enable);
        // ARGB colours: opaque red when enabled, opaque light grey when disabled.
        btnDelete.setTextColor(enable?0xFFFF0000:0xFFBFBFBF);
    }
    public void onBackClicked(View v){
        releaseResources();
        // Reports the code 21000010 if anything was removed during this visit, otherwise
        // RESULT_CANCELED.
        setResult(isAnyMediaRemoved?21000010:RESULT_CANCELED);
        finish();
    }
    private void doDelete(){
        // removeMedias takes camera-side objects, so the CameraMedia inside each selected SrcMedia
        // is collected.
        final ArrayList<CameraMedia> mediaList = new ArrayList<CameraMedia>();
        for(SrcMedia sm: mediaSelector.selectedMediaList){
            mediaList.add(sm.cameraMedia);
        }
        final ProgressDialog progressDlg = CommonUiUtil.showWaitingView(this);
        //remove photo list
        CameraSystem.getCamera().removeMedias(mediaList, new CameraDefines.CameraGeneraOnDone() {
            @Override
            public void onDone(int errCode){
                // The waiting dialog is dismissed on both success and failure.
                progressDlg.dismiss();
                // A negative errCode counts as failure. The selection and date groups are left
                // untouched, so the user can try again.
                if(errCode<0){
                    CommonUiUtil.showInfoDlg(MDeleteActivity.this, R.string.cameraCmdFailed);
                    return;//fail
                }

                isAnyMediaRemoved = true;
                //remove from date groups
                SrcDateGroup.removeMediaList(mediaSelector.selectedMediaList);
                mediaSelector.selectedMediaList.clear();
                mediaSelector.setDateGroups(SrcDateGroup.allDateGroups); //to reflect change & refresh
                updateTitleAndDelButton();

                // When the last group is gone it leaves at once. isAnyMediaRemoved is already
                // true, so the removed result code is reported.
                if (SrcDateGroup.allDateGroups.size()==0){
                    onBackClicked(null); //if no remaining moments, go back
                }
            }
        });
    }
    public void onDeleteClicked(View v){
        AlertDialog.Builder aDlgBuilder = new AlertDialog.Builder(this);
        int countTotal = mediaSelector.selectedMediaList.size();
        // Plural wording is used only for two or more; any smaller count gets the single-moment
        // title and message.
        if (countTotal>1){
            aDlgBuilder.setTitle(String.format(getResources().getString(R.string.fmtTitleDeletePromptNM), countTotal))
                    .setMessage(R.string.deletePromptNM);
        }
        else{
            aDlgBuilder.setTitle(R.string.titleDeletePrompt1M)
                    .setMessage(R.string.deletePrompt1M);
        }
        aDlgBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.DELETE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Deletion happens only on this confirm. The Cancel button has a null
                        // listener and just closes the dialog.
                        doDelete();
                    }
                })
                .show();
    }
}
