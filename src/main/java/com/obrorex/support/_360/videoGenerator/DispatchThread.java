/*
 * Turns a queue of section builders into frames of one 360 video, then builds and muxes its audio
 * track. The caller adds section builders and encoder input images, then calls
 * closeVideoGeneration, and nothing is dispatched until that call. On the Dispatch thread,
 * videoGenerationRun pairs each source frame with a free input image and sends them round-robin to
 * the dewarp threads. Each dewarp job fills the image and posts its cleanup back to the Dispatch
 * thread, so the section and queue fields are only changed there. When every section is finished,
 * audio extraction, merging, music looping, mixing and muxing run on the Misc and Dispatch
 * threads, and the state fields keep each of those stages to a single run.
 */
package com.obrorex.support._360.videoGenerator;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;

import com.obrorex.BasicResultCodes;
import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.log.LogSystem;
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

public class DispatchThread extends HandlerThread implements BasicResultCodes {
    private final static String TAG = "V360Dispatch";

    /**
     * Stage states for the four audio and mux stages; each stage moves from NOT_RUNNING to RUNNING
     * to DONE once, and the NOT_RUNNING checks make repeated try calls no-ops.
     */
    private static final int NOT_RUNNING = 0;
    private static final int RUNNING = 1;
    private static final int DONE = 2;
    private static final int FAILED = DONE;

    private V360Generator generator;
	private int targetWidth, targetHeight;
	private Handler handler;
	private int totalDewarpThreads;
	private HandlerThread[] dewarpThreads;
	private Handler[] dewarpHandlers;
	private HandlerThread miscThread;
	private Handler miscHandler;

	/**
	 * Set by closeVideoGeneration; until then an empty section queue only means more sections may
	 * still arrive.
	 */
	private boolean noMoreSourcecAllowed = false;
	/**
	 * Sections waiting to be prepared, consumed in FIFO order from index 0.
	 */
	private List<SectionBuilder> queuingSBuilders = new ArrayList<>();
	/**
	 * Sections whose frames are all dewarped, in playback order; their audio files are
	 * concatenated in this order.
	 */
	private List<SectionBuilder> queuingSBuilders4Audio = new ArrayList<>();
	/**
	 * Encoder input images not yet filled; each output frame takes one, so frame dispatch stops
	 * while this list is empty.
	 */
	private List<Image> inputImages = new ArrayList<>();
	private SectionBuilder currentBuilder = null;
	/**
	 * Count of sections started so far, reported with every progress update.
	 */
	private int processingSrcNdx = 0;
	/**
	 * Running index of output frames across all sections; it also gives the video length at 30
	 * frames per second.
	 */
	private int dstFrameNdx = 0;
	/**
	 * Index of the dewarp thread that gets the next frame, cycling 0..totalDewarpThreads-1.
	 */
	private int dewarpNdx = 0;
	/**
	 * Once true, pending and later work returns early; it is set on stop and on any failure.
	 */
	private boolean noMoreOP = false;
	private boolean stopped = false;
	private boolean allDewarpDone = false;

	boolean isMute = false;
	double videoVolume = 2.0;
	double musicVolume = 0.0;
	double musicStartTime, musicEndTime;
    private int stateMergeAudio = NOT_RUNNING;
    private int stateRepeatMusic = NOT_RUNNING;
    private int stateMixAudio = NOT_RUNNING;
    private int stateMuxAudioVideo = NOT_RUNNING;

    /**
     * Progress is kept as a weight out of totalWeight: frame dispatch covers 0..90, and each
     * finished audio or metadata stage adds 2 (DONE).
     */
    private int totalWeight;
    private int estimatedTotalFrames = 0, estimatedTotalIAFrames = 0, processedIAFrames = 0;
    private int progressWeight = 0;
    private int iaWeightRatio;
    private int effectTotalFrames;
    private int progressPercent = 0;

    double textSecondsShift = 0;
    List<_360Text> texts = new ArrayList<>();
    long colorFilter = 0;

	long msTotalDewarp = 0, msTotalDecode = 0;

    /**
     * While true, videoGenerationRun returns at once, so sections and images only queue up until
     * closeVideoGeneration clears it.
     */
    boolean holdingVideoGenRun = true;

