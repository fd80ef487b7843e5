/*
 * Lists the media on the camera's SD card grouped by date, and routes the user to viewers,
 * picking, deleting and players. onCreate shows the tutorial on a first visit and leaves the
 * screen if the camera is offline. Otherwise it registers for camera events, sets up the browser
 * with MomentHeaderCell and MomentMediaCell, and fetches all media into the static SrcDateGroup
 * state that the child screens share. generatedFilePath is static: other screens set it through
 * setGeneratedFilePath, and onActivityResult reads it to pick a player from the returned result
 * code. Every exit path calls releaseResources, which unregisters the listener, leaves playback
 * mode and cleans SrcDateGroup, before it finishes.
 */
package com.obrorex.app.omiStudio.ui.moment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.SimpleCameraStatusListener;
import com.obrorex.app.omiStudio.ui.camera.CameraUiUtil;
import com.obrorex.app.omiStudio.ui.moment.common.CameraMediaBrowser;
import com.obrorex.app.omiStudio.ui.moment.delete.MDeleteActivity;
import com.obrorex.app.omiStudio.ui.moment.photoViewer.MPhotoViewerActivity;
import com.obrorex.app.omiStudio.ui.moment.pick.MPickActivity;
import com.obrorex.app.omiStudio.ui.moment.videoViewer.MVideoViewerActivity;
import com.obrorex.app.omiStudio.ui.play.FishEyeVideoPlayerActivity;
import com.obrorex.app.omiStudio.ui.play.PhotoPlayerActivity;
import com.obrorex.app.omiStudio.ui.play.ShareActivity;
import com.obrorex.app.omiStudio.ui.play.SquareVideoPlayerActivity;
import com.obrorex.app.omiStudio.ui.play.VideoPlayerActivity;
import com.obrorex.app.omiStudio.ui.tutorial.Tutorial;
import com.obrorex.ui.common.CommonUiUtil;

import java.util.List;

import org.json.JSONObject;

