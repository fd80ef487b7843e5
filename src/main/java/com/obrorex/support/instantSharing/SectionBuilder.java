/*
 * Base for one section of a generated video: each subclass prepares a source, yields source frames
 * by index, renders them into destination buffers of dstWidth x dstHeight, and writes the
 * section's audio track to workingAudioPath. prepareTransitionAtStart links two neighbouring
 * sections and gives each side a 15-frame half transition, so the end of one section can blend
 * with the head frame of the next. Native state sits behind the jniImpl handle and is freed by
 * releaseAllDecodeDewarpResource or releaseAll. Timing is fixed at 30 frames per second, both for
 * frame counts and for audio durations.
 */
package com.obrorex.support.instantSharing;

import com.obrorex.BasicResultCodes;
import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.R;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

abstract class SectionBuilder implements BasicResultCodes {
    static final int TRANSITION_FRAMES = 30;
    /**
     * 15 frames: each side of a section boundary contributes half of the 30-frame transition.
     */
    static final int HALF_TRANSITION_FRAMES = TRANSITION_FRAMES/2;
    int dstWidth;
    int dstHeight;
    /**
     * Handle to native state, where 0 means none; both release methods here reset it to 0 so the
     * same handle is not freed twice.
     */
    long jniImpl = 0;
    /**
     * Current source frame position, read by the transition checks and by getFinalDuration.
     */
    int srcFrameNdx = 0;
    boolean noMoreSrcFrame = false;
    boolean noAudioSrc = true;
    boolean audioPhasePassed = false;

    // preserve start transition resource when processing current
    // section
    boolean isByWhiteNoise = false;
    SectionBuilder prevSB = null;
    int startTransitionFrames = -1;
    long headFrame = 0;
    // preserve end transition resource from next section
    // when processing current section
    SectionBuilder nextSB = null;
    int endTransitionFrames = -1;
    int ndxEndFrame = -1;
    long endFrame = 0;

    int totalSrcFrames;
    int dewarpCounter;
    public String workingAudioPath;
    DispatchThread dispatchThread;

    // we handle end frame ref count to reduce memory usage on demand
    int endFrameRefCnt = 1;
    boolean lastDecEFRC = false;

    SectionBuilder(int _w, int _h, String _workingAudioPath) {
        dstWidth = _w;
        dstHeight = _h;
        workingAudioPath = _workingAudioPath;
    }

    /**
     * Deletes the working audio file and frees the native handle. Each step nulls or zeroes its
     * field, so a second call, such as from finalize, does nothing.
     */
    void releaseAll() {
        if (workingAudioPath != null) {
            File f = new File(workingAudioPath);
            f.delete();
            workingAudioPath = null;
        }

        if (jniImpl != 0) {
            releaseImpl(jniImpl);
            jniImpl = 0;
        }
    }

    @Override
    protected void finalize() {
        releaseAll();
    }

    /**
     * Links this section after _prevSB and also sets the previous section's end side, so one call
     * on the later section sets up both halves of the 30-frame transition.
     */
    protected void prepareTransitionAtStart(SectionBuilder _prevSB) {
        prevSB = _prevSB;
        startTransitionFrames = HALF_TRANSITION_FRAMES;
        prevSB.prepareTransitionAtEnd(this);
    }

    private void prepareTransitionAtEnd(SectionBuilder _nextSB) {
        nextSB = _nextSB;
        endTransitionFrames = HALF_TRANSITION_FRAMES;
    }

    abstract int prepare();
    abstract int estimatedFrames();

    boolean willAnalyzeImage() {
        return false;
    }

    /**
     * Returns a native source frame handle, or 0 when frames run out. Once 0 has been returned,
     * noMoreSrcFrame stays set and later calls return 0 without reaching native code.
     */
    long prepareSrcFrame(int ndx) {
        if (noMoreSrcFrame) {
            return 0;
        }

        if (ndx >= totalSrcFrames) {
            noMoreSrcFrame = true;
            return 0;
        }

        long retSrc = prepareSrcFrame(jniImpl, ndx);
        if (retSrc == 0) {
            noMoreSrcFrame = true;
        }

        return retSrc;
    }

