/*
 * Section that renders a span of a 360 video through native code over a blurred background.
 * prepare blurs the first rendered image, rotates it by 270 degrees, scales it to the destination
 * size, and passes it to the native implementation together with the view angles and gammas. Frame
 * counts come from start and end in seconds at 30 fps, and a negative or out-of-range end is
 * replaced by the source duration. Audio comes from the source video span, with the base
 * white-noise builder as the last resort.
 */
package com.obrorex.support.instantSharing;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.obrorex.BasicResultCodes;
import com.obrorex.app.omiStudio.ui.util.BlurBuilder;
import com.obrorex.log.LogSystem;
import com.obrorex.util.VideoUtil;

public class Video360ProjectionBlurSB extends SectionBuilder implements BasicResultCodes {
    private static final String TAG = "V360PjBLSB";
    VideoGenSource genSource;
    String videoPath;
    String preVideoPath;
    double start;
    double end;
    String eyePath;
    double eyeOffset;
    int totalFrames;
    int contentW;
    int contentH;

    int lastProcessedIAFrames = 0;

    Video360ProjectionBlurSB(VideoGenSource _genSource, int _dstW, int _dstH, int _contentW, int _contentH, String _workingAudioPath) {
        super(_dstW, _dstH, _workingAudioPath);

        genSource = _genSource;
        contentW = _contentW;
        contentH = _contentH;

        videoPath = genSource.sourcePath;
        preVideoPath = "";
        start = genSource.startTime;
        end = genSource.endTime;
        eyePath = genSource.eyePath;
        eyeOffset = genSource.eyeAddedTime;
    }

    /**
     * Uses the file duration from VideoUtil; start 1.2 and end 5.0 give start frame 36 and 150 -
     * 36 = 114 frames. It also rewrites end and totalFrames, which prepare and iaProgressUpdated
     * rely on.
     */
    int estimatedFrames() {
        double srcDuration = VideoUtil.getDuration(videoPath);
        if (end > srcDuration || end < 0 || end <= start) {
            end = srcDuration;
        }
        int startFrame = 0;
        if (start >= 0) {
            startFrame = (int)(start*30.0 + 0.5);
        }
        totalFrames = ((int)(end*30.0 + 0.5)) - startFrame;
        return totalFrames;
    }

    int prepare() {
        Bitmap firstBlurBmp = genSource.firstImage(contentW, contentH);
        if (firstBlurBmp == null) {
            LogSystem.e(TAG, "Can not get first image from genSource!");
            return -1;
        }

        firstBlurBmp = BlurBuilder.fastBlur(firstBlurBmp, 1.0f, 60);
        Matrix matrix = new Matrix();
        // rotate the Bitmap
        matrix.postRotate(270);
        firstBlurBmp = Bitmap.createBitmap(firstBlurBmp, 0, 0, firstBlurBmp.getWidth(), firstBlurBmp.getHeight(), matrix,true);
        firstBlurBmp = Bitmap.createScaledBitmap(firstBlurBmp, dstWidth, dstHeight, false);

        // The native handle is created before prepare(jniImpl, ...) and released again if that
        // call fails.
        jniImpl = newImpl(dstWidth, dstHeight, contentW, contentH, genSource.fingerRotationX, genSource.fingerRotationY, genSource.overture);
        int ret = prepare(jniImpl, videoPath, start, eyePath, eyeOffset, estimatedFrames(), firstBlurBmp, genSource.rGamma, genSource.gGamma, genSource.bGamma);
        if (ret < 0) {
            releaseAllDecodeDewarpResource();
            return ret;
        }

        // Reports only the frames not yet reported to the dispatch thread, so repeated prepare
        // calls don't count frames twice.
        if (willAnalyzeImage()) {
            int addedIAFrames = totalFrames - lastProcessedIAFrames;
            lastProcessedIAFrames = totalFrames;
            dispatchThread.processedIAFramesUpdated(addedIAFrames);
        }

        // Recomputes the range with the duration reported by the opened native source, so
        // totalSrcFrames, which bounds prepareSrcFrame, follows the decoder rather than the file
        // estimate.
        double srcDuration = getDuration(jniImpl);
        if (end > srcDuration || end < 0 || end <= start) {
            end = srcDuration;
        }
        int startFrame = 0;
        if (start >= 0) {
            startFrame = (int)(start*30.0 + 0.5);
        }
        totalSrcFrames = ((int)(end*30.0 + 0.5)) - startFrame;

        return 0;
    }

    @Override
    int generateAudio(double workingVolume, boolean allMute) {
        // Extracts audio exactly as long as the frames produced so far, from the same start time.
        // A negative result leads to a retry with preVideoPath and then to white noise.
        double extractLength = getFinalDuration();

        int retRes = DispatchThread.extractAudio(videoPath, workingAudioPath, start, extractLength, workingVolume, true);

        if (retRes >= 0) {
            audioPhasePassed = true;
            return retRes;
        }

        if (preVideoPath != null) {
            retRes = DispatchThread.extractAudio(preVideoPath, workingAudioPath, start, extractLength, workingVolume, true);
            if (retRes >= 0) {
                audioPhasePassed = true;
                return retRes;
            }
        }

        return super.generateAudio(workingVolume, allMute);
    }

    @Override
    boolean willAnalyzeImage() {
        return false;
    }

    /**
     * Converts a progress value from 0 to 1 into frames and reports only the increase; 0.5 of 114
     * frames gives (int)(57 + 0.5) = 57.
     */
    public void iaProgressUpdated(double progress) {
        int processedFrames = (int)(progress*totalFrames + 0.5);
        int addedIAFrames = processedFrames - lastProcessedIAFrames;
        lastProcessedIAFrames = processedFrames;

        dispatchThread.processedIAFramesUpdated(addedIAFrames);
    }

    static native long newImpl(int _dstW, int _dstH, int _contentW, int _contentH, float _angleX, float _angleY, int _overture);
    native int prepare(long nativeImpl, String _videoPath, double _start, String _eyePath, double _eyeOffset, int _totalFrames, Bitmap _blurBg, double _rGamma, double _gGamma, double _bGamma);
    static native double getDuration(long nativeImpl);
}