	/**
	 * Starts this looper first so handler can be built on it, then one HandlerThread per dewarp
	 * worker and one Misc thread for audio work; totalDewarpThreads must be at least 1 for the
	 * round-robin dispatch.
	 */
	DispatchThread(V360Generator generator, int totalDewarpThreads) {
		super("Dispatch");
		this.generator = generator;
		targetWidth = generator.targetWidth;
		targetHeight = generator.targetHeight;
		start();
		handler = new Handler(getLooper());

		this.totalDewarpThreads = totalDewarpThreads;
		dewarpThreads = new HandlerThread[totalDewarpThreads];
		dewarpHandlers = new Handler[totalDewarpThreads];
		for (int ndx=0; ndx<totalDewarpThreads; ndx++) {
			dewarpThreads[ndx] = new HandlerThread("Dewarp" + ndx);
			dewarpThreads[ndx].start();
			dewarpHandlers[ndx] = new Handler(dewarpThreads[ndx].getLooper());
		}
		miscThread = new HandlerThread("Misc");
		miscThread.start();
		miscHandler = new Handler(miscThread.getLooper());
	}

	void stopAndReleaseAll() {
		// Set at once on the caller's thread so queued jobs stop early, before the posted release
		// runs on the Dispatch thread.
		noMoreOP = true;
		handler.post(new Runnable() {
            @Override
            public void run() {
                _stopAndReleaseAll();
                quit();
            }
        });
	}

