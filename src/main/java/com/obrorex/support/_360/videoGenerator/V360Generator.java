/*
 * Turns a sequence of sections (an optional title, video clips, photos and a closing section when
 * titled) into one 360 H.264 MP4, with a static probe that picks an encoder color format for a
 * resolution. The caller sets parameters while the state is STOPPED, adds sources, then calls
 * closeVideoGeneration. Each section goes to a DispatchThread, which dewarps frames into the
 * encoder's input images. The asynchronous encoder callback writes samples to a muxer, and on end
 * of stream the audio-merge or metadata stage starts. Results come back through post* methods onto
 * the handler thread, which moves the forward-only state and notifies the Listener once with
 * success or failure.
 */
package com.obrorex.support._360.videoGenerator;

import android.content.Context;
import android.content.Intent;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;

import com.obrorex.BasicResultCodes;
import com.obrorex.log.LogSystem;
import com.obrorex.support._360.Dewarp360;
import com.obrorex.util.GeneralOnDone;
import com.obrorex.util.Holder;
import com.obrorex.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/*
    Public methods for setting parameters
    1. setColorFilter
    2. setTexts
    3. setVideoVolume
    4. setMusicSource
    5. setPeriod
    Public methods for building a video
    1. setTitle
    2. addVideoSrc and addPhotoSrc
    3. closeVideoGeneration
 */

public class V360Generator implements BasicResultCodes
{
     /**
      * Receives progress as one of the state constants plus the current media index, total media
      * count and percent. After the first videoGenerated or failed call the listener reference is
      * dropped, so no further callbacks arrive.
      */
     public interface Listener
    {
        void progressUpdated(int state, int mediaNdx, int totalMedia, int percent);
        void videoGenerated(String targetPath);
        void failed(int errCode);
    }

    /**
     * Progress stages in ascending order; switchState ignores any move to a lower value, so new
     * stages must keep this order. COMPLETED is also the state left behind by a failure.
     */
    public static final int STOPPED = 0;
    public static final int TITLE_GENERATING = 1;
    public static final int PURE_VIDEO_GENERATING = 2;
    public static final int AUDIO_PREPARING = 3;
    public static final int AUDIO_VIDEO_MUXING = 4;
    public static final int METADATA_ADDING = 5;
    public static final int COMPLETED = 100;

    private static final String TAG = "V360Gen";

    // color format testing
    private static int formatTestingNdx;
    /**
     * Shared by every instance; the constructor starts its encoder with it and a successful probe
     * overwrites it.
     */
    private static int preferredColorFormat = 2135033992;
    private static boolean testBufferFeeded;
    /**
     * Candidates tried in array order by the probe; the first entry matches the default preferred
     * format.
     */
    private static int[] testFormats = {2135033992, 19, 21, 20, 39, 2141391872, 2130706688, 17, 18};

