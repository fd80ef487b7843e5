/*
 * Shows a full-screen 360 preview of one camera photo. It first makes sure the media's preview and
 * eye files are local, downloading them with on-screen progress if needed. It then dewarps the
 * preview into a 4096×2048 image and hands its pixels to a GL360Render that draws on the
 * GL360SurfaceView. The renderer reports view changes through GL360RenderListener, and each report
 * redraws a small rotated radar icon on ivRotateAngle; tapping that icon resets the angle.
 * releaseAndRemoveFromParent nulls mContext, and the download callbacks check it so late progress
 * or completion after closing is ignored.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.pick;

import com.obrorex.BasicResultCodes;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.ui.moment.SrcMedia;
import com.obrorex.app.omiStudio.ui.util.GL360Render;
import com.obrorex.app.omiStudio.ui.util.GL360SurfaceView;
import com.obrorex.support._360.Dewarp360;
import com.obrorex.support._360.MS360CircleInfo;
import com.obrorex.support._360.MS360FileUtil;
import com.obrorex.support._360.Photo360Util;
import com.obrorex.support._360.VideoRotationFeeder;

import java.nio.ByteBuffer;

public class ISPreviewCameraPhotoView extends LinearLayout implements GL360Render.GL360RenderListener {

    /**
     * Media being previewed; its cameraMedia supplies both the download and the preview and eye
     * file paths.
     */
    SrcMedia media;
    Context mContext;

    RelativeLayout loadingView;
    TextView tvLoading;
    GL360SurfaceView gl360SurfaceView;
    GL360Render gl360Render;

    /**
     * Radar icon state: the scaled bitmap plus its dp-derived size and offset inside the 44dp icon
     * square. onOvertureChanged swaps these values and onAngleChanged reuses whatever is current.
     */
    ImageView ivRotateAngle;
    Bitmap originalAngleImage;
    Bitmap scaledAngleImage;
    int iconW;
    int iconH;
    int iconX;
    int iconY;

    /**
     * Backing store of the dewarped pixels whose array is handed to the renderer; cleared on
     * release.
     */
    ByteBuffer imageBuffer;

    public ISPreviewCameraPhotoView(Context context, SrcMedia m) {
        super(context);
        media = m;
        mContext = context;
        initView();
    }

    /**
     * Detaches the view first, then frees GL resources and clears references. Afterwards mContext
     * is null, which is the flag the download callbacks test before touching any view.
     */
    public void releaseAndRemoveFromParent() {
        ViewGroup parent = (ViewGroup) this.getParent();
        parent.removeView(this);

        gl360Render.releaseResource();
        gl360Render = null;
        imageBuffer = null;
        media = null;
        mContext = null;
    }

    private void initView() {
        inflate(getContext(), R.layout.view_preview_camera_photo, this);

        // A tap on the preview outside any clickable child closes it.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseAndRemoveFromParent();
            }
        });

        loadingView = findViewById(R.id.loadingView);
        // The empty listener makes the loading overlay clickable, so taps on it are consumed and
        // do not close the preview while downloading.
        loadingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        tvLoading = findViewById(R.id.tvLoading);

        ivRotateAngle = findViewById(R.id.ivRotateAngle);
        ivRotateAngle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gl360Render.resetAngle();
            }
        });

        gl360SurfaceView = findViewById(R.id.gl360SurfaceView);
        // RGBA colour space matches the 4-bytes-per-pixel buffer filled in prepareMedia. With
        // RENDERMODE_WHEN_DIRTY, frames are drawn only on request rather than continuously.
        gl360Render = new GL360Render(mContext, gl360SurfaceView, GL360Render.GL360ColorSpace.GL360_RGBA);
        gl360Render.registerListener(this);
        gl360SurfaceView.setEGLContextClientVersion(2);
        gl360SurfaceView.setRenderer(gl360Render);
        gl360SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // The default icon geometry is the normal radar, 14×8dp at (15,10)dp. At density 2 that is
        // a 28×16 px bitmap placed at (30,20). Its horizontal centre, 15+7=22dp, is the middle of
        // the 44dp square.
        iconW = (int)(14 * getResources().getDisplayMetrics().density);
        iconH = (int)(8 * getResources().getDisplayMetrics().density);
        iconX = (int)(15 * getResources().getDisplayMetrics().density);
        iconY = (int)(10 * getResources().getDisplayMetrics().density);
        originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
        scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        // Draws the initial icon unrotated so the indicator appears before any renderer callback.
        onAngleChanged(0);

        tvLoading.setText(mContext.getString(R.string.downloading) + "...0%");
        // The call returns at once. If files must be fetched, progress and completion arrive
        // through the callback; otherwise the check below handles the already-local case.
        int cRes = media.cameraMedia.downloadPreFiles(new CameraMedia.DownloadProgress() {
            @Override
            public void onUpdate(float progress) {
                if (mContext == null) {
                    return;
                }

                // Progress is a fraction, and the cast truncates: 0.375 shows as 37%.
                String loadingText = String.format("%s...%d%%", mContext.getString(R.string.downloading), (int)(progress * 100));
                tvLoading.setText(loadingText);
            }

            @Override
            public void onDone(int result, CameraMedia cMedia) {
                if (mContext == null) {
                    return;
                }
                loadingView.setVisibility(View.GONE);

                // Only result 0 loads the photo; any other result just hides the overlay and
                // leaves the view empty.
                if (result == 0) {
                    prepareMedia(cMedia.getPreFile(), cMedia.getEyeFile());
                }
            }
        });
        if (cRes == BasicResultCodes.RESULT_NO_NEED_DOWNLOAD) { // file exist
            loadingView.setVisibility(View.GONE);
            prepareMedia(media.cameraMedia.getPreFile(), media.cameraMedia.getEyeFile());
        }


    }


    /**
     * Decodes the preview and returns with nothing shown if decoding fails. It then takes the
     * rotation data at index 0 from the eye file for the dewarp.
     */
    private void prepareMedia(String preFile, String eyeFile) {
        Bitmap bitmap = BitmapFactory.decodeFile(preFile);
        if (bitmap == null) {
            return;
        }

        VideoRotationFeeder rotationFeeder = new VideoRotationFeeder(eyeFile);
        rotationFeeder.prepareFilteredRotationData(0);
        double[][] rotationData = rotationFeeder.getRotationData(0);
        rotationFeeder.releaseResources();

        MS360CircleInfo circleInfo = new MS360CircleInfo();
        // Circle data embedded in the file is preferred. A negative result falls back to a typical
        // circle estimated from the bitmap itself.
        int info_result = MS360FileUtil.getMS360CircleInfo(preFile, circleInfo);
        if (info_result < 0){
            Photo360Util.getTypicalMS360CircleInfo(bitmap, circleInfo);
        }
        bitmap = Dewarp360.dewarp(bitmap, circleInfo, rotationData, 4096, 2048);


        // 4096×2048 pixels at 4 bytes each is 33,554,432 bytes, one full RGBA frame of the
        // dewarped image.
        imageBuffer = ByteBuffer.allocate(4096 * 2048 * 4);
        bitmap.copyPixelsToBuffer(imageBuffer);
        gl360Render.setRawDataRGB(imageBuffer.array(), 4096, 2048);
    }

    /**
     * Rebuilds the icon from scratch on each call. The scaled radar is drawn into a blank 44dp
     * square, then that square is drawn rotated by degree about its centre (22dp,22dp) into a
     * second bitmap. Because the radar sits above the centre, 10 to 18dp down, rotating swings it
     * around the middle.
     */
    @Override
    public void onAngleChanged(float degree) {
        float density = getResources().getDisplayMetrics().density;
        int width = (int)(44 * density);
        int height = (int)(44 * density);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap originalIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(originalIcon);
        iconCanvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        matrix.setRotate(degree, (int)(22 * density), (int)(22 * density));
        Bitmap finalIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas transCanvas = new Canvas(finalIcon);
        transCanvas.drawBitmap(originalIcon, matrix, paint);

        ivRotateAngle.setImageBitmap(finalIcon);
    }

    /**
     * Picks the radar image by overture, then redraws the icon the same way onAngleChanged does.
     * 15 and up uses the wide 20dp image at x 12dp, 4 to 14 uses the normal one, and below 4 uses
     * the narrow 8dp one at x 18dp. Each stays horizontally centred (12+10, 15+7, 18+4 = 22dp), so
     * overture 10 yields the normal icon.
     */
    @Override
    public void onOvertureChanged(float degree, int overture) {
        float density = getResources().getDisplayMetrics().density;
        int width = (int)(44 * density);
        int height = (int)(44 * density);
        int density22 = (int)(22 * density);

        if (overture >= 15){
            iconW = (int)(20 * getResources().getDisplayMetrics().density);
            iconH = (int)(8 * getResources().getDisplayMetrics().density);
            iconX = (int)(12 * getResources().getDisplayMetrics().density);
            iconY = (int)(10 * getResources().getDisplayMetrics().density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_wide);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }
        else if (overture >= 4){
            iconW = (int)(14 * getResources().getDisplayMetrics().density);
            iconH = (int)(8 * getResources().getDisplayMetrics().density);
            iconX = (int)(15 * getResources().getDisplayMetrics().density);
            iconY = (int)(10 * getResources().getDisplayMetrics().density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }
        else {
            iconW = (int)(8 * getResources().getDisplayMetrics().density);
            iconH = (int)(8 * getResources().getDisplayMetrics().density);
            iconX = (int)(18 * getResources().getDisplayMetrics().density);
            iconY = (int)(10 * getResources().getDisplayMetrics().density);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_narrow);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }

        // The chosen geometry persists in the fields, so later onAngleChanged calls keep drawing
        // this variant.
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap originalIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(originalIcon);
        iconCanvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        matrix.setRotate(degree, density22, density22);
        Bitmap finalIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas transCanvas = new Canvas(finalIcon);
        transCanvas.drawBitmap(originalIcon, matrix, paint);

        ivRotateAngle.setImageBitmap(finalIcon);
    }

}
