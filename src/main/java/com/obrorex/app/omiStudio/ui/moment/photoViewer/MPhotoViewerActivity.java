/*
 * Shows one camera photo as an interactive 360° view, and saves either a full panorama or a flat
 * snapshot of the current view. onCreate takes the media handed over through
 * SrcDateGroup.targetMedia and starts downloading its preview files. When they are local,
 * prepareMedia dewarps the preview into a 4096×2048 panorama and passes its pixels to the GL
 * renderer. The renderer reports angle and overture changes back, and these redraw the rotating
 * radar icon. releaseResource sets gl360Render to null, and the download and save callbacks check
 * for that so they do nothing once the screen is closing.
 */
package com.obrorex.app.omiStudio.ui.moment.photoViewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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
import com.obrorex.app.omiStudio.ui.moment.MMainActivity;
import com.obrorex.app.omiStudio.ui.moment.SrcDateGroup;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.util.GL360Render;
import com.obrorex.app.omiStudio.ui.util.GL360SurfaceView;
import com.obrorex.app.omiStudio.ui.util.SnapshotGenerator;
import com.obrorex.support._360.Dewarp360;
import com.obrorex.support._360.MS360CircleInfo;
import com.obrorex.support._360.MS360FileUtil;
import com.obrorex.support._360.Photo360Util;
import com.obrorex.support._360.VideoRotationFeeder;
import com.obrorex.ui.common.CustomImageButton;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Implements GL360RenderListener so the renderer can call onAngleChanged and onOvertureChanged as
 * the user drags or zooms the view.
 */
public class MPhotoViewerActivity extends AppCompatActivity implements ResultCodes, GL360Render.GL360RenderListener{

    private SrcMedia media;



    CustomImageButton btnBack, btnSave;

    GL360Render gl360Render;
    GL360SurfaceView gl360SurfaceView;
    ImageView ivRotateAngle, ivOMISwitch;
    RelativeLayout loadingView;
    TextView tvLoading;
    Context mContext;
    private CameraSystem.CameraStatusListener myCameraStatusListener = null;
    /**
     * Set in onResume only when the camera is online and cleared in onPause, so the offline
     * callback shows its dialog only while this screen is in front.
     */
    private boolean isTopActivity = false;

    /**
     * Holds the dewarped panorama pixels whose backing array is handed to the renderer.
     */
    ByteBuffer imageBuffer = null;
    Bitmap dewarpBitmap;
    /**
     * Set by save and snapshot so onBackPressed ignores the back key until the work finishes.
     */
    boolean isSaving = false;

