/*
 * Builds a blurred 1024 by 1024 cover image for a source media item off the main thread and hands
 * it to a listener on the main thread. Each getVideoThumb call starts a new thread, which converts
 * the media into a VideoGenSource, renders its first image, blurs and rescales it, then posts the
 * result to the main looper.
 */
package com.obrorex.app.omiStudio.ui.instantSharing.edit;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.ui.instantSharing.ISSrcMedia;
import com.obrorex.app.omiStudio.ui.util.BlurBuilder;
import com.obrorex.support.instantSharing.VideoGenSource;

public class ISMediaThumbnailUtil {

    MediaThumbnailListener listener;
    Handler mainHandler;

    public ISMediaThumbnailUtil(MediaThumbnailListener listener) {
        this.listener = listener;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Results still in flight are dropped after this, because the posted runnable checks the
     * listener before delivering.
     */
    public void releaseResouse() {
        listener = null;
    }

    public void getVideoThumb(final ISSrcMedia srcMedia) {
        // blurring the image could be time consuming, so it runs off the main thread

        new Thread(new Runnable() {
            @Override
            public void run() {
                _dispatchResult(srcMedia);
            }
        }).start();
    }

    VideoGenSource toVGenSrc(ISSrcMedia srcMedia) {
        VideoGenSource vSrc = new VideoGenSource();

        // Converts degrees to radians: 90 becomes about 1.5708.
        vSrc.fingerRotationX = (float) (srcMedia.fingerRotationX / 180.0f * Math.PI);
        vSrc.fingerRotationY = (float) (srcMedia.fingerRotationY / 180.0f * Math.PI);

        vSrc.overture = srcMedia.overture + 2;

        vSrc.rGamma = srcMedia.rGamma;
        vSrc.gGamma = srcMedia.gGamma;
        vSrc.bGamma = srcMedia.bGamma;

        CameraMedia srcMedia_cameraMedia = srcMedia.cameraMedia;
        vSrc.sourcePath = srcMedia_cameraMedia.getOriFile();
        vSrc.eyePath = srcMedia_cameraMedia.getEyeFile();

        if (srcMedia.cameraMedia.isVideo()) {
            vSrc.isVideo = true;
            vSrc.startTime = srcMedia.startTime;
            // Negative start times are clamped to 0, so a 5 second clip starting at -2 spans 0 to
            // 5.
            if (vSrc.startTime < 0)
                vSrc.startTime = 0;

            // Length types other than these three leave endTime as VideoGenSource initialises it.
            if (srcMedia.lengthType == ISSrcMedia.VGEN_LENGTH_TYPE.VLT_SNAP_PHOTO)
                vSrc.isSingleImage = true;
            else if (srcMedia.lengthType == ISSrcMedia.VGEN_LENGTH_TYPE.VLT_5_SEC)
                vSrc.endTime = vSrc.startTime + 5;
            else if (srcMedia.lengthType == ISSrcMedia.VGEN_LENGTH_TYPE.VLT_10_SEC)
                vSrc.endTime = vSrc.startTime + 10;
        } else {
            vSrc.isVideo = false;
            vSrc.isSingleImage = true;
        }

        // Photos and snap-photo videos both get a fixed duration of 4.0.
        if (vSrc.isSingleImage)
            vSrc.duration = 4.0;
        return vSrc;
    }

    void _dispatchResult(ISSrcMedia srcMedia) {
        // 获取封面图
        Bitmap bitmap = toVGenSrc(srcMedia).firstImage(1024, 1024);
        // When no image is rendered, the listener is never called for this request.
        if (bitmap == null)
            return;
        // The image is scaled to 1024 by 1024 after blurring, whatever size fastBlur returns, so
        // callers always get that size.
        final Bitmap blurBitmap = Bitmap.createScaledBitmap(BlurBuilder.fastBlur(bitmap, 1.0f, 60), 1024, 1024, false);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.mediaThumbnailFetched(blurBitmap);
                }
            }
        });
    }

    public interface MediaThumbnailListener {
        void mediaThumbnailFetched(Bitmap bitmap);
    }
}