    void releaseSrcFrame(long frame) {
        releaseSrcFrame(jniImpl, frame);
    }

    void releaseAllDecodeDewarpResource() {
        if (jniImpl != 0) {
            releaseAllDecodeProcessResource(jniImpl);
            jniImpl = 0;
        }
    }

    void processFrame(int ndx, long src, long dst) {
        processFrameDirectly(jniImpl, ndx, src, dst);
    }

    /**
     * Duration in seconds of the frames produced so far at 30 fps; for example, srcFrameNdx 90
     * gives 3.0.
     */
    double getFinalDuration() {
        return srcFrameNdx/30.0;
    }

    /**
     * Builds a white-noise track of totalSrcFrames/30 seconds in workingAudioPath. isByWhiteNoise
     * is set in both branches; when allMute is false no file is written and the method only marks
     * the audio phase as done.
     */
    int generateAudio(double workingVolume, boolean allMute) {
        isByWhiteNoise = true;

        if (!allMute) {
            audioPhasePassed = true;
            return 0;
        }

        Holder<String> prepWorkingPathH = new Holder<>();
        // The same holder is reused: this call fills in the Preload folder path, and the next call
        // overwrites it with the Working folder path.
        StorageUtil.getTargetDataPath(AppSystem.getAppContext(), "Preload", 4096, prepWorkingPathH);
        String whiteNoiseFileName = prepWorkingPathH.get() + "/whiteNoise.m4a";

        StorageUtil.getTargetDataPath(AppSystem.getAppContext(), "Working", 4096, prepWorkingPathH);
        String wnTailPath = prepWorkingPathH.get() + "/wnTail.m4a";

        prepareWhiteNoiseSource(whiteNoiseFileName);

        double wnDuration = DispatchThread.getAudioDuration(whiteNoiseFileName);
        double finalDuration = totalSrcFrames/30.0;

        // Splits the length into whole white-noise clips plus a remainder; 25 s of video over a 10
        // s clip gives 2 pieces and a 5 s tail.
        int wnPieces = (int)(finalDuration/wnDuration);
        double tailDuration = finalDuration - wnPieces*wnDuration;

        // When the video is shorter than one clip, only a trimmed tail is extracted, straight into
        // workingAudioPath. Tails of 1 ms or less are ignored.
        if (tailDuration > 0.001 && wnPieces == 0) {
            DispatchThread.extractAudio(whiteNoiseFileName, workingAudioPath, -1, tailDuration, workingVolume);
        }

        if (wnPieces > 0) {
            generateVolumeReadyWN(whiteNoiseFileName, workingVolume);

            // The concatenater is opened with the first full clip, so the loop starts at 1 to add
            // the remaining pieces; 2 pieces means one append.
            long muxingAudioConcat = DispatchThread.newMuxBasedAudioConcatenater(workingAudioPath, ISVideoGenerator.volumeReadyWNAudioPath);
            for (int i = 1; i < wnPieces; i++) {
                DispatchThread.appendAudioSrc(muxingAudioConcat, ISVideoGenerator.volumeReadyWNAudioPath);
            }

            if (tailDuration > 0.001) {
                DispatchThread.extractAudio(whiteNoiseFileName, wnTailPath, -1, tailDuration, workingVolume);
                DispatchThread.appendAudioSrc(muxingAudioConcat, wnTailPath);

                File temp = new File(wnTailPath);
                temp.delete();
            }

            DispatchThread.closeAndRleaseAudioConcatenater(muxingAudioConcat);
        }

        audioPhasePassed = true;
        return 0;
    }

    static native long prepareSrcFrame(long nativeImpl, int ndx);
    static native void releaseSrcFrame(long nativeImpl, long frame);
    static native void releaseAllDecodeProcessResource(long nativeImpl);
    static native void processFrameDirectly(long nativeImpl, int ndx, long src, long dst);
    static native void releaseImpl(long nativeImpl);

    static native int generateWhiteNoisePiece(String wnSource, String outPath, double startSec, double duration);