    /**
     * Icon bitmaps and pixel geometry shared by onAngleChanged and onOvertureChanged; overture
     * changes replace them, and angle changes reuse them.
     */
    Bitmap originalAngleImage, scaledAngleImage;
    int iconX, iconY, iconW, iconH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_photo_viewer);

        // Takes the static handoff and clears it so a later screen cannot pick up the same media
        // by mistake.
        media = SrcDateGroup.targetMedia;
        SrcDateGroup.targetMedia = null;

        mContext = this;
        loadingView = findViewById(R.id.loadingView);
        tvLoading = findViewById(R.id.tvLoading);

        ivOMISwitch = findViewById(R.id.ivOMISwitch);
        // The toggle mirrors the process-wide VideoRotationFeeder flag, so it shows the last
        // choice made on any screen.
        if (VideoRotationFeeder.isUsingEye()) {
            ivOMISwitch.setImageResource(R.drawable.toggle_on);
        } else {
            ivOMISwitch.setImageResource(R.drawable.toggle_off);
        }

        ivRotateAngle = findViewById(R.id.ivRotateAngle);
        ivRotateAngle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gl360Render.resetAngle();
            }
        });


        btnBack = findViewById(R.id.btnBack);
        btnSave = findViewById(R.id.btnSave);

        gl360SurfaceView = findViewById(R.id.gl360SurfaceView);
        gl360Render = new GL360Render(mContext, gl360SurfaceView, GL360Render.GL360ColorSpace.GL360_RGBA);
        gl360Render.registerListener(this);
        gl360SurfaceView.setEGLContextClientVersion(2);
        gl360SurfaceView.setRenderer(gl360Render);
        // Frames are drawn only when the renderer asks for a redraw, not continuously.
        gl360SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Icon geometry is given in dp and converted to pixels; at density 2 the icon is 28×16 px
        // drawn at (30, 20) inside an 88 px square.
        float density = getResources().getDisplayMetrics().density;
        iconW = (int)(14.0f * density);
        iconH = (int)(8.0f * density);
        iconX = (int)(15.0f * density);
        iconY = (int)(10.0f * density);
        originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
        scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        // Draws the first icon at angle 0; this needs scaledAngleImage and ivRotateAngle, both set
        // above.
        onAngleChanged(0.0f);

        // register camera listener
        myCameraStatusListener = new SimpleCameraStatusListener() {
            @Override
            public void detectCameraOffline(Camera camera) {
                if (isTopActivity) onCameraOffline();
            }
        };
        // The listener is removed both in releaseResource and in onDestroy.
        CameraSystem.registerListener(myCameraStatusListener);

        tvLoading.setText(getString(R.string.downloading) + "...0%");
        // The returned code tells whether a download started; RESULT_NO_NEED_DOWNLOAD is handled
        // after this call.
        int ret = media.cameraMedia.downloadPreFiles(new CameraMedia.DownloadProgress() {
            @Override
            public void onUpdate(float progress) {
                // Progress is a fraction that becomes a whole percent, e.g. 0.375 shows "...37%".
                String content = String.format("%s...%d%%", getString(R.string.downloading), (int)(progress * 100));
                tvLoading.setText(content);
            }

            @Override
            public void onDone(int result, CameraMedia media) {

                // A null renderer means releaseResource already ran, so a download that finishes
                // late is ignored.
                if (gl360Render == null) return;

                loadingView.setVisibility(View.GONE);
                tvLoading.setText("");
                // Only result 0 loads the image; any other result hides the loading view and
                // leaves the viewer empty.
                if (result == 0) {
                    prepareMedia(media.getPreFile(), media.getEyeFile());
                }
            }
        });

        // files are already available locally
        if (ret == RESULT_NO_NEED_DOWNLOAD) {
            loadingView.setVisibility(View.GONE);
            tvLoading.setText("");
            prepareMedia(media.cameraMedia.getPreFile(), media.cameraMedia.getEyeFile());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // When the camera is already offline the dialog appears and isTopActivity stays false.
        if (!CameraSystem.getCamera().isOnline()) onCameraOffline();
        else isTopActivity = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isTopActivity = false;
    }

    private void onCameraOffline() {
        // The dialog cannot be cancelled, so leaving is only possible through OK, which releases
        // resources and finishes with this screen's own result code.
        new AlertDialog.Builder(MPhotoViewerActivity.this)
                .setMessage(R.string.cameraOfflineDuringEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
     * Decodes the preview, reads rotation data from the eye file, dewarps, and loads the result
     * into the renderer. It runs on the UI thread and is run again by the OMI switch. The save
     * button becomes visible even when decoding fails and nothing is shown.
     */
    private void prepareMedia(String preFile, String eyeFile) {
        btnSave.setVisibility(View.VISIBLE);
        Bitmap sourceBitmap = BitmapFactory.decodeFile(preFile);
        if (sourceBitmap == null) return;

        // Rotation data for index 0 is read and the feeder is released right away; only the
        // resulting array is kept.
        VideoRotationFeeder feeder = new VideoRotationFeeder(eyeFile);
        feeder.prepareFilteredRotationData(0);
        double[][] rotationSeries = feeder.getRotationData(0);
        feeder.releaseResources();

        MS360CircleInfo circleInfo = new MS360CircleInfo();
        // A negative result means the file held no circle info, so it is estimated from the bitmap
        // itself.
        int res = MS360FileUtil.getMS360CircleInfo(preFile, circleInfo);
        if (res < 0) Photo360Util.getTypicalMS360CircleInfo(sourceBitmap, circleInfo);

        // The output is a 4096×2048 panorama, width twice the height; the sizes used by the
        // buffer, renderer and snapshot must match it.
        dewarpBitmap = Dewarp360.dewarp(sourceBitmap, circleInfo, rotationSeries,4096, 2048);

        // 33554432 equals 4096 × 2048 × 4, four bytes for each panorama pixel.
        imageBuffer = ByteBuffer.allocate(33554432);
        dewarpBitmap.copyPixelsToBuffer(imageBuffer);

        gl360Render.setRawDataRGB(imageBuffer.array(), 4096, 2048);

        // Only the source is recycled; dewarpBitmap is kept because the snapshot task reads it.
        sourceBitmap.recycle();
    }

    @Override
    protected void onDestroy() {
        // Drops the camera listener also when the screen is destroyed without its own
        // release, e.g. when it is recreated.
        CameraSystem.unregisterListener(myCameraStatusListener);
        super.onDestroy();
    }

    /**
     * Recycles the panorama, stops camera callbacks and downloads, then releases the renderer.
     * Setting gl360Render to null is the signal that the pending download and save callbacks
     * check.
     */
    private void releaseResource() {
        if (dewarpBitmap != null) dewarpBitmap.recycle();

        CameraSystem.unregisterListener(myCameraStatusListener);
        CameraSystem.getCamera().cancelAllDownloads();
        gl360Render.releaseResource();
        gl360Render = null;

        imageBuffer = null;

    }

    @Override
    public void onAngleChanged(float angle) {
        // Draws into a 44 dp square whose center is 22 dp; at density 3 that is a 132 px square
        // rotated about (66, 66).
        float density = getResources().getDisplayMetrics().density;
        int bitmapSize = (int)(44.0f * density);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The icon is first placed unrotated in one square, and that square is then drawn rotated
        // into a second one, so the icon turns about the square's center rather than its own
        // corner.
        Bitmap fixBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(fixBitmap);
        canvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        int halfSize = (int)(22.0f * density);
        matrix.setRotate(angle, halfSize, halfSize);

        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawBitmap(fixBitmap, matrix, paint);
        ivRotateAngle.setImageBitmap(bitmap);
    }

    @Override
    public void onOvertureChanged(float angle, int overture) {

        float density = getResources().getDisplayMetrics().density;
        int bitmapSize = (int)(44.0f * density);
        int halfSize = (int)(22.0f * density);

        // Overture picks the icon: 15 and above is wide, 4 to 14 normal, below 4 narrow. Each
        // keeps the icon centered, since x + w/2 is 22 dp in every case (12+10, 15+7, 18+4).
        if (overture >= 15) {
            iconW = (int)(20.0f * density);
            iconH = (int)(8.0f * density);
            iconX = (int)(12.0f * density);
            iconY = (int)(10.0f * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_wide);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        } else if (overture >= 4) {
            iconW = (int)(14.0f * density);
            iconH = (int)(8.0f * density);
            iconX = (int)(15.0f * density);
            iconY = (int)(10.0f * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        } else {
            iconW = (int)(8.0f * density);
            iconH = (int)(8.0f * density);
            iconX = (int)(18.0f * density);
            iconY = (int)(10.0f * density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_narrow);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap fixBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(fixBitmap);
        canvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        matrix.setRotate(angle, halfSize, halfSize);

        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawBitmap(fixBitmap, matrix, paint);
        ivRotateAngle.setImageBitmap(bitmap);
    }

    @Override
    public void onBackPressed() {

        // Back does nothing while a save or snapshot is in progress.
        if (isSaving) return;

        onBackClicked(null);

    }

    public void onLoadingViewBackgroundClicked(View v) {

    }

    public void onBackClicked(View v) {
        // Cancelling releases everything and returns RESULT_CANCELED to the caller.
        releaseResource();
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onOMISwitchClicked(View v) {
        // prepareMedia runs synchronously below; the overlay is then kept up for a fixed 1000 ms
        // after it returns.
        loadingView.setVisibility(View.VISIBLE);
        if (VideoRotationFeeder.isUsingEye()) {
            VideoRotationFeeder.enableToUseEye(false);
            ivOMISwitch.setImageResource(R.drawable.toggle_off);
        } else {
            VideoRotationFeeder.enableToUseEye(true);
            ivOMISwitch.setImageResource(R.drawable.toggle_on);
        }
        prepareMedia(media.cameraMedia.getPreFile(), media.cameraMedia.getEyeFile());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        }, 1000);
    }

    public void onSaveClicked(View v) {
        // Analytics errors are swallowed so tracking can never stop the save.
        try{AppSystem.getMixpanel().track("Moment photo page",new JSONObject().put("Action","save"));}catch (Exception e){}
        isSaving = true;
        btnBack.setEnabled(false);
        btnSave.setEnabled(false);
        tvLoading.setText("");
        loadingView.setVisibility(View.VISIBLE);

        // The name up to its last dot gets ".JPG". If that file exists, "-1", "-2", and so on are
        // tried, e.g. P1.JPG then P1-1.JPG. The media name needs a dot.
        Holder<String> mediaPath = new Holder<>();
        StorageUtil.getTargetMediaPath(mContext, false, 4096, mediaPath);
        String fileName = media.cameraMedia.getName();

        String shortName = fileName.substring(0, fileName.lastIndexOf("."));
        String basicPath = mediaPath.get() + "/" + shortName;

        final String extension = ".JPG";
        String targetPath = basicPath + extension;
        File targetFile = new File(targetPath);

        int count = 1;

        while (targetFile.exists()) {
            targetPath = String.format("%s-%d%s", basicPath, count++, extension);
            targetFile = new File(targetPath);
        }

        final String finalPath = targetPath;

        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // The background dewarp uses the original full file, not the preview, at the same
                // 4096×2048 size; the path is then passed to MMainActivity.
                Photo360Util.dewarp360Photo(mContext, media.cameraMedia.getOriFile(), media.cameraMedia.getEyeFile(), finalPath, 4096, 2048);
                MMainActivity.setGeneratedFilePath(finalPath);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Skips the finish when the screen was already released, e.g. by the offline
                // dialog.
                if (gl360Render == null) return;
                releaseResource();
                // Reports that a file was produced, with a code distinct from RESULT_CANCELED.
                setResult(21000001);
                finish();
            }
        };

        task.execute();
    }

    public void onSnapshotClicked(View v) {
        try{AppSystem.getMixpanel().track("Moment photo page",new JSONObject().put("Action","snapshot"));}catch (Exception e){}
        isSaving = true;
        btnBack.setEnabled(false);
        btnSave.setEnabled(false);
        loadingView.setVisibility(View.VISIBLE);
        // The snapshot copies the current view parameters now, so later gestures do not change the
        // frame being rendered. It needs dewarpBitmap from prepareMedia.
        new GenSnapshotTask(dewarpBitmap, gl360Render.overture, gl360Render.fingerRotationX, gl360Render.fingerRotationY).execute(new Bitmap[]{});
    }




    /**
     * Writes the snapshot as a JPEG at quality 90 into an OMISnapshot subfolder, with a
     * "_snapshot" suffix and the same numbering as save. It then asks the media scanner to index
     * the file and restores the buttons. It runs on the UI thread.
     */
    private void saveBitmapToFile(Bitmap bitmap) {

        Holder<String> mediaPath = new Holder<>();
        StorageUtil.getTargetMediaPath(mContext, false, 4096, mediaPath);
        String fileName = media.cameraMedia.getName();

        String shortName = fileName.substring(0, fileName.lastIndexOf("."));
        String basicPath = mediaPath.get() + "/OMISnapshot";
        File folder = new File(basicPath);
        if (!folder.exists()) folder.mkdir();
        basicPath = basicPath + "/" + shortName + "_snapshot";

        final String extension = ".JPG";
        String targetPath = basicPath + extension;
        File targetFile = new File(targetPath);

        int count = 1;

        while (targetFile.exists()) {
            targetPath = String.format("%s-%d%s", basicPath, count++, extension);
            targetFile = new File(targetPath);
        }

        FileOutputStream ostream;

        File file = new File(targetPath);
        try {
            ostream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
            ostream.close();
        } catch (FileNotFoundException fnfe) {
            Log.d("TAG", "File not found: " + fnfe.getMessage());
        } catch (IOException ioe) {
            Log.d("TAG", "Error accessing file: " + ioe.getMessage());
        } finally {
            // The bitmap is recycled whether or not the write succeeded, so the caller must not
            // use it afterwards.
            bitmap.recycle();
        }

        // The scan broadcast lets gallery apps see the new file without a rescan of the whole
        // storage.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);

        mContext.sendBroadcast(intent);
        isSaving = false;
        btnBack.setEnabled(true);
        btnSave.setEnabled(true);
        loadingView.setVisibility(View.GONE);

    }


    /**
     * Renders a flat view from the panorama on a background thread; the target bitmap is allocated
     * in the constructor on the UI thread.
     */
    private class GenSnapshotTask extends AsyncTask<Bitmap, Integer, Integer> {

        int dstWidth, dstHeight, overture;
        Bitmap srcBitmap, dstBitmap;
        float frX, frY;

        GenSnapshotTask(Bitmap srcBitmap, int overture, float frX, float frY) {
            // Landscape gives a 1920×1080 frame and adds 3 to the overture; portrait gives
            // 1080×1920 and keeps it.
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                dstWidth = 1920;
                dstHeight = 1080;
                this.overture = overture + 3;
            } else {
                dstWidth = 1080;
                dstHeight = 1920;
                this.overture = overture;
            }
            this.srcBitmap = srcBitmap;
            dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            this.frX = frX;
            this.frY = frY;
        }

        @Override
        protected Integer doInBackground(Bitmap... bitmaps) {
            // The source is treated as the 4096×2048 panorama made by prepareMedia.
            SnapshotGenerator.snapshot(srcBitmap, 4096, 2048, dstBitmap, dstWidth, dstHeight, overture, frX, frY);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Saving happens on the UI thread because saveBitmapToFile also updates the views.
            saveBitmapToFile(dstBitmap);
        }
    }


}
