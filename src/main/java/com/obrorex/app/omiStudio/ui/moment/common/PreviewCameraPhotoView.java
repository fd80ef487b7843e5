/*
 * Preview of a camera photo drawn through a 360 GL view. Building it inflates the layout, sets up
 * the GL360Render and asks the camera media to download its preview files. Once they are local,
 * prepareMedia decodes the photo, dewarps it with rotation data from the eye file and passes RGBA
 * pixels to the renderer. Renderer callbacks redraw a small rotated radar icon from shared icon
 * fields. A tap dismisses the view, and the null mContext left behind turns late download
 * callbacks into no-ops.
 */
package com.obrorex.app.omiStudio.ui.moment.common;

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

public class PreviewCameraPhotoView extends LinearLayout implements GL360Render.GL360RenderListener {

    Bitmap originalAngleImage, scaledAngleImage;
    SrcMedia media;
    GL360SurfaceView gl360SurfaceView;
    GL360Render gl360Render;
    ByteBuffer imageBuffer;
    /**
     * Icon size and offset in pixels inside the 44dp indicator canvas, converted from dp by screen
     * density. onOvertureChanged rewrites them and onAngleChanged reads them.
     */
    int iconW, iconH, iconX, iconY;
    Context mContext;

    ImageView ivRotateAngle;
    RelativeLayout loadingView;
    TextView tvLoading;

    public PreviewCameraPhotoView(Context context, SrcMedia media) {
        super(context);

        this.media = media;
        this.mContext = context;

        initView();
    }

    /**
     * The parent must be a ViewGroup because of the cast. Clearing mContext is the flag the
     * download callbacks check, so results that arrive after dismissal are ignored.
     */
    public void releaseAndRemoveFromParent() {
        ((ViewGroup)this.getParent()).removeView(this);
        gl360Render.releaseResource();
        gl360Render = null;
        imageBuffer = null;
        media = null;
        mContext = null;
    }