	private void _stopAndReleaseAll() {
		noMoreOP = true;

		// The stopped flag makes a second release a no-op.
		if (stopped)
			return;
		stopped = true;

		// Quits every worker first and only then joins them, so the threads wind down in parallel;
		// arrays set to null by onAllDewarpDone are skipped.
		if (dewarpThreads != null) {
            for (HandlerThread t : dewarpThreads) {
                t.quit();
            }
        }
        if (miscThread != null)
            miscThread.quit();
		try {
			if (dewarpThreads != null) {
                for (HandlerThread t : dewarpThreads)
                    t.join();
                dewarpThreads = null;
                dewarpHandlers = null;
            }
            if (miscThread != null) {
                miscThread.join();
                miscThread = null;
            }
		} catch (InterruptedException ignored) {}

		// Removes per-section audio files that are still on disk when generation stops.
		for (SectionBuilder sb : queuingSBuilders4Audio)
			if (sb.workingAudioPath != null) {
				File f = new File(sb.workingAudioPath);
				f.delete();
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
	 * Frees the previous native filter before allocating a new one; 0 means no filter.
	 */
	void setColorFilter(double grayDegree, double contrastFactor, double lightnessFactor) {
		releaseColorFilter(colorFilter);
		colorFilter = allocateColorFilter(grayDegree, contrastFactor, lightnessFactor);
	}

	void addSectionBuilder(final SectionBuilder sb) {
		// Sections added before setColorFilter keep whatever filter they had when they were added.
		if (colorFilter != 0)
			sb.setColorFilter(colorFilter);
		final SectionBuilder builder = sb;
		handler.post(new Runnable() {
            @Override
            public void run() {
                // Frame estimates are summed when the section is queued so
                // computeProgressParameters has totals when the run is closed.
                builder.dispatchThread = DispatchThread.this;
                int frames = builder.estimatedFrames();
                estimatedTotalFrames += frames;
                if (builder.willAnalyzeImage())
                    estimatedTotalIAFrames += frames;
                queuingSBuilders.add(builder);

                videoGenerationRun();
            }
        });
	}

	void addInputImage(final Image image) {
		handler.post(new Runnable() {
            @Override
            public void run() {
                inputImages.add(image);
                videoGenerationRun();
            }
        });
	}

	void closeVideoGeneration() {
		handler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is set and the weights computed before the hold is lifted, so
                // updateProgress never divides by an unset effectTotalFrames.
                noMoreSourcecAllowed = true;
                computeProgressParameters();
				holdingVideoGenRun = false;
                videoGenerationRun();
            }
        });
	}

	private void computeProgressParameters() {
        // Each enabled audio source adds stages to the tail of the process, so totalWeight gets
        // larger when video audio or music is used.
        if (videoVolume > 0.0 && musicVolume > 0.0)
            totalWeight = 100;
        else if (videoVolume > 0.0 && musicVolume <= 0.0)
            totalWeight = 96;
		else if (videoVolume <= 0.0 && musicVolume > 0.0)
			totalWeight = 96;
		else
			totalWeight = 94;

        // Frames with image analysis count iaWeightRatio times extra. For example, height 1440
        // gives 4, so 300 frames with 100 analyzed frames gives effectTotalFrames 300 + 400 = 700.
        if (targetHeight == 2160)
            iaWeightRatio = 2;
        else if (targetHeight == 1440)
            iaWeightRatio = 4;
        else
            iaWeightRatio = 8;
        effectTotalFrames = estimatedTotalFrames + estimatedTotalIAFrames * iaWeightRatio;
	}

	/**
	 * A part of 0 recomputes the frame share out of 90, a negative part sets the weight to -part,
	 * and a positive part adds to it. For example, with dstFrameNdx 150, processedIAFrames 50,
	 * ratio 4 and effectTotalFrames 700, the weight is 350*90/700 = 45 and the percent is 45 with
	 * totalWeight 100.
	 */
	private void updateProgress(int part, boolean allwaysUpdate) {
		if (noMoreOP)
			return;
		if (!noMoreSourcecAllowed)
			return;
		int oldPercent = progressPercent;
		if (part == 0)
			progressWeight = (dstFrameNdx + processedIAFrames * iaWeightRatio) * 90 / effectTotalFrames;
		else if (part < 0)
			progressWeight = -part;
		else
			progressWeight += part;
		progressPercent = progressWeight * 100 / totalWeight;
		// Posts only when the integer percent changes, unless the caller forces the update.
		if (progressPercent != oldPercent || allwaysUpdate)
			generator.postUpdateProgress(processingSrcNdx, progressPercent);
	}

	void processedIAFramesUpdated(int frames) {
		processedIAFrames += frames;
		updateProgress(0, false);
	}

	/**
	 * Runs on the Dispatch thread and is re-entered after every added section, added image and
	 * finished dewarp job, each time dispatching as many frames as free images allow.
	 */
	private void videoGenerationRun() {
		if (noMoreOP || allDewarpDone)
			return;

		if (holdingVideoGenRun)
			return;

		while (true) {
			if (currentBuilder == null) {// is waiting for new section builder
				if (queuingSBuilders.size() == 0) {
					if (noMoreSourcecAllowed) {
					    // Set before the call so later re-entries from dewarp callbacks return at
					    // the top.
					    allDewarpDone = true;
						onAllDewarpDone();
                    }
					return;
				}
				currentBuilder = queuingSBuilders.get(0);
				queuingSBuilders.remove(0);
				// A negative result from prepare stops all work and reports the code.
				int ret = currentBuilder.prepare();
                if (ret < 0) {
                    noMoreOP = true;
                    generator.postOnFailed(ret);
                    return;
                }
				processingSrcNdx++;
                updateProgress(0, true);
				// The counter starts at 1 as a hold owned by this loop, so it cannot reach 0 while
				// frames are still being dispatched; the end-of-source branch drops that hold.
				currentBuilder.dewarpCounter = 1;
                // Clears the head frame so this section builds its own.
                _releaseBuffer(currentBuilder.headFrame);
                currentBuilder.headFrame = 0;
			}

			if (inputImages.size() == 0)
				return;

			// A finished section waits until every dewarp job for it has posted back, then frees
			// its decode resources and hands it to the Misc thread for audio.
			if (currentBuilder.noMoreSrcFrame) { // EOF
				if (currentBuilder.dewarpCounter > 0)
					return;
				currentBuilder.releaseAllDecodeDewarpResource();
				queuingSBuilders4Audio.add(currentBuilder);
				final SectionBuilder builder = currentBuilder;
				currentBuilder = null;
				miscHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        extractAudioTrack(builder);
                    }
                });
				continue;
			}

			final long srcFrame = currentBuilder.prepareSrcFrame(currentBuilder.srcFrameNdx);
			// A zero frame means the source is exhausted. This drops the dispatcher's hold on
			// dewarpCounter, and also the reference on the previous section's end frame if the
			// index-15 branch did not already release it.
			if (srcFrame == 0) {
				currentBuilder.noMoreSrcFrame = true;
				currentBuilder.dewarpCounter--;
				if (currentBuilder.prevSB != null && !currentBuilder.prevSB.lastDecEFRC)
					currentBuilder.prevSB.decEndFrameRefCnt();
				continue;
			}
			// At index 15 the reference on the previous section's end frame is released once, and
			// lastDecEFRC keeps the end-of-source branch from releasing it again.
			if (currentBuilder.srcFrameNdx == 15 && currentBuilder.prevSB != null) {
				currentBuilder.prevSB.lastDecEFRC = true;
				currentBuilder.prevSB.decEndFrameRefCnt();
			}

			// The Holder outputs carry the transition progress for this frame into the dewarp job.
			final Holder<Double> sp_startTransition = new Holder<>();
			currentBuilder.checkForStartTransition(sp_startTransition);
			final Holder<Double> sp_endTransition = new Holder<>();
			int ret = currentBuilder.checkAndPrepareNextHeadFrame(sp_endTransition);
			if (ret < 0) {
				noMoreOP = true;
				generator.postOnFailed(ret);
				return;
			}

			final Image image = inputImages.get(0);
            inputImages.remove(0);

            // Values are copied into finals before the increments so the posted job sees this
            // frame's indices.
            final int srcFrameNdx = currentBuilder.srcFrameNdx++;
			final SectionBuilder builder = currentBuilder;
			final int dstNdx = dstFrameNdx++;
			updateProgress(0, false);
			// Counted before posting; the matching decrement runs when the dewarp job posts back.
			builder.dewarpCounter++;
			dewarpHandlers[dewarpNdx].post(new Runnable() {
                @Override
                public void run() {
                    dewarp(builder, srcFrameNdx, srcFrame, dstNdx, image,
                            sp_startTransition.get(), sp_endTransition.get());
                }
            });

            dewarpNdx++;
            if (dewarpNdx >= totalDewarpThreads)
                dewarpNdx = 0;
		}
	}

	/**
	 * Runs on a dewarp thread. It renders one frame into a native ARGB buffer of 4 bytes per
	 * pixel, blends transitions, draws timed texts, converts to the image's YUV planes, then posts
	 * cleanup to the Dispatch thread.
	 */
	private void dewarp(final SectionBuilder builder, final int srcFrameNdx, final long srcFrame, final int dstNdx,
						final Image image, final double startProgress, final double endProgress) {
        long dstBuffer = _allocateBuffer(targetWidth * targetHeight * 4);
        long lastFrame = 0;
			// In a transition, the frame is dewarped into a second buffer and blended with the
			// previous section's end frame or the next section's head frame. For example,
			// startProgress 0.4 passes 0.3 as the front progress.
			if (startProgress > 0 || endProgress > 0) {
                long transBuffer = _allocateBuffer(targetWidth * targetHeight * 4);
                builder.dewarp(srcFrameNdx, srcFrame, transBuffer);
                if (startProgress > 0)
                    _compose(targetWidth, targetHeight, builder.prevSB.endFrame, 0.5 - startProgress / 2, transBuffer, dstBuffer);
                else
                    _compose(targetWidth, targetHeight, transBuffer, 1.0 - endProgress / 2, builder.nextSB.headFrame, dstBuffer);
                // keep the dewarped frame as a candidate end frame for the next section's transition
                if (endProgress > 0)
                    lastFrame = transBuffer;
                else
                    _releaseBuffer(transBuffer);
            } else
				builder.dewarp(srcFrameNdx, srcFrame, dstBuffer);

        // The frame time is the output index at 30 frames per second, shifted by textSecondsShift;
        // a text is drawn only when start <= time < end.
        double time = (double)dstNdx / 30 - textSecondsShift;
        for (_360Text text : texts) {
            if (time >= text.start && time < text.end) {
                int workingX = text.workingX;
                int workingY = text.workingY;
                // Square output subtracts fixed offsets from the text position.
                if (generator.isSquare) {
                    workingX -= 1331;
                    workingY -= 307;
                }
                applyText(dstBuffer, targetWidth, targetHeight, workingX, workingY, text.workingTextBlock);
            }
        }

        // Plane 0 is Y and planes 1 and 2 are the chroma planes; the strides are passed so the
        // conversion matches the image's layout.
        Image.Plane[] planes = image.getPlanes();
		_argbToYUV(dstBuffer, targetWidth, targetHeight,
				planes[0].getBuffer(),
				planes[1].getBuffer(),
				planes[2].getBuffer(),
				planes[0].getRowStride(),
				planes[1].getPixelStride(),
				planes[1].getRowStride(),
                AppSystem.getUVPixelOffset());
        _releaseBuffer(dstBuffer);
		// The image is handed back once its planes are filled, before the Dispatch-thread
		// bookkeeping runs.
		generator.inputBufferPrepared(image);

		final long heldEndFrame = lastFrame;
		handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the Dispatch thread, so the counter, the source frame and the end frame
                // are only changed there.
                builder.dewarpCounter--;
                builder.releaseSrcFrame(srcFrame);
                if (startProgress > 0)
                    builder.prevSB.decEndFrameRefCnt();
                // only the latest dewarped frame is kept as the section's end frame
                if (heldEndFrame != 0) {
                    // Frames can finish out of order across dewarp threads, so only a frame with a
                    // higher index replaces the stored end frame, and the losing buffer is freed.
                    if (srcFrameNdx > builder.ndxEndFrame) {
                        builder.ndxEndFrame = srcFrameNdx;
                        _releaseBuffer(builder.endFrame);
                        builder.endFrame = heldEndFrame;
                    } else
                        _releaseBuffer(heldEndFrame);
                }
				videoGenerationRun();
            }
        });
	}

    /**
     * Runs on the Dispatch thread when the queue is empty after close. Dewarp threads are quit
     * here, and the arrays are set to null so the stop path skips them.
     */
    private void onAllDewarpDone() {
		inputImages.clear();
        generator.onAllDewarpDone();

        for (HandlerThread t : dewarpThreads) {
            t.quit();
        }
        dewarpThreads = null;
        dewarpHandlers = null;

        releaseColorFilter(colorFilter);
        colorFilter = 0;

        // After a failure or stop, only the release steps above run, and no audio stage starts.
        if (noMoreOP)
            return;

        // Frame dispatch is complete, so the weight is set to exactly 90.
        updateProgress(-90, false);
        if (videoVolume > 0.0)
            miscHandler.post(new Runnable() {
                @Override
                public void run() {
                    tryMergeAudios();
                }
            });

        // Music is cut to its usable span and then repeated to the video length. For example, with
        // a 40 s file, start 10 and no end, the span is 30 s; for a 70 s video, the whole 30 s
        // part is extracted, a second copy is appended (leaving 10 s), and then a 10 s part is
        // appended.
        if (musicVolume > 0.0) {
            double musicSeconds = getAudioDuration(generator.musicPath);
            // An end time past the file is clamped; a zero or negative end keeps the full
            // duration.
            if (musicEndTime > musicSeconds)
                musicEndTime = musicSeconds;
            if (musicEndTime > 0)
				musicSeconds = musicEndTime;
            if (musicStartTime > 0)
            	musicSeconds -= musicStartTime;
            double videoSeconds = (double)dstFrameNdx / 30;
            // When the span covers the video, a single extract of exactly the video length is
            // enough.
            if (musicSeconds >= videoSeconds)
                extractAudio(generator.musicPath, generator.repeatedMusicPath,
						musicStartTime, videoSeconds, musicVolume);
            else {
                extractAudio(generator.musicPath, V360Generator.volumeReadyMusicPath,
						musicStartTime, musicSeconds, musicVolume);
                long concater = newMuxBasedAudioConcatenater(generator.repeatedMusicPath, V360Generator.volumeReadyMusicPath);
                double seconds = videoSeconds - musicSeconds;
                while (seconds > musicSeconds) {
                    appendAudioSrc(concater, V360Generator.volumeReadyMusicPath);
                    seconds -= musicSeconds;
                }
                // Tails of 1 ms or less are dropped.
                if (seconds > 0.001) {
                    extractAudio(generator.musicPath, V360Generator.volumeReadyMusicPath,
							musicStartTime, seconds, musicVolume);
                    appendAudioSrc(concater, V360Generator.volumeReadyMusicPath);
                }
                closeAndRleaseAudioConcatenater(concater);
                File volumeFile = new File(V360Generator.volumeReadyMusicPath);
                volumeFile.delete();
            }
            // This stage runs synchronously on the Dispatch thread, so the mix is posted only
            // after it is done.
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
	 * Returns 0, or ERR_IO_GENERAL when an I/O error ends the copy; both streams are closed either
	 * way.
	 */
	private static int fileCopy(String srcPath, String dstPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcPath);
			out = new FileOutputStream(dstPath);
			byte[] buffer = new byte[4096];
			int read;
			// Reads until the stream reports no more bytes, writing only the bytes read each time.
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
		} catch (IOException e) {
			return ERR_IO_GENERAL;
        } finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
                }
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
		return 0;
	}

    /**
     * The posted job writes the target file without audio muxing. Square output is copied as is;
     * otherwise the period metadata is added first when periodStr is non-empty, and then the 360
     * XMP.
     */
    void addMetadata() {
        if (noMoreOP)
            return;
        LogSystem.i(TAG, "Start to add metadata.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                String videoPath;
                if (generator.isSquare) {
                    generator.postOnMetadataResult(fileCopy(generator.pureVideoPath, generator.targetPath));
                    return;
                }
                videoPath = generator.pureVideoPath;
                // The intermediate noXmp file is used only when there is period metadata to add;
                // the pure video file is then deleted.
                if (!generator.periodStr.isEmpty()) {
                    int ret = _addMetadata(generator.pureVideoPath, generator.noXmpVideoPath, generator.periodStr);
                    if (ret < 0) {
                        generator.postOnMetadataResult(ret);
                        return;
                    }
                    videoPath = generator.noXmpVideoPath;
                    File f = new File(generator.pureVideoPath);
                    f.delete();
                }
				updateProgress(DONE, false);

                int ret = _add360Xmp(videoPath, generator.targetPath);
                generator.postOnMetadataResult(ret);
            }
        });
    }

	/**
	 * Runs on the Misc thread once per finished section; muted or silent video skips audio, so
	 * audioPhasePassed stays false for it.
	 */
	private void extractAudioTrack(SectionBuilder builder) {
		if (noMoreOP)
			return;
        if (isMute || videoVolume <= 0.0)
            return;
        int ret = builder.generateAudio(videoVolume, true);
        if (ret < 0) {
			noMoreOP = true;
			generator.postOnFailed(ret);
            return;
		}
        builder.audioPhasePassed = true;
		tryMergeAudios();
	}

	/**
	 * Called after each section's audio and once after all dewarping; it proceeds only when every
	 * finished section has its audio ready.
	 */
	private void tryMergeAudios() {
		if (noMoreOP)
			return;
		if (!allDewarpDone)
			return;
		for (SectionBuilder b : queuingSBuilders4Audio)
			if (!b.audioPhasePassed)
				return;
        if (stateMergeAudio != NOT_RUNNING)
            return;
        stateMergeAudio = RUNNING;

        // A single section with no music uses its audio file directly, without concatenation.
        if (queuingSBuilders4Audio.size() == 1 && musicVolume <= 0.0)
			generator.mergedAudioPath = queuingSBuilders4Audio.get(0).workingAudioPath;
		else {
			long mergingAudioConcater = 0;
			for (SectionBuilder b : queuingSBuilders4Audio) {
				// The first call passes the merged path and the first section's file; each later
				// section is appended, and each source file is deleted after its turn.
				if (mergingAudioConcater == 0)
					mergingAudioConcater = newMuxBasedAudioConcatenater(generator.mergedAudioPath, b.workingAudioPath);
				else
					appendAudioSrc(mergingAudioConcater, b.workingAudioPath);
				File f = new File(b.workingAudioPath);
				f.delete();
			}
			closeAndRleaseAudioConcatenater(mergingAudioConcater);
		}

		stateMergeAudio = DONE;
        // Posted so the progress and mix stages run on the Dispatch thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateProgress(DONE, false);
                tryMixAudio();
            }
        });
	}

	/**
	 * Runs when either the merge or the music stage finishes, and waits until every enabled source
	 * is DONE; with only one source, that source's path becomes the mixed path without mixing.
	 */
	private void tryMixAudio() {
		if (noMoreOP)
			return;
		if (videoVolume > 0.0 && stateMergeAudio != DONE)
            return;
        if (musicVolume > 0.0 && stateRepeatMusic != DONE)
            return;
        if (stateMixAudio != NOT_RUNNING)
			return;
        stateMixAudio = RUNNING;

		if (musicVolume <= 0.0) {
            generator.mixedAudioPath = generator.mergedAudioPath;
            stateMixAudio = DONE;
            _tryMergeVideoAndAudio();
            return;
        }

        if (videoVolume <= 0.0) {
            generator.mixedAudioPath = generator.repeatedMusicPath;
            stateMixAudio = DONE;
            _tryMergeVideoAndAudio();
            return;
        }

		mixAudio(generator.mergedAudioPath, generator.repeatedMusicPath, generator.mixedAudioPath);
		File f = new File(generator.mergedAudioPath);
		f.delete();
		f = new File(generator.repeatedMusicPath);
		f.delete();

		stateMixAudio = DONE;
		updateProgress(DONE, false);
        _tryMergeVideoAndAudio();
	}

	/**
	 * Posts the mux attempt to the Dispatch thread; the mux itself starts only when the pure video
	 * and the mixed audio are both ready.
	 */
	void tryMergeVideoAndAudio() {
        if (noMoreOP)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                _tryMergeVideoAndAudio();
            }
        });
    }

	private void _tryMergeVideoAndAudio() {
		if (noMoreOP)
			return;
        // Both inputs must be ready, and a second call while running or after finishing does
        // nothing.
        if (!generator.pureVideoDone || stateMixAudio != DONE)
            return;
        if (stateMuxAudioVideo != NOT_RUNNING)
			return;
        stateMuxAudioVideo = RUNNING;
        generator.postSwitchState(4);
		int ret;
		// Square output writes straight to the target without period metadata; otherwise it writes
		// to noXmpVideoPath, and the 360 XMP is added after that.
		if (generator.isSquare)
			ret = _mergeVideoAudioAndAddMetaData(generator.pureVideoPath, generator.mixedAudioPath, generator.targetPath, "");
		else
			ret = _mergeVideoAudioAndAddMetaData(generator.pureVideoPath, generator.mixedAudioPath, generator.noXmpVideoPath, generator.periodStr);
		if (ret < 0) {
			noMoreOP = true;
			generator.postOnFailed(ret);
			return;
		}
		File f = new File(generator.mixedAudioPath);
		f.delete();
		f = new File(generator.pureVideoPath);
		f.delete();
		updateProgress(DONE, false);

		generator.postSwitchState(5);
		if (!generator.isSquare) {
			ret = _add360Xmp(generator.noXmpVideoPath, generator.targetPath);
			if (ret < 0) {
				noMoreOP = true;
				generator.postOnFailed(ret);
				return;
			}
		}
		f = new File(generator.noXmpVideoPath);
		f.delete();
		generator.postOnGenerated();
		// Marked DONE only after success; on failure the state stays RUNNING and noMoreOP stops
		// later attempts.
		stateMuxAudioVideo = DONE;
	}

	/**
	 * Same as the six-argument version, with mixImmediate set to false.
	 */
	static int extractAudio(String sourcePath, String targetPath, double startSeconds, double seconds, double volume1) {
		return extractAudio(sourcePath, targetPath, startSeconds, seconds, volume1, false);
	}

	private native static void _compose(int width, int height, long front_argb_buffer, double front_progress,
								long back_argb_buffer, long dst_argb_buffer);
    private native static void _argbToYUV(long argb_buffer, int width, int height,
							  ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane,
							  int yStride, int uvStride, int uvRowStride, int uvOffset);
    private native static int _mergeVideoAudioAndAddMetaData(String inPath, String audioPath, String outPath, String wkTimes);
	/**
	 * Returns a native address as a long; 0 is used across this class to mean no buffer.
	 */
	static native long _allocateBuffer(int bytesToAllocate);
	static native void _releaseBuffer(long addr);
	private native static int _addMetadata(String inPath, String outPath, String wkTimes);
    private native static int _add360Xmp(String inPath, String outPath);

    static native long allocateColorFilter(double grayDegree, double contrastPercent, double lightnessPercent);
    static native void releaseColorFilter(long filterAddr);

    static native void applyText(long argb_buffer, int width, int height, int x, int y, Bitmap textBlock);
    
	static native double getAudioDuration(String audioPath);
	static native int extractAudio(String sourcePath, String targetPath, double startSeconds, double seconds, double volume1, boolean mixImmediate);
    static native int mixAudio(String inPath1, String inPath2, String outPath);
    static native long newMuxBasedAudioConcatenater(String inPath1, String inPath2);
    static native void appendAudioSrc(long concater, String inPath);
    static native void closeAndRleaseAudioConcatenater(long concater);
}
