/*
 * Plain description of one input, either a video span or a still image, with view angles, overture
 * and per-channel gammas. The section builders read its fields, and firstImage renders a first
 * image at the destination size through native code.
 */
package com.obrorex.support.instantSharing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class VideoGenSource {
    public boolean isVideo = true;
    public boolean isSingleImage = false;
    public String sourcePath;
    public double startTime = 0.;
    /**
     * A negative value tells the section builders to run to the end of the source.
     */
    public double endTime = -1.;
    /**
     * For still images, SingleImage360ProjectionSB turns this into duration*30 frames.
     */
    public double duration = 0.;
    /**
     * Each gamma defaults to -1, and the values are passed unchanged to the native render and
     * dewarp calls.
     */
    public double rGamma = -1.;
    public double gGamma = -1.;
    public double bGamma = -1.;
    public String eyePath = "";
    public double eyeAddedTime = 0;
    public float fingerRotationX = 0;
    public float fingerRotationY = 0;
    public int overture = 7;

    /**
     * The result is a dstW x dstH ARGB_8888 bitmap, or null for an image that can't be decoded.
     * Video sources render the frame at startTime. Images are decoded and copied to ARGB_8888
     * before the native dewarp.
     */
    public Bitmap firstImage(int dstW, int dstH) {
        Bitmap firstBitmap = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);

        if (isVideo) {
            firstImageNative(firstBitmap, sourcePath, eyePath, eyeAddedTime, startTime, fingerRotationX, fingerRotationY, overture, rGamma, gGamma, bGamma);
        } else {
            Bitmap srcBitmap = BitmapFactory.decodeFile(sourcePath);
            if (srcBitmap == null) {
                return null;
            }
            Bitmap singleChannelBmp = srcBitmap.copy(Bitmap.Config.ARGB_8888, false);
            partialDewarpNative(firstBitmap, singleChannelBmp, sourcePath, eyePath, fingerRotationX, fingerRotationY, overture, rGamma, gGamma, bGamma);
        }

        return firstBitmap;
    }

    private native int firstImageNative(Bitmap res, String videoPath, String eyePath, double eyeOffset, double start, float angleX, float angleY, float _overture, double rGamma, double gGamma, double bGamma);
    private native int partialDewarpNative(Bitmap dstBmp, Bitmap _srcBitmap, String imgPath, String eyePath, float angleX, float angleY, float _overture, double rGamma, double gGamma, double bGamma);
}