    private void initView() {
        // A tap anywhere on the inflated root dismisses the preview.
        inflate(getContext(), R.layout.view_preview_camera_photo, this).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        releaseAndRemoveFromParent();

                    }
                });

        loadingView = (RelativeLayout)findViewById(R.id.loadingView);
        // Taking taps here keeps them from reaching the root listener and dismissing the view
        // while loading.
        loadingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //消费触摸事件
            }
        });
        tvLoading = (TextView)findViewById(R.id.tvLoading);

        ivRotateAngle = (ImageView)findViewById(R.id.ivRotateAngle);
        ivRotateAngle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gl360Render.resetAngle();
            }
        });

        gl360SurfaceView = (GL360SurfaceView)findViewById(R.id.gl360SurfaceView);
        gl360Render = new GL360Render(mContext, gl360SurfaceView, GL360Render.GL360ColorSpace.GL360_RGBA);
        gl360Render.registerListener(this);
        gl360SurfaceView.setEGLContextClientVersion(2);
        gl360SurfaceView.setRenderer(gl360Render);
        gl360SurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // At density 2.0 the normal icon is 28x16 px, placed at (30, 20) px.
        float dpToPx = getResources().getDisplayMetrics().density;
        iconW = (int)(14*dpToPx);
        iconH = (int)(8*dpToPx);
        iconX = (int)(15*dpToPx);
        iconY = (int)(10*dpToPx);
        originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
        scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        onAngleChanged(0);

        tvLoading.setText(mContext.getString(R.string.downloading) + "...0%");

        // If the files are already present, the call returns RESULT_NO_NEED_DOWNLOAD and the
        // preview is prepared below instead of in onDone.
        int ret = media.cameraMedia.downloadPreFiles(new CameraMedia.DownloadProgress() {

            @Override
            public void onUpdate(float donePercent) {

                if (mContext == null) {
                    return;
                }

                // donePercent is treated as a 0 to 1 fraction. For example, 0.437 shows as 43%
                // because the cast truncates.
                String progressInfo = String.format("%s...%d%%",
                        mContext.getString(R.string.downloading), (int)(donePercent * 100));

                tvLoading.setText(progressInfo);
            }

            @Override
            public void onDone(int code, CameraMedia cm) {

                if (mContext == null) {
                    return;
                }

                // The overlay is hidden on any result code, but the image is prepared only on code
                // 0. Any other code leaves the preview without an image.
                loadingView.setVisibility(GONE);

                if (code == 0) {

                    prepareMedia(cm.getPreFile(), cm.getEyeFile());
                }
            }
        });

        if (ret == BasicResultCodes.RESULT_NO_NEED_DOWNLOAD) {

            loadingView.setVisibility(GONE);

            prepareMedia(media.cameraMedia.getPreFile(), media.cameraMedia.getEyeFile());
        }

    }

    private void prepareMedia(String filePath, String eyePath) {

        // If the file cannot be decoded, decodeFile yields null and the preview keeps no image.
        Bitmap rawBitmap = BitmapFactory.decodeFile(filePath);

        if (rawBitmap == null) {
            return;
        }

        // Rotation data for index 0 is read from the eye file, and the feeder is released once
        // that data is fetched.
        VideoRotationFeeder rotationFeeder = new VideoRotationFeeder(eyePath);
        rotationFeeder.prepareFilteredRotationData(0);
        double[][] rotationData = rotationFeeder.getRotationData(0);
        rotationFeeder.releaseResources();

        MS360CircleInfo ci = new MS360CircleInfo();
        // A negative size means the file carries no circle info, so a typical one is estimated
        // from the bitmap.
        int readCiSize = MS360FileUtil.getMS360CircleInfo(filePath, ci);
        if (readCiSize < 0) {
            Photo360Util.getTypicalMS360CircleInfo(rawBitmap, ci);
        }

        Bitmap degreeBmp = Dewarp360.dewarp(rawBitmap, ci, rotationData, 4096, 2048);

        // The buffer holds 4 bytes per pixel: 4096*2048*4 = 33,554,432 bytes, which
        // copyPixelsToBuffer fills in the bitmap's pixel layout.
        imageBuffer = ByteBuffer.allocate(4096 * 2048 * 4);
        degreeBmp.copyPixelsToBuffer(imageBuffer);

        gl360Render.setRawDataRGB(imageBuffer.array(), 4096, 2048);
    }

    @Override
    public void onAngleChanged(float degree) {

        float ddp = getResources().getDisplayMetrics().density;
        // At density 3.0, c is 132 px and r is 66 px, the canvas centre.
        final int c = (int)(44*ddp); //anglecanvas-width:44dp,anglecanvas-height:44dp
        final int r = (int)(22*ddp); //rotation center of the angle canvas

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap iaBmp = Bitmap.createBitmap(c, c, Bitmap.Config.ARGB_8888);
        Canvas iaCanvas = new Canvas(iaBmp);

        // The icon is first drawn unrotated on one canvas. That whole canvas is then drawn rotated
        // into a second bitmap, so the icon turns about the indicator's centre.
        iaCanvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);

        Matrix matrix = new Matrix();
        matrix.setRotate(degree, r, r);

        Bitmap rotatedBmp = Bitmap.createBitmap(c, c, Bitmap.Config.ARGB_8888);
        iaCanvas = new Canvas(rotatedBmp);

        iaCanvas.drawBitmap(iaBmp, matrix, paint);

        ivRotateAngle.setImageBitmap(rotatedBmp);
    }

    @Override
    public void onOvertureChanged(float degree, int eyeDegree) {

        float ddp = getResources().getDisplayMetrics().density;
        final int c = (int)(44*ddp); //anglecanvas-width:44dp,anglecanvas-height:44dp
        final int r = (int)(22*ddp); //rotation center of the angle canvas

        // An eyeDegree of 15 or more picks the wide icon, 4 to 14 the normal one, and anything
        // below 4 the narrow one.
        if (eyeDegree >= 15) {

            // Each size keeps the icon centred horizontally on 22dp: 12+20/2, 15+14/2 and 18+8/2
            // all equal 22.
            iconW = (int)(20*ddp);iconH = (int)(8*ddp);iconX = (int)(12*ddp);iconY = (int)(10*ddp);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_wide);
            // Writing the shared fields means later onAngleChanged calls keep drawing this icon
            // choice.
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);

        } else if (eyeDegree >= 4) {

            iconW = (int)(14*ddp);iconH = (int)(8*ddp);iconX = (int)(15*ddp);iconY = (int)(10*ddp);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_normal);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);

        } else {

            iconW = iconH = (int)(8*ddp); iconX = (int)(18*ddp);iconY = (int)(10*ddp);
            originalAngleImage = BitmapFactory.decodeResource(getResources(), R.drawable.angle_radar_narrow);
            scaledAngleImage = Bitmap.createScaledBitmap(originalAngleImage, iconW, iconH, false);
        }

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap iaBmp = Bitmap.createBitmap(c, c, Bitmap.Config.ARGB_8888);
        Canvas iaCanvas = new Canvas(iaBmp);

        iaCanvas.drawBitmap(scaledAngleImage, iconX, iconY, paint);


        Matrix matrix = new Matrix();
        matrix.setRotate(degree, r, r);

        Bitmap rotatedBmp = Bitmap.createBitmap(c, c, Bitmap.Config.ARGB_8888);
        iaCanvas = new Canvas(rotatedBmp);

        iaCanvas.drawBitmap(iaBmp, matrix, paint);

        ivRotateAngle.setImageBitmap(rotatedBmp);
    }
}
