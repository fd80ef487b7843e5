/*
 * Builds an output video from queued section builders through a dispatch HandlerThread. Each
 * section's source frames are paired with free encoder input images and sent round-robin to a pool
 * of dewarp threads, and each finished dewarp reports back to the dispatch thread. Once the last
 * section drains after closeVideoGeneration, section audio is extracted and merged on a misc
 * thread. Background music is trimmed or repeated to the video length, the two tracks are mixed,
 * and the result is muxed with the encoded video. The fields stateMergeAudio, stateRepeatMusic,
 * stateMixAudio and stateMuxAudioVideo gate each audio stage, and noMoreOP turns every pending
 * step into a no-op after a failure or stop.
 */
package com.obrorex.support.instantSharing;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;

import com.obrorex.BasicResultCodes;
import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.util.Holder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DispatchThread extends HandlerThread
        implements BasicResultCodes {
    /**
     * Audio stage states. DONE is also passed to updateProgress as a positive step, which adds 2
     * to progressWeight.
     */
    private static final int NOT_RUNNING = 0, RUNNING = 1, DONE = 2, FAILED = 2;
    private static final String TAG = "ISVGenDispatch";

    private ISVideoGenerator generator;
    private int targetWidth, targetHeight;
    private Handler handler;

    /**
     * Size of the dewarp pool; dewarpNdx cycles from 0 to totalDewarpThreads - 1 to pick the next
     * handler.
     */
    private int totalDewarpThreads;
    private HandlerThread[] dewarpThreads;
    private Handler[] dewarpHandlers;

    private HandlerThread miscThread;
    private Handler miscHandler;

    /**
     * Set by closeVideoGeneration. Once true, an empty builder queue means every section is
     * finished, and updateProgress starts reporting.
     */
    private boolean noMoreSourcecAllowed = false;
    /**
     * Builders wait here for dewarp and are taken from the front. After its frames are all
     * dewarped, a builder moves to queuingSBuilders4Audio, which keeps finished sections in order
     * for audio merge and file cleanup.
     */
    private List<SectionBuilder> queuingSBuilders = new ArrayList<>();
    private List<SectionBuilder> queuingSBuilders4Audio = new ArrayList<>();
    /**
     * Encoder input images waiting to be filled. Each dispatched frame consumes one, so an empty
     * list pauses the frame loop.
     */
    private List<Image> inputImages = new ArrayList<>();

    /**
     * The builder whose frames are being dispatched; it is null between sections.
     */
    private SectionBuilder currentBuilder = null;
    /**
     * Count of sections prepared so far, sent with each progress update.
     */
    private int processingSrcNdx = 0;
    /**
     * Output frame index across all sections. At 30 frames per second it also gives the video
     * length used for music fitting.
     */
    private int dstFrameNdx = 0;
    private int dewarpNdx = 0;

    /**
     * Set on failure or stop. Each pipeline step checks it first, so runnables already queued on
     * any handler return without working.
     */
    private boolean noMoreOP = false;
    private boolean stopped = false;
    private boolean allDewarpDone = false;
    boolean isMute;
    /**
     * A volume above zero enables that source. At zero or below, the source is skipped in the
     * audio stages and in the progress weight.
     */
    double videoVolume = 2.0, musicVolume = 0.0;
    double musicStartTime, musicEndTime;

    private int stateMergeAudio = NOT_RUNNING,
                stateRepeatMusic = NOT_RUNNING,
                stateMixAudio = NOT_RUNNING,
                stateMuxAudioVideo = NOT_RUNNING;
    /**
     * Denominator for progressPercent, set in computeProgressParameters to 100, 96 or 94 depending
     * on which sources are enabled.
     */
    private int totalWeight;
    private int estimatedTotalFrames = 0, estimatedTotalIAFrames = 0, processedIAFrames = 0;
    /**
     * Weighted frame count: each image-analysis frame counts iaWeightRatio extra times on top of
     * its plain frame.
     */
    private int effectTotalFrames;
    private int iaWeightRatio; //weight of processing image analysis frames
    private int progressWeight = 0;
    private int progressPercent = 0;

    double textSecondsShift = 0;
    /**
     * Native handle from allocateColorFilter; 0 means no filter.
     */
    long colorFilter = 0;

    long msTotalDewarp = 0, msTotalDecode = 0;

    /**
     * While true, videoGenerationRun returns at once. closeVideoGeneration clears it, so frames
     * are not dispatched while sources are still being added.
     */
    boolean holdingVideoGenRun = true;

    /**
     * Starts the dispatch thread before creating its handler, because getLooper waits for a
     * started thread. It then creates one HandlerThread with a handler per dewarp slot, and one
     * misc thread for audio work.
     */
    DispatchThread(ISVideoGenerator g, int totalDewarpThreads) {
        super("Dispatch");

        generator = g;
        targetWidth = g.targetWidth;
        targetHeight = g.targetHeight;

        start();
        handler = new Handler(getLooper());

        this.totalDewarpThreads = totalDewarpThreads;
        dewarpThreads = new HandlerThread[totalDewarpThreads];
        dewarpHandlers = new Handler[totalDewarpThreads];

        for (int i = 0; i < totalDewarpThreads; i ++) {
            dewarpThreads[i] = new HandlerThread("Dewarp" + i);
            dewarpThreads[i].start();
            dewarpHandlers[i] = new Handler(dewarpThreads[i].getLooper());
        }

        miscThread = new HandlerThread("Misc");
        miscThread.start();
        miscHandler = new Handler(miscThread.getLooper());
    }

    /**
     * Sets noMoreOP at once so pending runnables bail out. Teardown then runs on the dispatch
     * thread, after any work already queued there, and finally quits the dispatch looper.
     */
    void stopAndReleaseAll() {
        noMoreOP = true;

        //stopping dewarp and misc, prevent another handler message
        handler.post(new Runnable() {
            @Override
            public void run() {
                _stopAndReleaseAll();

                quit();
            }
        });
    }

    /**
     * The stopped flag makes this run only once. Every worker is quit before any is joined, so
     * they wind down together. An interrupt during the joins skips nulling the arrays, but section
     * audio files are still deleted and the filter is still freed.
     */
    private void _stopAndReleaseAll() {
        noMoreOP = true;
        if (stopped) {
            return;
        }
        stopped = true;

        if (dewarpThreads != null) {
            for (HandlerThread t : dewarpThreads) {
                t.quit();
            }
        }

        if (miscThread != null) {
            miscThread.quit();
        }

        try {
            if (dewarpThreads != null) {
                for (HandlerThread t : dewarpThreads) {
                    t.join();
                }
                dewarpThreads = null;
                dewarpHandlers = null;
            }

            if (miscThread != null) {
                miscThread.join();
                miscThread = null;
            }
        } catch (InterruptedException e) {
        }

        // Sections whose audio was already concatenated had their working files deleted then;
        // deleting a missing file just returns false.
        for (SectionBuilder sb : queuingSBuilders4Audio) {
            if (sb.workingAudioPath != null) {
                new File(sb.workingAudioPath).delete();
            }
        }

        releaseColorFilter(colorFilter);
        colorFilter = 0;
    }

    void queueVideoGenerationRun() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoGenerationRun();
            }
        });
    }

    /**
     * Frees the old native filter before allocating the new one. This runs on the caller's thread,
     * not the dispatch thread.
     */
    void setColorFilter(double r, double g, double b) {
        releaseColorFilter(colorFilter);
        colorFilter = allocateColorFilter(r, g, b);
    }

    /**
     * On the dispatch thread, links the builder back to this dispatcher and adds its estimated
     * frames to the total. The same count is added to the image-analysis total when the builder
     * analyzes images. The builder is then queued and a run is attempted.
     */
    void addSectionBuilder(final SectionBuilder builder) {

        final long filer = colorFilter;
        handler.post(new Runnable() {
            @Override
            public void run() {
                builder.dispatchThread = DispatchThread.this;

                int t = builder.estimatedFrames();
                estimatedTotalFrames += t;
                if (builder.willAnalyzeImage())
                    estimatedTotalIAFrames += t;

                queuingSBuilders.add(builder);

                videoGenerationRun();
            }
        });
    }

    void addInputImage(Image image) {
        final Image finalImage = image;

        handler.post(new Runnable() {
            @Override
            public void run() {
                inputImages.add(finalImage);
                videoGenerationRun();
            }
        });
    }

    /**
     * Freezes the source list on the dispatch thread, fixes the progress parameters from the
     * totals gathered so far, lifts the hold and starts the frame loop.
     */
    void closeVideoGeneration() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                noMoreSourcecAllowed = true;

                // Must come before videoGenerationRun, because updateProgress divides by
                // effectTotalFrames and totalWeight.
                computeProgressParameters();

                holdingVideoGenRun = false;
                videoGenerationRun();
            }
        });
    }

    /**
     * Example: at 2160 lines, 100 estimated frames of which 40 analyze images give
     * effectTotalFrames = 100 + 40 * 2 = 180.
     */
    private void computeProgressParameters() {
        int totalSteps = 0;

        if (videoVolume > 0. && musicVolume > 0.) {
            totalSteps = 100;
        }
        else if (videoVolume > 0. && musicVolume <= 0.) {
            totalSteps = 96;
        }
        else if (videoVolume <= 0. && musicVolume > 0.) {
            totalSteps = 96;
        }
        else {
            totalSteps = 94;
        }
        totalWeight = totalSteps;

        // Taller outputs get a smaller ratio: 2 for 2160, 4 for 1440 and 8 for any other height.
        if (targetHeight == 2160)
            iaWeightRatio = 2;
        else if (targetHeight == 1440)
            iaWeightRatio = 4;
        else
            iaWeightRatio = 8;

        //process image-analysis : effectTotalFrames + imageAnalysisFrames * radio
        effectTotalFrames = estimatedTotalFrames + estimatedTotalIAFrames * iaWeightRatio;
    }

    /**
     * A step of 0 recomputes frame progress on a 0 to 90 scale, a negative step sets the weight to
     * its magnitude, and a positive step adds to it. Example: dstFrameNdx 90, no analyzed frames
     * and effectTotalFrames 180 give weight 90 * 90 / 180 = 45, so 45 percent when totalWeight is
     * 100.
     */
    private void updateProgress(int step, boolean postStepChange) {
        if (noMoreOP) {
            return;
        }

        // Before closing, the totals are incomplete and effectTotalFrames is still 0, so nothing
        // is computed or posted.
        if (!noMoreSourcecAllowed) {
            return;
        }

        int oldv = progressPercent;

        if (step == 0) {
            progressWeight = (dstFrameNdx + processedIAFrames * iaWeightRatio) * 90 / effectTotalFrames;
        }
        else {
            if (step < 0) {
                progressWeight = - step;
            }
            else {
                progressWeight += step;
            }

        }
        progressPercent = progressWeight * 100 / totalWeight;

        // Posts only when the integer percent changes, unless the caller forces it, as at the
        // start of each section.
        if (progressPercent != oldv || postStepChange) {
            generator.postUpdateProgress(processingSrcNdx, progressPercent);
        }
    }

    /**
     * Adds the count of newly analyzed frames, which then weigh iaWeightRatio each in the frame
     * progress.
     */
    void processedIAFramesUpdated(int frameCnt) {
        processedIAFrames += frameCnt;
        updateProgress(0, false);
    }

    /**
     * Frame loop, re-entered after each queued event and each finished dewarp. A pass either
     * starts the next builder, retires a finished one, or dispatches one source frame with one
     * input image. It returns when it lacks a builder or an image, or must wait for outstanding
     * dewarps.
     */
    private void videoGenerationRun() {
        if (noMoreOP) {
            return;
        }

        if (allDewarpDone) {
            return;
        }

        if (holdingVideoGenRun) {
            return;
        }

        while (true) {
            // A prepare failure stops the whole pipeline. dewarpCounter starts at 1 as a hold for
            // the source itself, dropped when prepareSrcFrame returns 0, so finished dewarps alone
            // cannot bring it to zero early.
            if (currentBuilder == null) {
                if (queuingSBuilders.size() == 0) {
                    if (noMoreSourcecAllowed) {
                        allDewarpDone = true;
                        onAllDewarpDone();
                    }
                    return;
                }

                currentBuilder = queuingSBuilders.get(0);
                queuingSBuilders.remove(0);
                int r = currentBuilder.prepare();
                if (r < 0) {
                    noMoreOP = true;
                    generator.postOnFailed(r);
                    return;
                }
                else {
                    processingSrcNdx ++;
                    updateProgress(0, true);
                }
                currentBuilder.dewarpCounter = 1;

                //release intro work frame
                _releaseBuffer(currentBuilder.headFrame);
                currentBuilder.headFrame = 0;
            }

            // This check comes before the retire check, so even a finished builder waits here
            // until an input image is available.
            if (inputImages.size() == 0) {
                return;
            }

            // A builder is retired only at counter 0: its end hold is dropped and every dispatched
            // frame has come back. Its audio is then extracted on the misc thread, and the loop
            // continues with the next builder.
            if (currentBuilder.noMoreSrcFrame) {
                if (currentBuilder.dewarpCounter > 0) {
                    return;
                }

                currentBuilder.releaseAllDecodeDewarpResource();

                final SectionBuilder builder = currentBuilder;

                queuingSBuilders4Audio.add(builder);
                currentBuilder = null;

                miscHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        extractAudioTrack(builder);
                    }
                });

                //try generate next section-builder
                continue;
            }

            final int srcFrameNdx = currentBuilder.srcFrameNdx;
            // A return of 0 means the source has no more frames. The end hold is dropped and the
            // loop goes round to the retire check.
            final long srcFrame = currentBuilder.prepareSrcFrame(srcFrameNdx);
            if (srcFrame == 0) {
                currentBuilder.noMoreSrcFrame = true;
                currentBuilder.dewarpCounter --;

                // lastDecEFRC is set at source frame 15, so this branch only covers sections that
                // end before reaching that frame.
                if (currentBuilder.prevSB != null && !currentBuilder.prevSB.lastDecEFRC) {
                    //release previous section builder's end-frame's ref-counting object
                    //needed only once here
                    currentBuilder.prevSB.decEndFrameRefCnt();
                }

                continue;
            }

            // At source frame 15, the previous section's end-frame reference is dropped once, and
            // lastDecEFRC records this so the end-of-source branch does not drop it again.
            if (currentBuilder.srcFrameNdx == 15 && currentBuilder.prevSB != null) {
                currentBuilder.prevSB.lastDecEFRC = true;
                currentBuilder.prevSB.decEndFrameRefCnt();
            }

            // Transition progress is computed here on the dispatch thread and passed by value into
            // the dewarp runnable.
            final Holder<Double> startTransitionProgressHolder = new Holder<>();
            currentBuilder.checkForStartTransition(startTransitionProgressHolder);

            final Holder<Double> endTransitionProgressHolder = new Holder<>();
            int r = currentBuilder.checkAndPrepareNextHeadFrame(endTransitionProgressHolder);
            if (r < 0) {
                noMoreOP = true;
                generator.postOnFailed(r);
                return;
            }

            // The image leaves the queue before posting, so no later frame can claim it.
            final Image image = inputImages.get(0);
            inputImages.remove(0);

            // Indices are copied before being incremented, so the runnable sees this frame's
            // values.
            final int dstFrameNdx = DispatchThread.this.dstFrameNdx;
            final SectionBuilder builder = currentBuilder;

            currentBuilder.srcFrameNdx ++;
            DispatchThread.this.dstFrameNdx ++;
            updateProgress(0, false);

            // Counts one more outstanding dewarp; the callback posted by dewarp decrements it.
            currentBuilder.dewarpCounter ++;

            // Frames go round-robin across sections: with 3 threads, frames 0, 1, 2 and 3 go to
            // handlers 0, 1, 2 and 0.
            dewarpHandlers[dewarpNdx].post(new Runnable() {
                @Override
                public void run() {
                    dewarp(builder, srcFrameNdx, srcFrame, dstFrameNdx, image,
                        startTransitionProgressHolder.get(), endTransitionProgressHolder.get());
                }
            });

            dewarpNdx ++;
            if (dewarpNdx >= totalDewarpThreads) {
                dewarpNdx = 0;
            }
        }
    }

    /**
     * Runs on a dewarp thread. It renders the source frame into a 4-byte-per-pixel native buffer,
     * converts it into the image's YUV planes and hands the image to the generator. The
     * bookkeeping is then posted back to the dispatch thread.
     */
    private void dewarp(final SectionBuilder builder, final int srcFrameNdx,
                        final long srcFrame, final int dstFrameNdx, final Image image,
                        double startTransitionProgress, double endTransitionProgress) {
        long b = _allocateBuffer(targetWidth * targetHeight * 4);

        long endFrame = 0;
        // During a transition, the section's own frame goes into bb and is blended into b. At the
        // start, it is blended with the previous end frame at alpha 0.5 - p / 2, for example 0.3
        // at p = 0.4. At the end, it is blended with the next head frame at 1.0 - p / 2, for
        // example 0.8 at p = 0.4. The start transition wins if both are active.
        if (startTransitionProgress > 0. || endTransitionProgress > 0.) {
            long bb = _allocateBuffer(targetWidth * targetHeight * 4);
            builder.processFrame(srcFrameNdx, srcFrame, bb);
            if (startTransitionProgress > 0.) {
                _compose(targetWidth, targetHeight, builder.prevSB.endFrame, 0.5 - startTransitionProgress / 2.,
                        bb, b);
            }
            else {
                _compose(targetWidth, targetHeight, bb, 1.0 - endTransitionProgress / 2.,
                        builder.nextSB.headFrame, b);
            }

            // During an end transition, bb is kept as a candidate end frame for the next section's
            // start blend; otherwise it is freed.
            if (endTransitionProgress > 0.) {
                endFrame = bb;
            }
            else {
                _releaseBuffer(bb);
            }
        }
        else {
            builder.processFrame(srcFrameNdx, srcFrame, b);
        }

        // Strides come from the image planes so the conversion follows the codec's buffer layout;
        // the UV pixel offset comes from AppSystem.
        Image.Plane[] planes = image.getPlanes();

        _argbToYUV(b,
            targetWidth, targetHeight,
            planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(),
            planes[0].getRowStride(), planes[1].getPixelStride(), planes[1].getRowStride(),
                AppSystem.getUVPixelOffset());

        // The YUV data now lives in the image planes, so the native frame buffer can go.
        _releaseBuffer(b);

        generator.inputBufferPrepared(image);

        final long lastFrame = endFrame;

        // Bookkeeping runs on the dispatch thread, which owns the builder counters and frame
        // buffers. Dewarp threads can finish out of order, so among candidate end frames the
        // highest source index wins. A later index replaces and frees the kept frame, and an
        // earlier one is freed at once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                builder.dewarpCounter --;
                builder.releaseSrcFrame(srcFrame);
                // Each start-transition frame held a reference to the previous section's end
                // frame, which is released after blending.
                if (startTransitionProgress > 0.) {
                    builder.prevSB.decEndFrameRefCnt();
                }

                if (lastFrame != 0) {
                    if (srcFrameNdx > builder.ndxEndFrame) {
                        builder.ndxEndFrame = srcFrameNdx;
                        DispatchThread._releaseBuffer(builder.endFrame);
                        builder.endFrame = lastFrame;
                    }
                    else {
                        _releaseBuffer(lastFrame);
                    }
                }

                // Re-entering may now retire the builder or dispatch the next frame.
                videoGenerationRun();
            }
        });
    }

    /**
     * Runs on the dispatch thread once the last builder is retired after closing. It drops pending
     * images, notifies the generator and quits the dewarp threads without joining them. Unless the
     * pipeline is stopped, it then starts the audio stages: the section merge on the misc thread,
     * and music fitting inline here.
     */
    private void onAllDewarpDone() {
        inputImages.clear();
        generator.onAllDewarpDone();

        for (HandlerThread t : dewarpThreads) {
            t.quit();
        }
        dewarpThreads = null;
        dewarpHandlers = null;

        //Release filter
        releaseColorFilter(colorFilter);
        colorFilter = 0;

        if (noMoreOP) {
            return;
        }

        // A step of -90 sets progressWeight to exactly 90, the top of the frame phase.
        updateProgress(-90, false);

        if (videoVolume > 0.) {
            //try mergeAudios
            miscHandler.post(new Runnable() {
                @Override
                public void run() {
                    tryMergeAudios();
                }
            });
        }

        if (musicVolume > 0.) {
            // Usable music length is the end time clipped to the file's duration, minus the start
            // time. Example: a 200 s file with start 10 and end 250 clips the end to 200, giving
            // 190 s.
            double musicTotalSec = getAudioDuration(generator.musicPath);
            if (musicEndTime > musicTotalSec) {
                musicEndTime = musicTotalSec;
            }
            if (musicEndTime > 0) {
                musicTotalSec = musicEndTime;
            }
            if (musicStartTime > 0) {
                musicTotalSec -= musicStartTime;
            }

            // 900 output frames give 30 s of video.
            double videoTotalSec = dstFrameNdx / 30.;
            if (musicTotalSec >= videoTotalSec) {
                extractAudio(generator.musicPath, generator.repeatedMusicPath,
                        musicStartTime, videoTotalSec, musicVolume);
            }
            else { //need to repeat music
                // When the clip is shorter than the video, it is written once to a temporary file
                // and concatenated repeatedly. Example: 50 s of video and a 20 s clip give
                // needExtract 30. One full copy is appended, leaving 10, then a 10 s extract is
                // appended: 20 + 20 + 10 = 50 s.
                double needExtract;
                long r;

                needExtract = videoTotalSec - musicTotalSec;

                extractAudio(generator.musicPath, ISVideoGenerator.volumeReadyMusicPath,
                        musicStartTime, musicTotalSec, musicVolume);

                r = newMuxBasedAudioConcatenater(generator.repeatedMusicPath,
                        ISVideoGenerator.volumeReadyMusicPath);
                while (needExtract > musicTotalSec) {
                    needExtract -= musicTotalSec;
                    appendAudioSrc(r, ISVideoGenerator.volumeReadyMusicPath);
                }

                // Remainders of a millisecond or less are dropped rather than extracted.
                if (needExtract > 0.001) {
                    extractAudio(generator.musicPath, ISVideoGenerator.volumeReadyMusicPath,
                            musicStartTime, needExtract, musicVolume);
                    appendAudioSrc(r, ISVideoGenerator.volumeReadyMusicPath);
                }

                closeAndRleaseAudioConcatenater(r);

                new File(ISVideoGenerator.volumeReadyMusicPath).delete();
            }

            // Mixing is posted so it runs after this method returns, on the same dispatch thread.
            stateRepeatMusic = DONE;
            updateProgress(DONE, false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tryMixAudio();
                }
            });
        }
    }

    /**
     * Returns 0, or ERR_IO_GENERAL when an IOException ends the copy; the destination may then be
     * partial.
     */
    public static int fileCopy(String sourceFile, String destFile) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {

            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(destFile);

            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            return BasicResultCodes.ERR_IO_GENERAL;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return 0;
    }

    void addMetadata() {
        if (noMoreOP) {
            return;
        }

        generator.postOnGenerated();
    }

    /**
     * extractAudioTrack
     * Extract audio of the section builder
    */
    private void extractAudioTrack(final SectionBuilder builder) {
        if (noMoreOP) {
            return;
        }

        // audioPhasePassed is set only after a successful generateAudio, and tryMergeAudios waits
        // for it on every finished section.
        if (isMute || videoVolume <= 0.) {
            return;
        }

        int r = builder.generateAudio(videoVolume, true);
        if (r < 0) {
            noMoreOP = true;
            generator.postOnFailed(r);
            return;
        }
        builder.audioPhasePassed = true;
        tryMergeAudios();
    }

    /**
     * Runs on the misc thread, both after each section's extraction and once after all dewarp is
     * done, so whichever call comes last does the merge. stateMergeAudio limits it to a single
     * run.
     */
    private void tryMergeAudios() {
        if (noMoreOP) {
            return;
        }

        if (!allDewarpDone) {
            return;
        }

        for (SectionBuilder b : queuingSBuilders4Audio) {
            if (!b.audioPhasePassed) {
                return;
            }
        }

        if (stateMergeAudio != NOT_RUNNING) {
            return;
        }

        stateMergeAudio = RUNNING;

        // A single section with no music reuses its working file directly. Otherwise all sections
        // are concatenated in order into mergedAudioPath, and each working file is deleted.
        if (queuingSBuilders4Audio.size() == 1 && musicVolume <= 0.) {
            generator.mergedAudioPath = queuingSBuilders4Audio.get(0).workingAudioPath;
        }
        else {
            long r = 0;
            for (SectionBuilder b : queuingSBuilders4Audio) {
                if (r == 0) {
                    r = newMuxBasedAudioConcatenater(generator.mergedAudioPath,
                            b.workingAudioPath);
                }
                else {
                    appendAudioSrc(r, b.workingAudioPath);
                }
                new File(b.workingAudioPath).delete();
            }
            closeAndRleaseAudioConcatenater(r);
        }

        stateMergeAudio = DONE;
        // Progress and the mix step go back to the dispatch thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateProgress(DONE, false);
                tryMixAudio();
            }
        });
    }

    /**
     * Proceeds only when every enabled source is DONE. With a single source, that source's file
     * becomes the mixed audio without another pass.
     */
    private void tryMixAudio() {
        if (noMoreOP) {
            return;
        }

        if ((videoVolume > 0. && stateMergeAudio != DONE) ||
                (musicVolume > 0. && stateRepeatMusic != DONE)) {
            return;
        }

        if (stateMixAudio != NOT_RUNNING) {
            return;
        }

        stateMixAudio = RUNNING;

        if (musicVolume <= 0.) {
            generator.mixedAudioPath = generator.mergedAudioPath;
            stateMixAudio = DONE;
            _tryMergeVideoAndAudio();
            return;
        }

        if (videoVolume <= 0.) {
            generator.mixedAudioPath = generator.repeatedMusicPath;
            stateMixAudio = DONE;
            _tryMergeVideoAndAudio();
            return;
        }

        // With both sources, the two tracks are mixed into mixedAudioPath, and both inputs are
        // deleted.
        mixAudio(generator.mergedAudioPath, generator.repeatedMusicPath,
                generator.mixedAudioPath);

        new File(generator.mergedAudioPath).delete();
        new File(generator.repeatedMusicPath).delete();

        stateMixAudio = DONE;
        updateProgress(DONE, false);
        _tryMergeVideoAndAudio();
    }

    /**
     * Posts the mux attempt to the dispatch thread. It runs only when the generator reports
     * pureVideoDone and mixing is DONE, so whichever side finishes second triggers it.
     */
    void tryMergeVideoAndAudio() {
        if (noMoreOP) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                _tryMergeVideoAndAudio();
            }
        });
    }

    /**
     * stateMuxAudioVideo limits the mux to one run. A failure stops the pipeline and reports the
     * error code; on success the intermediate files are removed and generation is reported.
     */
    private void _tryMergeVideoAndAudio() {
        if (noMoreOP) {
            return;
        }

        if (!generator.pureVideoDone || stateMixAudio != DONE) {
            return;
        }

        if (stateMuxAudioVideo != NOT_RUNNING) {
            return;
        }

        stateMuxAudioVideo = RUNNING;
        generator.postSwitchState(4);

        int ret = _mergeVideoAudioAndAddMetaData(generator.pureVideoPath, generator.mixedAudioPath,
                generator.targetPath, "");
        if (ret < 0) {
            noMoreOP = true;
            generator.postOnFailed(ret);
            return;
        }
        new File(generator.mixedAudioPath).delete();
        new File(generator.pureVideoPath).delete();

        updateProgress(DONE, false);
        generator.postSwitchState(5);

        new File(generator.noXmpVideoPath).delete();

        generator.postOnGenerated();
        stateMuxAudioVideo = DONE;
    }

    static native long allocateColorFilter(double r, double g, double b);

    static native void releaseColorFilter(long filter);

    static native void applyText(long h, int barType, int textType, int offx, int offy, Bitmap bmp);

    private static native void _compose(int targetWidth, int targetHeight,
                                           long bottomSrcAddr, double blendingAlpha, long topSrcAddr,
                                           long dstAddr);

    private static native void _argbToYUV(long srcAddr, int width, int height,
                                             ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer,
                                             int strideY, int strideUV, int rowStrideUV, int pixelOffsetUV);

    static native long _allocateBuffer(int numbytes);

    static native void _releaseBuffer(long bufferAddr);

    /**
     * Returns a native handle that appendAudioSrc extends and closeAndRleaseAudioConcatenater
     * closes.
     */
    static native long newMuxBasedAudioConcatenater(String firstAudioPath, String secondAudioPath);

    static native void appendAudioSrc(long concatenaterAddr, String audioPath);

    static native void closeAndRleaseAudioConcatenater(long concatenaterAddr);

    /**
     * Overload that passes lastMusic as false.
     */
    static int extractAudio(String audioSrcPath, String audioPath, double start_time, double durationSeconds, double volume) {
        return extractAudio(audioSrcPath, audioPath, start_time, durationSeconds, volume, false);
    }

    static native int extractAudio(String audioSrcPath, String audioPath, double start_time, double durationSeconds, double volume, boolean lastMusic);

    static native double getAudioDuration(String audioPath);

    static native int mixAudio(String audioPath1, String audioPath2, String audioPath);

    private static native int _mergeVideoAudioAndAddMetaData(String videoPath, String audioPath, String targetPath, String MOVAtom);

    private static native int _addMetadata(String strVideoPath, String key, String value);

    private static native int _add360Xmp(String srcPath, String targetPath);
}
