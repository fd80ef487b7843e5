/*
 * Section built from one still image. prepare renders the dewarped image at the destination size,
 * and each frame re-renders it with a shrinking zoom, so the section zooms out over
 * genSource.duration seconds. prepareSrcFrame returns 1 for each valid index because no per-frame
 * decoding happens.
 */
package com.obrorex.support.instantSharing;

import android.graphics.Bitmap;

import com.obrorex.BasicResultCodes;

public class SingleImage360ProjectionSB extends SectionBuilder implements BasicResultCodes {
    int aniFrames;
    VideoGenSource genSource;
    Bitmap dewarpedImage;
    static final float ADDED_SCALE = 0.3f;

    SingleImage360ProjectionSB(VideoGenSource _genSource, int _w, int _h, String _workingAudioPath) {
        super(_w, _h, _workingAudioPath);

        genSource = _genSource;
        // For example, a duration of 4.0 s gives 120 frames.
        totalSrcFrames = (int)(genSource.duration*30);
        aniFrames = totalSrcFrames;
    }

    @Override
    int estimatedFrames() {
        return totalSrcFrames;
    }

    @Override
    int prepare() {
        dewarpedImage = genSource.firstImage(dstWidth, dstHeight);
        if (dewarpedImage == null)
            return ERR_IO_GENERAL;
        return 0;
    }

    @Override
    long prepareSrcFrame(int ndx) {
        if (noMoreSrcFrame) {
            return 0;
        }

        if (ndx >= totalSrcFrames) {
            noMoreSrcFrame = true;
            return 0;
        }

        // single frame
        return 1;
    }

    @Override
    void processFrame(int ndx, long src, long dst) {
        // progress falls from 1 at frame 0 toward 0 at the end. At frame 0, a 1000-pixel width is
        // scaled to 1300 and the centred crop starts at x 150.
        float progress = (float)(aniFrames - ndx)/aniFrames;
        int actualBmpWidth = (int)(dstWidth + dstWidth*ADDED_SCALE*progress);
        int actualBmpHeight = (int)(dstHeight + dstHeight*ADDED_SCALE*progress);

        Bitmap scaledDewarpedImage = Bitmap.createScaledBitmap(dewarpedImage, actualBmpWidth, actualBmpHeight, false);
        Bitmap outBmp = Bitmap.createBitmap(scaledDewarpedImage, (actualBmpWidth - dstWidth)/2, (actualBmpHeight - dstHeight)/2, dstWidth, dstHeight);

        Bitmap singleChannelBmp = outBmp.copy(Bitmap.Config.ARGB_8888, false);
        copyImage(singleChannelBmp, dst);
    }

    @Override
    void releaseSrcFrame(long src) {
        // do nothing
    }

    @Override
    void releaseAllDecodeDewarpResource() {
        if (dewarpedImage != null) {
            dewarpedImage = null;
        }
    }

    native void copyImage(Bitmap src, long dst);
}