    /*---------------------------------------------------
        Static Functions
    ---------------------------------------------------*/
    private static MediaFormat getMediaFormat(int videoWidth, int videoHeight, int bitRate, int colorFormat) {
        // Fixed 30 fps with a key frame every second, matching the 30-frame timestamp and
        // sync-flag arithmetic in _inputBufferPrepared.
        MediaFormat result = MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight);
        result.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        result.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        result.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        result.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        return result;
    }

    /*
        Tests the color formats one by one until the encoder accepts one for the given resolution.
        onDone is called with 0 when a format is found, or with the error code when none works.
     */
    public static int testResolution(int videoWidth, int videoHeight, int bitRate, GeneralOnDone onDone) {
        // The index is static, so only one probe may run at a time.
        formatTestingNdx = 0;
        return resolutionTestLoop(videoWidth, videoHeight, bitRate, onDone);
    }

    /**
     * Each attempt either fails at once (negative, advance to the next format) or starts an
     * encoder whose callbacks decide later (non-negative, stop looping). Returns -20 once every
     * candidate has failed synchronously.
     */
    private static int resolutionTestLoop(int videoWidth, int videoHeight, int bitRate, GeneralOnDone onDone) {
        while (formatTestingNdx < testFormats.length) {
            int result = testResolution(videoWidth, videoHeight, bitRate, testFormats[formatTestingNdx], onDone);
            if (result >= 0)
                return result;
            formatTestingNdx++;
        }
        return -20;
    }

    /**
     * Runs from a probe codec's callback after a started format proved unusable. Because no
     * synchronous caller is waiting any more, a fully exhausted list is reported through onDone
     * instead of a return value.
     */
    private static void stopAndStartNextTest(MediaCodec codec, int videoWidth, int videoHeight, int bitRate, GeneralOnDone onDone) {
        try {
            codec.stop();
        }
        catch (Exception e) {
        }
        codec.reset();
        codec.release();

        formatTestingNdx++;
        int result = resolutionTestLoop(videoWidth, videoHeight, bitRate, onDone);
        if (result < 0) {
            onDone.onDone(null, result, null);
        }
    }

    /**
     * Configures and starts an encoder, then feeds it one input buffer as a sync frame; an output
     * format change counts as acceptance, while an error or a missing buffer or image moves on to
     * the next format.
     */
    private static int testResolution(int videoWidth, int videoHeight, int bitRate, int colorFormat, GeneralOnDone onDone) {
        MediaCodec codec;
        try {
            codec = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException ioe) {
            return -20;
        }

        // Ensures only the first input-buffer callback feeds the codec; later callbacks for the
        // same probe return at once.
        testBufferFeeded = false;
        codec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
                if (testBufferFeeded) return;

                testBufferFeeded = true;
                boolean fed = true;
                try {
                    ByteBuffer buf = mediaCodec.getInputBuffer(index);
                    // A format whose input buffer has no Image view is treated as unusable,
                    // because the real encoder path writes frames through getInputImage.
                    if (buf != null && mediaCodec.getInputImage(index) != null) {
                        // The whole buffer is queued at timestamp zero; its contents are
                        // irrelevant since only the encoder's reaction is observed.
                        mediaCodec.queueInputBuffer(index, 0, buf.capacity(), 0L, MediaCodec.BUFFER_FLAG_SYNC_FRAME);
                    }
                    else {
                        fed = false;
                    }
                }
                catch (Exception e) {
                    stopAndStartNextTest(mediaCodec, videoWidth, videoHeight, bitRate, onDone);
                    return;
                }

                if (!fed)
                    stopAndStartNextTest(mediaCodec, videoWidth, videoHeight, bitRate, onDone);
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                stopAndStartNextTest(mediaCodec, videoWidth, videoHeight, bitRate, onDone);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
                // the encoder produced output, so this color format works
                preferredColorFormat = colorFormat;
                LogSystem.i(TAG, String.format("Color format 0x%08X is detected to be OK for %d x %d.", colorFormat, videoWidth, videoHeight));

                try {
                    mediaCodec.stop();
                }
                catch (IllegalStateException ise) {
                }
                mediaCodec.reset();
                mediaCodec.release();
                onDone.onDone(null, 0, null);
            }
        });

        MediaFormat format = getMediaFormat(videoWidth, videoHeight, bitRate, colorFormat);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // Any non-negative value stops resolutionTestLoop; the final outcome then arrives
            // through onDone from the callbacks.
            return 10000008;
        }
        catch (Exception e) { // encoder fail in this format
            try {
                codec.stop();
            }
            catch (Exception e1) {
            }
            codec.reset();
            codec.release();
            return -20;
        }
    }

    /*---------------------------------------------------
        Member Data
    ---------------------------------------------------*/
    // working environment
    private Context context;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper; every
     * post* method runs its work there, keeping state and the buffer lists on that one thread.
     */
    private Handler handler = new Handler();

    // target path
    String targetPath;

    // video width/height
    int targetWidth, targetHeight;
    /**
     * Square output selects different Dewarp360 camera parameters and a fixed text layout size.
     */
    boolean isSquare; // width == height;

    // working files
    String pureVideoPath = null;
    String mergedAudioPath = null;
    String repeatedMusicPath = null;
    String mixedAudioPath = null;
    String noXmpVideoPath = null;
    /**
     * Static and shared across instances; each constructor reassigns them and cleanup nulls them.
     */
    static String volumeReadyWNAudioPath;
    static String volumeReadyMusicPath;

    /**
     * Set once the encoder has emitted end of stream and the muxer is closed.
     */
    boolean pureVideoDone = false;
    /**
     * Set by closeVideoGeneration; afterwards both add methods return ERR_INCORRECT_STATUS.
     */
    private boolean noMoreSourcecAllowed = false;

    /**
     * True only when neither video nor music volume is above zero; onPureVideoDone then skips
     * audio and goes straight to metadata.
     */
    private boolean isMute;

    // 360 Dispatch thread
    private DispatchThread dispatchThread;

    // video-encoder related objects
    private MediaFormat videoOutputFormat;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private int videoTrackNdx;

    // parameters
    private Date dtStart = null;
    private long periodInMS;
    private boolean isWithTitle;
    String periodStr = "";

    // 0 ~ 1.0. 1.0 by default
    private double videoVolume = 1.0;

    String musicPath = null;
    /**
     * Negative means no music has been set; fineTuneVolumes scales only positive values.
     */
    private double musicVolume = -1.0;

    /**
     * Counts title, media and end sections; it is the total shown in progress callbacks and names
     * each section's working audio file.
     */
    private int srcNdx = 0;
    private int processingMediaNdx = 1;
    private int percent = 0;

    /**
     * The previous media section, used as the transition source when the next one is added with
     * melt.
     */
    private SectionBuilder lastBuilder = null;
    /**
     * Held until the first media source arrives, so that source can build its start transition
     * from the title.
     */
    private SectionBuilder titleBuilder = null;

    // listener
    private Listener listener;



    // A number indicating for parallel dewarping processing
    private int totalDewarpThreads = 0;

    // the number of frame converted
    private int dstFrameNdx = 0;

    // if we have queued end-of-stream to the encoder
    private boolean everEOSQeueud;

    private int state = STOPPED;

    /*---------------------------------------------------
        Methods for 360 worker threads
    ---------------------------------------------------*/
    private MediaCodec.Callback CB = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
            // Indices wait in FIFO order until offerBuffersToDewarp can hand them out.
            inputBufferIDs.add(index);
            offerBuffersToDewarp();
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) { // EOS

                // The end-of-stream buffer is returned before stopping, and the encoder is nulled
                // so late _inputBufferPrepared calls return early.
                encoder.releaseOutputBuffer(index, false);
                encoder.stop();
                encoder.reset();
                encoder.release();
                encoder = null;

                // close muxer
                muxer.stop();
                muxer.release();
                muxer = null;

                // The mp4 is complete on disk before the audio or metadata stage reads it.
                onPureVideoDone();
            }
            else {
                ByteBuffer encodedData = mediaCodec.getOutputBuffer(index);
                muxer.writeSampleData(videoTrackNdx, encodedData, info);
                encoder.releaseOutputBuffer(index, false);
            }
        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            LogSystem.e(TAG, "H264 encode error: " + e);
            // Any codec error aborts the whole generation.
            onFailed(-20);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            // The muxer needs the encoder's actual output format to add its track, so it is
            // created and started here rather than in the constructor.
            videoOutputFormat = mediaFormat;

            try {
                muxer = new MediaMuxer(pureVideoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                videoTrackNdx = muxer.addTrack(videoOutputFormat);
                muxer.start();
            }
            catch (IOException ioe) {
                LogSystem.e(TAG, "Cannot create muxer: " + ioe);
                onFailed(-20);
            }
        }
    };

    // inputImages for providing 360-pic and inputBufferIDs for indicating the region the 360-pic is feeded to
    private List<Integer> inputBufferIDs = new ArrayList<>();

    /**
     * Pairs an encoder input index with its Image; prepared becomes true once dewarping has filled
     * the image.
     */
    private static class ControlledInputBuffer {
        int id;
        Image image;
        boolean prepared;

        ControlledInputBuffer(int id, Image image) {
            this.id = id;
            this.image = image;
            this.prepared = false;
        }
    }

    /**
     * Captured once from the first input buffer's capacity and then used as the size of every
     * queued frame.
     */
    private int inputBufferSize = -1;
    /**
     * In-flight buffers in hand-out order, which is also the order frames are queued to the
     * encoder.
     */
    private List<ControlledInputBuffer> workingCIBuffers = new ArrayList<>();
    private boolean allDewarpDone;


    /**
     * Tops up the in-flight images to totalDewarpThreads; for example with 4 threads and 1 in
     * flight, up to 3 free indices are handed out. Once dewarping has finished, free buffers go to
     * end of stream instead.
     */
    private void offerBuffersToDewarp() {
        if (allDewarpDone) {
            queueEndOfStream();
            return;
        }

        int prepared = totalDewarpThreads - workingCIBuffers.size();
        for (int i = 0; i < prepared; i++) {
            if (inputBufferIDs.size() == 0)
                break;
            int inputBufferId = inputBufferIDs.get(0);

            try {
                // Only the first successful read sets the size.
                if (inputBufferSize < 0) {
                    ByteBuffer buf = encoder.getInputBuffer(inputBufferId);
                    if (buf != null)
                        inputBufferSize = buf.capacity();
                }

                Image inputImg = encoder.getInputImage(inputBufferId);
                // The index stays at the head of inputBufferIDs, so the next call retries it.
                if (inputImg == null)
                    return;
                // Removed only after its Image was obtained, so a failure above leaves it queued.
                inputBufferIDs.remove(0);

                ControlledInputBuffer cibSRV = new ControlledInputBuffer(inputBufferId, inputImg);

                workingCIBuffers.add(cibSRV);

                dispatchThread.addInputImage(inputImg);
            }
            catch (IllegalStateException ise) {
                // The encoder has been stopped, for example by cleanup; nothing more can be handed
                // out.
                return;
            }
        }
    }

    /**
     * Reposts onto the handler thread so workingCIBuffers and the encoder are touched from one
     * thread only.
     */
    void inputBufferPrepared(Image inputImage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                _inputBufferPrepared(inputImage);
            }
        });
    }

    private void _inputBufferPrepared(Image inputImage) {
        // The encoder is gone after end of stream or cleanup, and a late image has nowhere to go.
        if (encoder == null) return;
        // Matching is by object identity with the Image handed out in offerBuffersToDewarp.
        for (ControlledInputBuffer cib : workingCIBuffers) {
            if (cib.image == inputImage) {
                cib.prepared = true;
                break;
            }
        }

        // Only the prepared prefix of the list is queued, so frames stay in order even when
        // threads finish out of order: with A, B, C in flight and B done first, nothing is sent;
        // once A is done, A and B are sent and C waits.
        while (workingCIBuffers.size() > 0) {
            ControlledInputBuffer cibSRV = workingCIBuffers.get(0);
            if (cibSRV.prepared) {
                workingCIBuffers.remove(0);

                // At 30 fps, frame 45 gets 45 * 1000000 / 30 = 1500000 µs, and frames 0, 30, 60
                // carry the sync flag, one per second.
                boolean iframe = (dstFrameNdx % 30 == 0);
                long presentationTimeUs = (long)(dstFrameNdx * 1000000.0 / 30.0);
                encoder.queueInputBuffer(cibSRV.id, 0, inputBufferSize, presentationTimeUs, iframe ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0);
                dstFrameNdx++;
            }
            else {
                break;
            }
        }

        // The freed slot lets another input image go to dewarping.
        offerBuffersToDewarp();
    }

    /**
     * Posted to the handler thread; the flag diverts every later free buffer to end of stream.
     */
    void onAllDewarpDone() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                allDewarpDone = true;
                queueEndOfStream();
            }
        });
    }

    /**
     * Prefers a free input index; otherwise it takes the oldest in-flight buffer's index without
     * queuing that buffer's frame. With neither available it returns without setting the guard, so
     * the next input-buffer callback tries again.
     */
    private void queueEndOfStream() {
        if (everEOSQeueud) return;

        int id = -1;
        if (inputBufferIDs.size() > 0) {
            id = inputBufferIDs.get(0);
            inputBufferIDs.remove(0);
        }
        else {
            if (workingCIBuffers.size() <= 0)
                return;
            ControlledInputBuffer cibSRV = workingCIBuffers.get(0);
            id = cibSRV.id;
            workingCIBuffers.remove(0);
        }

        // One frame past the last queued frame's timestamp.
        long presentationTimeUs = (long)(dstFrameNdx * 1000000.0 / 30.0);
        encoder.queueInputBuffer(id, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        everEOSQeueud = true;
    }

    /**
     * Caps dewarp threads at the core count or 4, sets up the working paths, starts the encoder
     * with the shared preferred color format, and sets square camera parameters.
     */
    public V360Generator(Context context, String targetPath, int targetWidth, int targetHeight, int bitRate) {
        this.context = context;
        this.targetPath = targetPath;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.isSquare = this.targetWidth == this.targetHeight;

        this.totalDewarpThreads = Runtime.getRuntime().availableProcessors();
        if (this.totalDewarpThreads > 4)
            this.totalDewarpThreads = 4;

        this.dispatchThread = new DispatchThread(this, this.totalDewarpThreads);

        Holder<String> pathHolder = new Holder<>();
        StorageUtil.getTargetDataPath(context, "Working", 4096, pathHolder);
        String workingPath = pathHolder.get();
        pureVideoPath = workingPath + "/pureVideo.mp4";
        mergedAudioPath = workingPath + "/mergedAudio.m4a";
        repeatedMusicPath = workingPath + "/repeatedMusic.m4a";
        mixedAudioPath = workingPath + "/mixedAudio.m4a";
        noXmpVideoPath = workingPath + "/noXmpVideo.mp4";

        // These two paths go into static fields, so every instance shares them.
        volumeReadyWNAudioPath = workingPath + "/vrWhiteNoise.m4a";
        volumeReadyMusicPath = workingPath + "/vrMusic.m4a";
        // Leftover files from an earlier run are removed before this run writes new ones.
        File file = new File(volumeReadyWNAudioPath);
        file.delete();
        file = new File(volumeReadyMusicPath);
        file.delete();

        // Failure is posted rather than reported inline, so a listener set right after
        // construction still receives it.
        if (!tryStart(bitRate, preferredColorFormat))
            postOnFailed(-20);

        if (isSquare)
            Dewarp360.setCameraParameters(1, 220.0);

        LogSystem.i(TAG, "Start to generate " + this.targetPath + ".");
    }

    /**
     * Returns false with encoder left null when the codec cannot be created, configured or
     * started. The callback is set before configure, as MediaCodec requires for asynchronous mode.
     */
    private boolean tryStart(int bitRate, int colorFormat) {
        try {
            encoder = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException ioe) {
            LogSystem.e(TAG, "Cannot create encoder successfully.");
            return false;
        }

        encoder.setCallback(CB);

        MediaFormat format = getMediaFormat(targetWidth, targetHeight, bitRate, colorFormat);
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        }
        catch (Exception e) { // encoder fail in this format
            LogSystem.e(TAG, "Cannot start encoder: " + e);
            encoder.release();
            encoder = null;
            return false;
        }

        return true;
    }

    public void setListener(Listener _listener) {
        listener = _listener;
    }
    /**
     * Stops and waits for the dispatch thread, releases encoder and muxer, deletes every working
     * file and resets the camera parameters. Paths are nulled, so a second call deletes nothing;
     * the static paths are nulled for every instance.
     */
    private void cleanup() {
        if (dispatchThread != null) {
            dispatchThread.stopAndReleaseAll();
            try {
                // Blocks the handler thread until the dispatch thread has finished.
                dispatchThread.join();
            }
            catch (InterruptedException ie) {
            }
            dispatchThread = null;
        }
        if (encoder != null) {
            try { encoder.stop(); } catch (IllegalStateException ise) { }
            encoder.reset();
            encoder.release();
            encoder = null;

            // Reached only while the encoder still exists; after a normal end of stream both are
            // already null.
            if (muxer != null) {
                try { muxer.stop(); } catch (IllegalStateException ise) { }
                try { muxer.release(); } catch (IllegalStateException ise) { }
                muxer = null;
            }
        }

        File file;
        if (pureVideoPath != null) {
            file = new File(pureVideoPath);
            file.delete();
            pureVideoPath = null;
        }

        if (mergedAudioPath != null) {
            file = new File(mergedAudioPath);
            file.delete();
            mergedAudioPath = null;
        }

        if (repeatedMusicPath != null) {
            file = new File(repeatedMusicPath);
            file.delete();
            repeatedMusicPath = null;
        }

        if (mixedAudioPath != null) {
            file = new File(mixedAudioPath);
            file.delete();
            mixedAudioPath = null;
        }

        if (noXmpVideoPath != null) {
            file = new File(noXmpVideoPath);
            file.delete();
            noXmpVideoPath = null;
        }

        if (volumeReadyWNAudioPath != null) {
            file = new File(volumeReadyWNAudioPath);
            file.delete();
            volumeReadyWNAudioPath = null;
        }
        if (volumeReadyMusicPath != null) {
            file = new File(volumeReadyMusicPath);
            file.delete();
            volumeReadyMusicPath = null;
        }

        Dewarp360.setCameraParameters(1, 240.0);
    }

    /**
     * Builds the period string from the start time and the zone's raw offset, which excludes
     * daylight saving. Example: an offset of 19800000 ms becomes 19800 s, then 330 minutes, then
     * "+05:30"; -12600000 ms gives 210 minutes and "-03:30". Returns an empty string when no start
     * has been set.
     */
    private String getPeriodStr() {
        if (dtStart == null)
            return "";

        // Timezone offset can only be in unit of minute.
        // UTC+0530 is a sample of a timezone which is not in unit of hour
        int tzShiftInMS = TimeZone.getDefault().getRawOffset();
        int tzShiftInSeconds = tzShiftInMS / 1000;
        char tzSign;
        int timezoneShift;
        boolean plusShift = tzShiftInSeconds >= 0 ? true : false;
        if (plusShift) {
            timezoneShift = tzShiftInSeconds / 60;
            tzSign = '+';
        }
        else {
            timezoneShift = -tzShiftInSeconds / 60;
            tzSign = '-';
        }
        int hours = timezoneShift / 60;
        int minutes = timezoneShift % 60;

        long lStart = dtStart.getTime();
        return String.format("P: %d(%c%02d:%02d) %d,%d", lStart, tzSign, hours, minutes, periodInMS, isWithTitle ? 2000 : 166);
    }

    /**
     * Lets other threads advance the state on the handler thread.
     */
    void postSwitchState(int newState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switchState(newState);
            }
        });
    }

    // call this method at UI thread
    private void switchState(int newState) {
        // Forward-only, so a late or out-of-order post cannot move progress backwards; an equal
        // state still notifies again.
        if (newState < state) return;

        state = newState;

        if (listener != null) {
            listener.progressUpdated(state, processingMediaNdx, srcNdx, percent);
        }
    }

    /**
     * Lets other threads report progress on the handler thread.
     */
    void postUpdateProgress(int processingMediaNdx, int percent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                _updateProgress(processingMediaNdx, percent);
            }
        });
    }

    // call this method at UI thread
    private void _updateProgress(int processingMediaNdx, int percent) {
        // Stored so that later switchState calls report the latest media index and percent.
        this.processingMediaNdx = processingMediaNdx;
        this.percent = percent;

        if (listener != null) {
            listener.progressUpdated(state, this.processingMediaNdx, srcNdx, this.percent);
        }
    }

    /**
     * Called from the encoder's end-of-stream callback. When muted there is no audio to merge, so
     * the metadata stage starts directly; otherwise the dispatch thread merges audio first.
     */
    private void onPureVideoDone() {
        pureVideoDone = true;

        if (isMute) {
            switchState(METADATA_ADDING);
            dispatchThread.addMetadata();
        }
        else {
            dispatchThread.tryMergeVideoAndAudio();
        }
    }

    /**
     * Lets the metadata stage report its result on the handler thread.
     */
    void postOnMetadataResult(int result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onMetadataResult(result);
            }
        });
    }

    /**
     * A non-negative result means success; a negative one is passed on unchanged as the failure
     * code.
     */
    private void onMetadataResult(int ncResult) {
        if (ncResult >= 0) {
            onGenerated();
        }
        else {
            onFailed(ncResult);
        }
    }

    /**
     * The guard lets only the first of success, failure or abort take effect. The listener is
     * dropped after notifying, and a media-scan broadcast makes the new file visible to media
     * scanning.
     */
    private void onGenerated() {
        if (state == COMPLETED) return;

        state = COMPLETED; // in order to avoid abort()
        cleanup();
        LogSystem.i(TAG, "360 video " + targetPath + " is generated.");
        if (listener != null) {
            listener.videoGenerated(targetPath);
            listener = null;
        }

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(targetPath));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Lets other threads report success on the handler thread.
     */
    void postOnGenerated() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onGenerated();
            }
        });
    }

    /**
     * Marks the run finished so later success, failure or abort calls are ignored, notifies before
     * cleanup, then deletes any partial target file.
     */
    private void onFailed(int errorCode) {
        if (state == COMPLETED) return;

        state = 100;
        if (listener != null) {
            listener.failed(errorCode);
            listener = null;
        }
        cleanup();
        File file = new File(targetPath);
        file.delete();
    }

    /**
     * Lets other threads and the constructor report failure on the handler thread.
     */
    void postOnFailed(int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailed(errorCode);
            }
        });
    }

    /**
     * One audio file per section, named by its index; section 3 uses "3.m4a" in the working
     * directory.
     */
    private String getWorkingAudioPath(int srcNdx) {
        Holder<String> pathHolder = new Holder<>();
        StorageUtil.getTargetDataPath(context, "Working", 4096, pathHolder);
        String workingPath = pathHolder.get();
        return workingPath + "/" + srcNdx + ".m4a";
    }

    /*---------------------------------------------------
        Public Methods for building a video
    ---------------------------------------------------*/
    /*
        -10001: invalid calling sequence
     */
    public int setTitle(String title) {
        // Allowed only once and only before any source, so the title is always section 1.
        if (state > STOPPED) return ERR_INCORRECT_STATUS;
        if (srcNdx != 0) return ERR_INCORRECT_STATUS;

        srcNdx++;
        isWithTitle = true;
        // The 3-second shift is set only when a title exists.
        dispatchThread.textSecondsShift = 3.0;
        TitleSectionBuilder tb = new TitleSectionBuilder(targetWidth, targetHeight, getWorkingAudioPath(srcNdx), title);
        titleBuilder = tb;
        return 0;
    }

    /*
        color: RGB, each component: 0 ~ 1.0
     */
    public int setColorFilter(double r, double g, double b) {
        if (state > STOPPED) return ERR_INCORRECT_STATUS;

        // All three components negative means no filter; the call still succeeds.
        if (r < 0.0 && g < 0.0 && b < 0.0) return 0;

        dispatchThread.setColorFilter(r, g, b);
        return 0;
    }

    /**
     * Allowed only while STOPPED. Square output lays text out at a fixed 3686 x 1843 size; other
     * outputs use the target size.
     */
    public int setTexts(List<_360Text> texts) {
        if (state > STOPPED) return ERR_INCORRECT_STATUS;

        dispatchThread.texts = texts;
        boolean isSquare = targetWidth == targetHeight;
        _360Text.regenerateTextBlocks(isSquare ? 3686 : targetWidth, isSquare ? 1843 : targetHeight, texts);

        return 0;
    }

    /*
        volume: 0 ~ 1.0
     */
    public int setVideoVolume(double volume) {
        // Only the upper bound is clamped, so zero or negative input mutes the video track. Mute
        // is true only when music is also at or below zero. The dispatch thread gets twice the
        // value, so 0.75 becomes 1.5.
        if (state > STOPPED) return ERR_INCORRECT_STATUS;

        videoVolume = volume;
        if (videoVolume > 1.0)
            videoVolume = 1.0;

        if (videoVolume > 0.0) {
            isMute = false;
        }
        else {
            isMute = musicVolume <= 0.0;
        }

        dispatchThread.isMute = isMute;
        dispatchThread.videoVolume = videoVolume * 2.0;
        return 0;
    }

    /**
     * Rejects music shorter than 0.1 s with -40 and leaves every setting unchanged. The volume is
     * clamped to at most 1.0, and mute is recomputed against the video volume.
     */
    public int setMusicSource(Uri musicSrc, double startTime, double endTime, double volume) {
        if (state > STOPPED) return ERR_INCORRECT_STATUS;

        String musicPath = musicSrc.getPath();
        double totalSeconds = DispatchThread.getAudioDuration(musicPath);
        if (totalSeconds < 0.1) return -40;

        this.musicPath = musicPath;

        musicVolume = volume;
        if (musicVolume > 1.0)
            musicVolume = 1.0;

        if (musicVolume > 0.0) {
            isMute = false;
        }
        else {
            isMute = videoVolume <= 0.0;
        }

        dispatchThread.isMute = isMute;

        dispatchThread.musicVolume = musicVolume;
        dispatchThread.musicStartTime = startTime;
        dispatchThread.musicEndTime = endTime;
        return 0;
    }

    /*
        start: start time of the period
        period: in milliseconds
     */
    public int setPeriod(Date start, long period) {
        // Unlike the other setters, this stays allowed until the metadata stage begins, because
        // periodStr is used only then.
        if (state >= METADATA_ADDING) return ERR_INCORRECT_STATUS;
        this.dtStart = start;
        this.periodInMS = period;
        this.periodStr = getPeriodStr();
        return 0;
    }

    /**
     * Runs once, on the first added source. When both the video track and music are audible, music
     * drops to 20%: 0.5 becomes 0.1.
     */
    private void fineTuneVolumes() {
        if (videoVolume > 0.0) {
            if (musicVolume > 0.0) {
                dispatchThread.musicVolume = musicVolume * 0.2;
            }
        }
    }

    /*
        videoPath: the src video
        return -10001: invalid calling sequence
     */
    public int addVideoSrc(String videoPath, String preVideoPath, double start, double end, String eyePath, double eyeOffset, boolean melt) {
        // Allowed from STOPPED until closeVideoGeneration. The title, if any, is queued just
        // before the first source, which builds its start transition from it; otherwise melt
        // transitions from the previous media section.
        if (state > PURE_VIDEO_GENERATING || noMoreSourcecAllowed) return ERR_INCORRECT_STATUS;

        if (state == STOPPED)
            fineTuneVolumes();

        state = PURE_VIDEO_GENERATING;

        srcNdx++;
        VideoSectionBuilder vb =
                new VideoSectionBuilder(targetWidth, targetHeight, getWorkingAudioPath(srcNdx), videoPath, preVideoPath, start, end, eyePath, eyeOffset);
        if (titleBuilder != null) {
            vb.prepareTransitionAtStart(titleBuilder);
            dispatchThread.addSectionBuilder(titleBuilder);
            titleBuilder = null;
        }
        else if (melt && lastBuilder != null) {
            vb.prepareTransitionAtStart(lastBuilder);
        }

        lastBuilder = vb;
        dispatchThread.addSectionBuilder(vb);
        return 0;
    }

    /*
        photoPath: the photo for the source
        return -10001: invalid calling sequence
     */
    public int addPhotoSrc(String photoPath, double duration, String eyePath, boolean melt) {
        // Same ordering and transition rules as addVideoSrc, for a still photo shown for the given
        // duration.
        if (state > PURE_VIDEO_GENERATING || noMoreSourcecAllowed) return ERR_INCORRECT_STATUS;

        if (state == STOPPED)
            fineTuneVolumes();

        state = PURE_VIDEO_GENERATING;

        srcNdx++;
        PhotoSectionBuilder pb =
                new PhotoSectionBuilder(targetWidth, targetHeight, getWorkingAudioPath(srcNdx), photoPath, duration, eyePath);
        if (titleBuilder != null) {
            pb.prepareTransitionAtStart(titleBuilder);
            dispatchThread.addSectionBuilder(titleBuilder);
            titleBuilder = null;
        }
        else if (melt && lastBuilder != null) {
            pb.prepareTransitionAtStart(lastBuilder);
        }

        lastBuilder = pb;
        dispatchThread.addSectionBuilder(pb);
        return 0;
    }


    /*
        no more source can be added after calling this method
        return -10001: invalid calling sequence
     */
    public int closeVideoGeneration() {
        // Needs at least one added source, since only adding one moves state to
        // PURE_VIDEO_GENERATING.
        if (state != PURE_VIDEO_GENERATING || noMoreSourcecAllowed)
            return ERR_INCORRECT_STATUS;

        // A closing section is appended only for titled videos, transitioning from the last media
        // section.
        if (isWithTitle) {
            srcNdx++;
            EndSectionBuilder eb = new EndSectionBuilder(targetWidth, targetHeight, getWorkingAudioPath(srcNdx));
            eb.prepareTransitionAtStart(lastBuilder);
            dispatchThread.addSectionBuilder(eb);
        }

        noMoreSourcecAllowed = true;
        dispatchThread.closeVideoGeneration();
        return 0;
    }

    /**
     * Does nothing once finished or failed; otherwise it calls the native cancel, then fails with
     * ERR_CANCELLED_BY_USER, which also deletes the partial target file.
     */
    public void abort() {
        if (state == COMPLETED) return;

        LogSystem.i(TAG, "Video generation is cancelled by user.");
        cancelIA();
        onFailed(ERR_CANCELLED_BY_USER);
    }

    /**
     * Implemented in native code; abort calls it before failing the run.
     */
    private static native void cancelIA();

    public static native boolean isIASupport();
}