public class MMainActivity extends AppCompatActivity implements ResultCodes {
    private CameraMediaBrowser mediaBrowser;
    /**
     * True only between an onResume that passed its offline and empty checks and the next onPause.
     */
    private boolean isTopActivity = false;
    Camera camera;
    ImageView imgBatteryStatus;
    TextView tvBatteryStatus;
    /**
     * Static so another screen can store a file path before returning a result; onActivityResult
     * and shareSquareVideo read it to choose and feed a player.
     */
    private static String generatedFilePath;
    Tutorial tutorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_main);

        mediaBrowser = (CameraMediaBrowser)findViewById(R.id.mediaBrowser);
        imgBatteryStatus = (ImageView)findViewById(R.id.imgBatteryStatus);
        tvBatteryStatus = (TextView)findViewById(R.id.tvBatteryStatus);

        // 檢查是否第一次進入
        boolean enableCheckFirstOpen = getSharedPreferences("TUT", 0).getBoolean("cameraAlbum", true);
        AppSystem appSystem = (AppSystem) getApplicationContext();
        Boolean isFirstOpen = appSystem.getIsFirstOpen("cameraAlbum");
        if(enableCheckFirstOpen && isFirstOpen == null) {
            // 第一次進入時顯示教學
            tutorial = new Tutorial(this, 3, "cameraAlbum");

            // 更新狀態, 讓之後都不要出現
            appSystem.setIsFirstOpen("cameraAlbum", false);
        }

        // Pick and delete stay disabled until the fetch succeeds and finds media.
        findViewById(R.id.btnPickMedia).setEnabled(false);
        findViewById(R.id.btnDelete).setEnabled(false);

        camera = CameraSystem.getCamera();
        // When the camera is offline, the screen returns before registering the listener, and the
        // dialog ends it.
        if (!camera.isOnline()) {
            // 照相機不在線上
            onCameraOffline();
            return;
        }

        CameraSystem.registerListener(myCameraStatusListener);

        // Client height minus two 44 dp bars converted to pixels, rounded by adding 0.5 before the
        // int cast; for example, 1920 px at density 3 gives 1920 - 264 = 1656.
        int maxHeight = (int)(CommonUiUtil.getClientHeight() - Resources.getSystem().getDisplayMetrics().density * (44 + 44) + 0.5);
        mediaBrowser.setMaxHeight(maxHeight);
        mediaBrowser.setHeaderDPs(44);

        // supply adapter
        mediaBrowser.setAdapter(new CameraMediaBrowser.Adapter() {
            @Override
            public CameraMediaBrowser.HeaderCell newHeaderCell() {
                return new MomentHeaderCell(MMainActivity.this);
            }

            @Override
            public CameraMediaBrowser.MediaCell newMediaCell() {
                return new MomentMediaCell(MMainActivity.this);
            }
        });

        // fetch all medias
        camera.fetchAllMedias(new Camera.CameraGetFileOnDone() {
            @Override
            public void onDone(int result, List<CameraMedia> result2) {
                // A negative result is treated as the camera going offline.
                if (result < 0) {
                    // 照相機不在線上
                    onCameraOffline();
                }
                else {
                    // Fills SrcDateGroup.allDateGroups, which checkEmptySD inspects before the
                    // groups reach the browser.
                    SrcDateGroup.organizeDateGroups(result2);
                    if (checkEmptySD())
                        return;

                    mediaBrowser.setDateGroups(SrcDateGroup.allDateGroups);

                    findViewById(R.id.btnPickMedia).setEnabled(true);
                    findViewById(R.id.btnDelete).setEnabled(true);
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. That path releases the shared
     * state and finishes with -41000000, the same code onActivityResult passes up when a child
     * screen returns it.
     */
    private void onCameraOffline() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.cameraOfflineDuringEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
    protected void onDestroy() {
        // Drops the camera listener also when the screen is destroyed without its own
        // release, e.g. when it is recreated.
        CameraSystem.unregisterListener(myCameraStatusListener);
        super.onDestroy();
    }

    /**
     * The null check makes a second call skip unregistering. This also leaves the playback mode
     * that MomentManager.show entered before opening this screen, and clears the shared date
     * groups.
     */
    private void releaseResources() {
        if (myCameraStatusListener != null) {
            CameraSystem.unregisterListener(myCameraStatusListener);
            myCameraStatusListener = null;
        }
        CameraSystem.getCamera().leavePlaybackMode(null);

        SrcDateGroup.cleanup();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // observe camera status
    // ////////////////////////////////////////////////////////////////////////////////////////////
    SimpleCameraStatusListener myCameraStatusListener = new SimpleCameraStatusListener() {
        // Both online and offline events only refresh the battery icon and text.
        @Override
        public void detectCameraOnline(Camera camera) {
            CameraUiUtil.updateBatteryUi(camera, imgBatteryStatus, tvBatteryStatus, CameraUiUtil.BATTERY_STYLE.BLACK);
        }

        @Override
        public void detectCameraOffline(Camera camera) {
            CameraUiUtil.updateBatteryUi(camera, imgBatteryStatus, tvBatteryStatus, CameraUiUtil.BATTERY_STYLE.BLACK);
        }

        @Override
        public void cameraStatusUpdated() {
            updateBatteryStatus();
        }

        // Passes the media whose thumbnail arrived to the browser so that cell can redraw.
        @Override
        public void camerathumbnailLoaded(CameraMedia cameraMedia, Bitmap thumbnail) {
            mediaBrowser.thumbnailLoaded(cameraMedia);
        }
    };

    private void updateBatteryStatus() {
        CameraUiUtil.updateBatteryUi(camera, imgBatteryStatus, tvBatteryStatus, CameraUiUtil.BATTERY_STYLE.BLACK);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The offline and empty-card checks run again each time the screen returns to the front;
        // if either shows its dialog, isTopActivity stays false.
        if (!CameraSystem.getCamera().isOnline()) {
            onCameraOffline();
            return;
        }
        if (checkEmptySD())
            return;

        isTopActivity = true;
    }

    /**
     * Returns false while groups are null (not fetched yet) or non-empty. An empty list shows a
     * dialog that finishes with -41000001 and returns true, so callers stop their own work.
     */
    private boolean checkEmptySD() {
        if (SrcDateGroup.allDateGroups == null)
            return false;

        if (SrcDateGroup.allDateGroups.size() != 0)
            return false;

        // SD卡中沒有照片, 離開
        new AlertDialog.Builder(this)
                .setMessage(R.string.noMedia4Edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
    public void onPause() {
        super.onPause();
        isTopActivity = false;
    }

    /**
     * Back goes through the same release-and-finish path as the back button, with result 0.
     */
    public void onBackPressed() { onBackClicked(null); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child reporting the camera offline makes this screen release its state and pass the
        // same code up.
        if (resultCode == -41000000) {
            releaseResources();
            setResult(-41000000);
            finish();
        } else if (resultCode == 21000000) {
            // A path counts as square only when "square" appears after index 0. Such a path opens
            // the square player under request code 21100, and other paths open the regular video
            // player.
            if(generatedFilePath.indexOf("square") > 0) {
                SquareVideoPlayerActivity.setFilePath(generatedFilePath, null);
                Intent intent = new Intent(this, SquareVideoPlayerActivity.class);
                startActivityForResult(intent, 21100);
            } else {
                VideoPlayerActivity.setFilePath(generatedFilePath, 0, 1, false, null);
                Intent intent = new Intent(this, VideoPlayerActivity.class);
                startActivityForResult(intent, 0);
            }
        } else if(resultCode == 21000001) {
            // A photo result and a fisheye result open their players with generatedFilePath and
            // the same start arguments as the regular video player.
            PhotoPlayerActivity.setFilePath(generatedFilePath, 0, 1, false, null);
            Intent intent = new Intent(this, PhotoPlayerActivity.class);
            startActivityForResult(intent, 0);
        } else if(resultCode == 21000002) {
            FishEyeVideoPlayerActivity.setFilePath(generatedFilePath, 0, 1, false, null);
            Intent intent = new Intent(this, FishEyeVideoPlayerActivity.class);
            startActivityForResult(intent, 0);
        }
        else if (resultCode == 21000010) {
            // 回傳資料庫已更新
            mediaBrowser.setDateGroups(SrcDateGroup.allDateGroups);
        }

        // 方形影片播放後詢問是否分享
        if(requestCode == 21100) {
            // This runs for any result code that comes back from the square player request, after
            // the result-code branches above.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(R.string.shareConfirm);
            builder1.setCancelable(true);

            builder1.setNegativeButton(
                    R.string.cancel,
                    null);

            builder1.setPositiveButton(
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            shareSquareVideo();
                        }
                    });

            AlertDialog shareConfirmDialog = builder1.create();
            shareConfirmDialog.show();
        }

    }

    private void shareSquareVideo() {
        // Shares generatedFilePath as a square video; the file must still be the one the square
        // player just played.
        ShareActivity.setSource(generatedFilePath, ShareActivity.SHARE_MEDIA_TYPE.SHARE_MEDIA_TYPE_VIDEO_SQUARE, true);
        Intent intent = new Intent(this, ShareActivity.class);
        startActivity(intent);
    }


    // ////////////////////////////////////////////////////////////////////////////////////////////
    // util
    // ////////////////////////////////////////////////////////////////////////////////////////////
    public void openMedia(SrcMedia targetMedia) {
        // Opens the video or photo viewer by media type. A failure in the analytics call is
        // swallowed so it cannot block navigation.
        Intent intent;
        if (targetMedia.cameraMedia.isVideo()) {
            intent = new Intent(this, MVideoViewerActivity.class);
            try {
                AppSystem.getMixpanel().track("Moment grid page", new JSONObject().put("Action", "open video"));
            }catch(Exception e) {}
        } else {
            intent = new Intent(this, MPhotoViewerActivity.class);
            try {
                AppSystem.getMixpanel().track("Moment grid page", new JSONObject().put("Action", "open photo"));
            }catch(Exception e) {}
        }

        // Handed over through shared static state, set before the viewer starts so it can read it.
        SrcDateGroup.targetMedia = targetMedia;
        startActivityForResult(intent, 0);
    }

    public static void setGeneratedFilePath(String filePath) {
        generatedFilePath = filePath;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // UI Event handler
    // ////////////////////////////////////////////////////////////////////////////////////////////
    public void onBackClicked(View view) {
        releaseResources();
        setResult(0);
        finish();
    }

    public void onPickMediaClicked(View view) {
        try {
            AppSystem.getMixpanel().track("Moment grid page", new JSONObject().put("Action", "Manual Select"));
        }catch(Exception e) {};

        // Clears the shared autoPickingGroup before the pick screen opens for manual selection.
        SrcDateGroup.autoPickingGroup = null;
        Intent intent = new Intent(this, MPickActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onDeleteClicked(View view) {
        Intent intent = new Intent(this, MDeleteActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onHelpClicked(View view) {

        try{
            AppSystem.getMixpanel().track("cameraAlbum", new JSONObject().put("Action", "HelpInfo"));
        }catch(Exception e) {}

        // Help shows the tutorial again regardless of the first-visit flags.
        tutorial = new Tutorial(this, 3, "cameraAlbum");
    }

}