    /**
     * Sets ratioHolder to a blend ratio for frames inside the start transition, or to -1 outside
     * it. With 15 frames, index 0 gives 0.5/15 ≈ 0.033 and index 14 gives 14.5/15 ≈ 0.967. Each
     * blended frame also adds one reference to the previous section's end frame.
     */
    void checkForStartTransition(Holder<Double> ratioHolder) {
        ratioHolder.set(-1.);

        if (startTransitionFrames <= 0) {
            return;
        }

        if (srcFrameNdx >= startTransitionFrames) {
            return;
        }

        prevSB.endFrameRefCnt++;
        ratioHolder.set((srcFrameNdx + 0.5)/startTransitionFrames);
        return;
    }

    /**
     * Mirrors the start check at the end of the section. With totalSrcFrames 100 and 15 transition
     * frames, leftFrames is srcFrameNdx - 84, so indices 85 to 99 get ratios from 0.5/15 up to
     * 14.5/15. The next section's head frame is prepared on demand; if that fails, its negative
     * code is passed back and the ratio stays at -1.
     */
    int checkAndPrepareNextHeadFrame(Holder<Double> ratioHolder) {
        ratioHolder.set(-1.);

        if (endTransitionFrames <= 0) {
            return 0;
        }

        int leftFrames = srcFrameNdx - totalSrcFrames + endTransitionFrames + 1;

        if (leftFrames <= 0) {
            return 0;
        }

        int ret = nextSB.prepareHeadFrame();
        if (ret < 0) {
            return ret;
        }
        ratioHolder.set((leftFrames - 0.5)/((double)endTransitionFrames));
        return 0;
    }

    /**
     * Renders frame 0 once into a buffer of 4 bytes per pixel and caches it in headFrame, so later
     * calls return at once. Decode resources are released right afterwards, which resets jniImpl
     * to 0.
     */
    int prepareHeadFrame() {
        if (headFrame != 0) {
            return 0;
        }

        int ret = prepare();
        if (ret < 0) {
            return ret;
        }

        headFrame = DispatchThread._allocateBuffer(dstWidth*dstHeight*4);
        processFrame(0, prepareSrcFrame(0), headFrame);
        releaseAllDecodeDewarpResource();
        return 0;
    }

    /**
     * Frees endFrame only when the last reference goes. A count of 0 or less means the frame is
     * already freed, and the call does nothing.
     */
    protected void decEndFrameRefCnt() {
        if (endFrameRefCnt <= 0) {
            return;
        }

        if (endFrameRefCnt > 1) {
            endFrameRefCnt--;
            return;
        }

        DispatchThread._releaseBuffer(endFrame);
        endFrame = 0;
        endFrameRefCnt = 0;
    }

    /**
     * Copies the bundled raw white-noise resource into the Preload path once and reuses an
     * existing file. On a read or write error the partial file is deleted; errors on close are
     * ignored.
     */
    private void prepareWhiteNoiseSource(String whiteNoiseFileName) {
        File whiteNoiseFile = new File(whiteNoiseFileName);
        if (whiteNoiseFile.exists()) {
            return;
        }

        InputStream in = null;
        FileOutputStream out = null;
        try
        {
            in = AppSystem.getAppContext().getResources().openRawResource(R.raw.white_noise);
            out = new FileOutputStream(whiteNoiseFile);

            byte[] buff = new byte[1024];
            int read = 0;

            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        }
        catch (IOException e) {
            whiteNoiseFile.delete();

        }
        finally
        {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ex) {

                }
            }

            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException ex) {

                }
            }
        }
    }

    /**
     * Writes the whole white-noise clip, with workingVolume applied, to the shared volume-ready
     * path once. An existing file at that path is reused without extracting it again.
     */
    void generateVolumeReadyWN(String srcPath, double workingVolume) {
        File volumeReadyWNAudioFile = new File(ISVideoGenerator.volumeReadyWNAudioPath);
        if (volumeReadyWNAudioFile.exists()) {
            return;
        }

        DispatchThread.extractAudio(srcPath, ISVideoGenerator.volumeReadyWNAudioPath, -1, -1, workingVolume);
    }
}
