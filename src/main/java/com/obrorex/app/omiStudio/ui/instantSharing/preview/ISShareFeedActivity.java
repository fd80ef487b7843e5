/*
 * Previews the first item of an instant-sharing set and lets the user edit it, share it or leave.
 * A non-null SrcDateGroup.srcList starts a new session: each SrcMedia is wrapped in an ISSrcMedia,
 * and InstantSharingManager builds the shareable media from that list. A null srcList resumes a
 * session, taking item 0 of the manager's existing sharing list. The edit and pan-length screens
 * get the same ISSrcMedia list through static setters and report back under one request code.
 * Internet-check results from InstantSharingManager's helper drive the Share button and a
 * connection banner, and offline results are rechecked until the screen is released.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.preview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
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
 * Implements the helper's listener so check results arrive in onInternetAccessCheckResult, which
 * may run after the screen has closed.
 */
public class ISShareFeedActivity extends AppCompatActivity implements ResultCodes, InternetAccessHelper.IAHelperListener {
    private final static String TAG = "ISShareFeedActivity";
    Context mContext;
    RelativeLayout loadingView;
    TextView tvLoading;
    Button btnShare;
    ISSquareVideoDisplayView isSquareVideoDisplayView;
    ImageView isSquarePhotoDisplayView;
    /**
     * Holds the same list object as SrcDateGroup.srcList once onCreate assigns it; it is not
     * copied.
     */
    private List<SrcMedia> allSrcMediaList = new ArrayList<>();
    /**
     * Wrapped sources in srcList order; the manager and every edit screen work on this list, and
     * index 0 is the item previewed and shared.
     */
    private List<ISSrcMedia> allISSrcMediaList = new ArrayList<>();

    /**
     * Used for both the audio/color and pan-length screens, so onActivityResult cannot tell which
     * one returned.
     */
    private final int REQ_EDIT = 900;

    CustomImageButton btnBack;
    CustomImageButton btnEditAudioColor;
    CustomImageButton btnAdjustPanLength;

