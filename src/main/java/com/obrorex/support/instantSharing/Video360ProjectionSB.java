/*
 * Section that renders a span of a 360 video through native code at the destination size, using
 * the source's view angles, overture and per-channel gammas. estimatedFrames and prepare both
 * clamp end to the source duration and count frames at 30 fps: the first uses the file duration,
 * the second the duration of the opened native source. Audio is taken from the same span of the
 * video, falling back to preVideoPath and then to the base white-noise track.
 */
package com.obrorex.support.instantSharing;

import com.obrorex.BasicResultCodes;
import com.obrorex.util.VideoUtil;

public class Video360ProjectionSB extends SectionBuilder implements BasicResultCodes {
    VideoGenSource genSource;
    String videoPath;
    String preVideoPath;
    double start;
    double end;
    String eyePath;
    double eyeOffset;
    int totalFrames;

    int lastProcessedIAFrames = 0;

    Video360ProjectionSB(VideoGenSource _genSource, int _dstW, int _dstH, String _workingAudioPath) {
        super(_dstW, _dstH, _workingAudioPath);

        genSource = _genSource;

        videoPath = genSource.sourcePath;
        preVideoPath = "";
        start = genSource.startTime;
        end = genSource.endTime;
        eyePath = genSource.eyePath;
        eyeOffset = genSource.eyeAddedTime;
    }

    /**
     * A negative end, an end past the file's length, or an end not after start all mean the clip
     * runs to the end of the file. For example, end -1 on an 8 s file with start 2 gives 240 - 60
     * = 180 frames.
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
        jniImpl = newImpl(dstWidth, dstHeight, genSource.fingerRotationX, genSource.fingerRotationY, genSource.overture);
        // Native preparation receives the estimated frame count. On failure, decode resources are
        // released and jniImpl is reset before the code is returned.
        int ret = prepare(jniImpl, videoPath, start, eyePath, eyeOffset, estimatedFrames(), genSource.rGamma, genSource.gGamma, genSource.bGamma);
        if (ret < 0) {
            releaseAllDecodeDewarpResource();
            return ret;
        }

        if (willAnalyzeImage()) {
            int addedIAFrames = totalFrames - lastProcessedIAFrames;
            lastProcessedIAFrames = totalFrames;
            dispatchThread.processedIAFramesUpdated(addedIAFrames);
        }

        // The final count comes from the native duration and sets totalSrcFrames, which bounds
        // frame fetching in the base class.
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

    static native long newImpl(int _dstW, int _dstH, float _angleX, float _angleY, int _overture);
    native int prepare(long nativeImpl, String _videoPath, double _start, String _eyePath, double _eyeOffset, int _totalFrames, double _rGamma, double _gGamma, double _bGamma);
    static native double getDuration(long nativeImpl);

    /**
     * Reports only the frames added since the last call; lastProcessedIAFrames keeps the running
     * total.
     */
    public void iaProgressUpdated(double progress) {
        int processedFrames = (int)(progress*totalFrames + 0.5);
        int addedIAFrames = processedFrames - lastProcessedIAFrames;
        lastProcessedIAFrames = processedFrames;

        dispatchThread.processedIAFramesUpdated(addedIAFrames);
    }

    @Override
    boolean willAnalyzeImage() {
        return false;
    }
}