    RelativeLayout internetCheckView;
    TextView tvInternetCheck;
    InternetAccessHelper iaHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_sharing_share_feed);

        mContext = this;

        loadingView = (RelativeLayout) findViewById(R.id.loadingView);
        tvLoading = (TextView) findViewById(R.id.tvLoading);

        btnShare = (Button) findViewById(R.id.btnShare);

        isSquareVideoDisplayView = (ISSquareVideoDisplayView) findViewById(R.id.squareVideoDisplayView);
        isSquarePhotoDisplayView = (ImageView) findViewById(R.id.squarePhotoDisplayView);

        btnBack = (CustomImageButton) findViewById(R.id.btnBack);
        btnEditAudioColor = (CustomImageButton) findViewById(R.id.btnEditAudioColor);
        btnAdjustPanLength = (CustomImageButton) findViewById(R.id.btnAdjustPanLength);

        internetCheckView = (RelativeLayout) findViewById(R.id.internetCheckView);
        tvInternetCheck = (TextView) findViewById(R.id.tvInternetCheck);

        iaHelper = new InternetAccessHelper(mContext);
        iaHelper.registerListener(this);

        // Shows the connection type at once, before any check result has arrived.
        String currentConnection = iaHelper.getConnectionType();
        String connectionInfo = getResources().getString(R.string.currentConnection, currentConnection);
        tvInternetCheck.setText(connectionInfo);

        if (SrcDateGroup.srcList != null) {
            allSrcMediaList = SrcDateGroup.srcList;

            for (int i = 0 ; i < allSrcMediaList.size() ; i++) {
                SrcMedia src = allSrcMediaList.get(i);
                allISSrcMediaList.add(new ISSrcMedia(src));
            }

            ViewGroup rootView = (ViewGroup) findViewById(R.id.rootView);

            // Only a currentIndex of 0 previews the first mixed item; any other value cancels
            // downloads, removes sharing files and closes the screen.
            InstantSharingManager.getManager().prepareISMediaList(this, rootView, allISSrcMediaList, new InstantSharingManager.PrepareISMediaOnDone() {
                @Override
                public void onDone(int currentIndex, List<InstantSharingMedia> mixedMediaList) {
                    if (currentIndex == 0) {
                        prepareMedia(mixedMediaList.get(0));
                    } else {
                        releaseResource();
                        finish();
                    }
                }
            });

        } else {
            // Resuming a previous sharing session: show the already prepared media
            InstantSharingMedia isMedia = (InstantSharingMedia) InstantSharingManager.getManager().getSharingMediaList().get(0);

            // When resuming, the manager's sharing list must already hold at least one item, or
            // get(0) throws.
            prepareMedia(isMedia);

            CommonUiUtil.showAlertDlg(this, R.string.resumeISSharingMsg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        iaHelper.checkInternetAccess();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops video playback whenever the screen leaves the foreground.
        isSquareVideoDisplayView.clickPause();
    }

    @Override
    protected void onDestroy() {
        // Makes later internet-check callbacks no-ops so the retry chain ends with the screen.
        isReleased = true;

        super.onDestroy();
    }

    boolean canIgnoreCameraOffline = false;
    /**
     * Shows the photo view or the video view by media type and then starts a fresh internet check.
     * Called for the first preview and again after an edit screen is cancelled.
     */
    private void prepareMedia(InstantSharingMedia isMedia) {

        canIgnoreCameraOffline = true;

        // Edit buttons are only made visible for a new session. When resuming, they stay hidden as
        // the layout starts them.
        if (SrcDateGroup.srcList != null) {
            btnAdjustPanLength.setVisibility(View.VISIBLE);
            btnEditAudioColor.setVisibility(View.VISIBLE);
        }

        if (isMedia.mediaType == InstantSharingMedia.IS_MEDIA_TYPE.IS_MEDIA_TYPE_VIDEO) {
            isSquarePhotoDisplayView.setVisibility(View.GONE);

            // Only the photo view is hidden here; the video view keeps whatever visibility it
            // already has.
            isSquareVideoDisplayView.prepareMedia(isMedia.localPath);

        } else {

            File photoFile = new File(isMedia.localPath);
            // A missing photo file leaves the photo view as it was, so an earlier image or hidden
            // state remains.
            if (photoFile.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(photoFile.getAbsolutePath());

                isSquarePhotoDisplayView.setImageBitmap(bm);
                isSquarePhotoDisplayView.setVisibility(View.VISIBLE);
            }
        }

        // The new result re-enables or disables Share for the media now shown.
        iaHelper.checkInternetAccess();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Hides the overlay that the edit handlers show, whatever request or result comes back.
        loadingView.setVisibility(View.GONE);

        if (requestCode == REQ_EDIT) {
            // Only a cancelled edit rebuilds item 0 from allISSrcMediaList; any other result keeps
            // the current preview.
            if (resultCode == RESULT_CANCELED) {

                ViewGroup rootView = (ViewGroup) findViewById(R.id.rootView);

                InstantSharingManager.getManager().updateISMedia(this, rootView, 0, allISSrcMediaList, new InstantSharingManager.UpdateISMediaOnDone() {
                    @Override
                    public void onDone(int err, int index, InstantSharingMedia isMedia) {
                        // A non-zero err keeps the previous preview on screen.
                        if (err == 0) {
                            prepareMedia(isMedia);
                        }
                    }
                });
            }
        }
    }

    /**
     * Set by releaseResource and onDestroy, and read by onInternetAccessCheckResult to ignore late
     * results.
     */
    boolean isReleased = false;
    public void releaseResource() {

        isReleased = true;

        // Cancels camera downloads first and then deletes the prepared sharing files.
        CameraSystem.getCamera().cancelAllDownloads();

        InstantSharingManager.getManager().removeSharingFiles();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends the hardware back key through the same path as the on-screen back button and
        // consumes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClicked(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackClicked(View v) {

        // A resumed session closes at once. A new session asks for confirmation only when the
        // camera is offline, and choosing Cancel, which has no listener, keeps the screen open.
        if (InstantSharingManager.getManager().isResuming()) {
            releaseResource();
            finish();
        } else {
            if (CameraSystem.getCamera().isOnline() == false) {
                CommonUiUtil.showAlertDlg(this,
                        R.string.backNoOmiCamMsg,
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                releaseResource();
                                finish();
                            }
                        },
                        R.string.cancel,
                        null);
            } else {
                releaseResource();
                finish();
            }
        }
    }

    public void onShareClicked(View v) {
        InstantSharingManager manager = InstantSharingManager.getManager();
        // Always shares item 0 of the manager's list, passing index 0.
        InstantSharingMedia isMedia = (InstantSharingMedia) manager.getSharingMediaList().get(0);
        manager.shareMedia(isMedia, this, 0);
    }

    public void onEditAudioColorClicked(View v) {
        loadingView.setVisibility(View.VISIBLE);

        // Chooses the editor. With two or more sources, ISEditAudioColorActivity2 opens. With
        // exactly one source, a video opens ISEditAudioColorActivity and a photo opens
        // ISEditAudioColorActivity2. An empty list would make get(0) throw an
        // IndexOutOfBoundsException.
        if (allISSrcMediaList.size() > 1) {
            ISEditAudioColorActivity2.setAllISSrcMediaList(allISSrcMediaList);
            startActivityForResult(new Intent(this, ISEditAudioColorActivity2.class), REQ_EDIT);

        } else {
            if (allISSrcMediaList.get(0).cameraMedia.isVideo()) {
                ISEditAudioColorActivity.setAllISSrcMediaList(allISSrcMediaList);
                startActivityForResult(new Intent(this, ISEditAudioColorActivity.class), REQ_EDIT);
            } else {
                ISEditAudioColorActivity2.setAllISSrcMediaList(allISSrcMediaList);
                startActivityForResult(new Intent(this, ISEditAudioColorActivity2.class), REQ_EDIT);
            }
        }
    }

    public void onAdjustPanLengthClicked(View v) {
        loadingView.setVisibility(View.VISIBLE);

        // The list must be handed over before the activity starts, because the pan-length screen
        // reads it from a static field and not from the Intent.
        ISAdjustPanLengthActivity.setAllISSrcMediaList(allISSrcMediaList);
        startActivityForResult(new Intent(this, ISAdjustPanLengthActivity.class), REQ_EDIT);
    }

    public void onInternetCheckClicked(View v) {

        // Opens the system Wi-Fi settings only while the helper reports no access; a tap while
        // online does nothing.
        if (iaHelper.canInternetAccess() == false) {
            CommonUiUtil.gotoSystemWifiSetting2(this);
        }
    }

    public void onLoadingViewBackgroundClicked(View v) {
        // 아무일도 없음으로써 아래 레이아웃을 가린다.
    }

    @Override
    public void onInternetAccessCheckResult(boolean canInternetAccess) {

        // Once released, a result changes nothing and schedules no further check, which ends the
        // retry chain.
        if (isReleased) return;

        String currentConnection = iaHelper.getConnectionType();
        String connectionInfo = getResources().getString(R.string.currentConnection, currentConnection);
        tvInternetCheck.setText(connectionInfo);
        // Share is enabled only while the latest check reports internet access.
        btnShare.setEnabled(canInternetAccess);

        if (canInternetAccess) {
            Handler handler = new Handler(Looper.getMainLooper());
            // When online, the banner stays visible for 2000 ms, showing the connection type, and
            // then hides.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    internetCheckView.setVisibility(View.GONE);
                }
            }, 2000);
        } else {
            // The banner stays visible for the whole time the connection is offline.
            internetCheckView.setVisibility(View.VISIBLE);

            // Retry the check periodically until internet access is available
            Handler handler = new Handler(Looper.getMainLooper());
            // Schedules another check in 10000 ms. Its result comes back to this method, so the
            // check repeats every 10 seconds until access returns or isReleased is set.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    iaHelper.checkInternetAccess();
                }
            }, 10000);
        }
    }
}
