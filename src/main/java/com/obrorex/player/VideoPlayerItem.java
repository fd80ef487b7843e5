/*
 * Plays one media file by running up to four threads for each load: a video decoder that fills a
 * frame queue, a video player that takes frames from that queue by elapsed wall-clock time and
 * dispatches them, and, when the file has audio, an audio decoder that fills a list of PCM buffers
 * and an AudioTrack writer that drains it. init() probes the file once for pixel format, size,
 * duration, frame rate and audio parameters, and load() reads the sizes it sets. Every thread
 * captures loadIndex at start and exits when it changes or isLoaded clears, so threads from one
 * load never serve the next. Seeks are posted as absolute times into three fields; each thread
 * takes its own and resets it to -1, and a seek counter lets only the newest seek's first decoded
 * frame mark the seek done. Idle threads sleep for long spans and are woken by interrupt() from
 * play(), seek() and unload().
 */
package com.obrorex.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.obrorex._3rdParty.ffmpeg.FFMpegAudioDecoder;
import com.obrorex._3rdParty.ffmpeg.FFMpegDecoder;
import com.obrorex.log.LogSystem;

import java.util.ArrayList;
import java.util.Date;

public class VideoPlayerItem extends AVPlayerItem
{
    static final String TAG = "VideoPlayerItem";
    static final int MAX_AUDIO_QUEUE_BUFFER = 20;
    String filePath;
    /**
     * Absolute times in the source file, in seconds, bounding the playback window; dispatched
     * frame times are made relative to startTime.
     */
    double startTime;
    double endTime;
    int playFrameBufferSize;
    int sampleRate;
    int channels;
    boolean existAudio;
    /**
     * A value of -1 means no seek is pending; a value of 0 or more is an absolute file time set by
     * seek() and taken, then reset, by the play thread, the audio decoder and the video decoder
     * respectively.
     */
    double playSeekTime;
    double audioSeekTime;
    double videoSeekTime;
    boolean toArgb;
    ArrayList<AudioBuffer> audioBuffers;
    boolean isAudioDecodeFinished;
    boolean isVideoDecodeFinished;
    /**
     * Cleared by seek() and set on the main thread by _postSeekDone once the new position's first
     * frame is queued; the play thread shows nothing until it is set.
     */
    boolean isVideoSeekDone;
    /**
     * True while the play thread waits for a seek or for the queue to fill; the audio play thread
     * writes nothing while it is true.
     */
    boolean isVideoBuffing;
    /**
     * Set only when a seek lands exactly on endTime, so that the play thread reports reaching the
     * end after it shows that frame.
     */
    boolean isSeekingToEndTime;
    int seekCount, decodedSeekCount;                //seeks asked for, and the one the decoder was last set to
    final Object seekLock = new Object();           //a seek is asked for, and taken by the decoder, whole
    int queueingBuffer;                             //正在等待解码队列中的数量
    boolean isVideoDecoding;
    /**
     * init() replaces this with oriDuration > 1, and the decode thread passes it to each decoder
     * it opens.
     */
    boolean useHwDecode;

    QueueFrameBuffers queueVFrameBuffers = null;
    /**
     * Byte size of one decoded frame; each decoded frame gets a fresh array of this size.
     */
    int decodeFrameBufferSize;
    int decodeFrameWidth;
    int decodeFrameHeight;
    /**
     * Whole milliseconds per frame, truncated: 25 fps gives 40, 29.97 fps gives 33.
     */
    long oneFrameMs;

    Thread vDecodeThread;
    Thread vPlayThread;
    Thread aDecodeThread;
    Thread aPlayThread;

    Runnable videoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // A local copy of the queue keeps this thread on the queue of its own load even after
            // a later load() replaces the field.
            QueueFrameBuffers qBuffers = queueVFrameBuffers;
            // Absolute file time of the last dispatched frame; the next frame's time is worked out
            // from it.
            double playTimeSecond = startTime;
            int tLoadIndex = loadIndex;
            // Zero means there is no reference time, so the next frame is taken at playTimeSecond
            // itself and the clock does not jump over time spent waiting.
            long lastFrameDispatchTimeMS = 0;

            while (isLoaded && tLoadIndex == loadIndex)
            {
                if (playSeekTime >= 0)  //seek operation view flush.
                {
                    isVideoBuffing = true;

                    if (!isVideoSeekDone)
                    {
                        // Waits for the interrupt from _postSeekDone; the 10 s span is only an
                        // upper bound.
                        try { Thread.sleep(10000); } catch (Exception e) {}
                    }
                    else
                    {
                        if (!qBuffers.isEmpty()) {
                            // Read, then reset, so that a newer seek written after this point is
                            // seen on the next pass and not lost.
                            double tmpPlaySeekSecond = playSeekTime;
                            playSeekTime = -1;
                            QueueFrameBuffers.FrameData frameData = qBuffers.getFrame(tmpPlaySeekSecond);
                            dispatchVideoFrame(frameData.frameData, frameData.seconds - startTime, 0);
                            playTimeSecond = frameData.seconds;
                            if (isSeekingToEndTime) {
                                isSeekingToEndTime = false;
                                dispatchReadToEnd();
                            }
                            // The time spent waiting for the seek must not count as playback time
                            // for the next frame.
                            lastFrameDispatchTimeMS = 0;
                            try { Thread.sleep(33); } catch (Exception e) {}
                        }
                        else
                        {
                            LogSystem.e(TAG, "seek done but no buffer to play?");
                            try { Thread.sleep(50); } catch (Exception e) {}
                        }
                    }

                    continue;
                }

                //while paused and seeking to new position, dispatch the first frame to view.
                if (needDispatchOneFrame && !qBuffers.isEmpty())
                {
                    needDispatchOneFrame = false;
                    QueueFrameBuffers.FrameData frameData = qBuffers.getFrame(playTimeSecond);
                    dispatchVideoFrame(frameData.frameData, frameData.seconds - startTime, 0);
                }

                // While paused, polls every 50 ms if a first frame is still owed to the view, and
                // every second otherwise.
                if (!isPlaying)
                {
                    try {
                        if (needDispatchOneFrame) {
                            Thread.sleep(50);
                        }
                        else
                            Thread.sleep(1000);
                    } catch (Exception e) {}
                    lastFrameDispatchTimeMS = 0;
                    continue;
                }

                if (qBuffers.isNotEnough())
                {
                    // Stays in buffering until the queue is full, decoding has finished, a new
                    // seek arrives, or the item is unloaded.
                    while (isLoaded && tLoadIndex == loadIndex && !qBuffers.isFull() && !isVideoDecodeFinished && playSeekTime < 0) {
                        isVideoBuffing = true;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (vOutput != null)
                                        vOutput.videoBuffering(VideoPlayerItem.this);
                                }
                            });
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) { }
                    }
                    lastFrameDispatchTimeMS = 0;
                }

                isVideoBuffing = false;
                // Worked example: the last dispatch was 120 ms ago and playTimeSecond is 5.0, so
                // nextPlaySecond = (120 + 5000) / 1000 = 5.12. With no reference time it stays
                // 5.0.
                long lastFrameDispatchTimePast = 0;
                if(lastFrameDispatchTimeMS>0)
                    lastFrameDispatchTimePast = (new Date().getTime() - lastFrameDispatchTimeMS);
                double nextPlaySecond = (lastFrameDispatchTimePast + (playTimeSecond * 1000)) / 1000;
                QueueFrameBuffers.FrameData frameData = qBuffers.getFrame(nextPlaySecond);

                // On a null frame the loop retries at once; the reference time is left as it was,
                // so the next try asks for a later time.
                if (frameData == null)
                    continue;

                lastFrameDispatchTimeMS = new Date().getTime();

                dispatchVideoFrame(frameData.frameData, frameData.seconds - startTime, 0);
                // The clock advances by wall time rather than by the frame's own timestamp, so
                // pacing holds even when the frames returned are sparse.
                playTimeSecond = nextPlaySecond;

                try
                {
                    // Only sets how often frames are dispatched; the playback speed comes from the
                    // elapsed-time sum above.
                    Thread.sleep(50);
                } catch (Exception e){}

                // Once the decoder has stopped and at most one frame is left, playback stops and
                // the end is reported; the loop then falls into the paused branch.
                if (isVideoDecodeFinished && qBuffers.size() <= 1) {
                    isPlaying = false;
                    dispatchReadToEnd();
                }
            }

            qBuffers.releaseResource();
        }
    };

    Runnable videoDecodeRunnable = new Runnable()
    {
        @Override
        public void run() {
            // Read first: opening the file takes a while, and an unload and load meanwhile must
            // end this thread, not leave it decoding for the new load.
            int tloadIndex = loadIndex;
            QueueFrameBuffers qBuffers = queueVFrameBuffers;
            // If a seek is already pending, the first seek to startTime is skipped, because the
            // seek branch below positions the decoder.
            FFMpegDecoder decoder = new FFMpegDecoder(filePath, toArgb, useHwDecode);
            if (videoSeekTime < 0) {
                decoder.seekTo(startTime);
            }
            // A one-element array used as an out-parameter for the timestamp of each decoded
            // frame.
            double []frameSeconds = new double[1];
            // True once the decoder has hit the end of the file or gone past endTime; decoding
            // then idles until a seek.
            boolean readyToEndTime = false;
            boolean isFirstDecodeAfterSeek = false;

            while (isLoaded && tloadIndex == loadIndex)
            {
                // A null result means the queue has no free slot, so the thread backs off before
                // trying again.
                QueueFrameBuffers.FrameData frameData = qBuffers.allocFrame(playFrameBufferSize);

                if (frameData == null)
                {
                    isVideoDecoding = false;
                    try {
                        // Sleeps for one frame while playing, or up to 10 s while paused; play()
                        // and seek() wake it with an interrupt.
                        if (isPlaying) {
                            Thread.sleep(oneFrameMs);
                        } else {
                            Thread.sleep(10000);
                        }
                    } catch (Exception e) { }
                    continue;
                }

                // A pending seek drops every queued frame. A decoder that has already reached the
                // end is replaced by a fresh one before it seeks.
                if (videoSeekTime >= 0) {
                    qBuffers.clear();
                    if (readyToEndTime) {
                        decoder.release();
                        decoder = new FFMpegDecoder(filePath, toArgb, useHwDecode);
                        readyToEndTime = false;
                    }
                    isVideoDecodeFinished = false;
                    double seekTime;
                    // The count and the time are taken together under the lock that seek() writes
                    // them under, so decodedSeekCount always matches the time being decoded.
                    synchronized (seekLock) {
                        decodedSeekCount = seekCount;
                        seekTime = videoSeekTime;
                        videoSeekTime = -1;
                    }
                    decoder.seekTo(seekTime);
                    // Marks the first frame decoded after this seek as the one that reports the
                    // seek as done.
                    isFirstDecodeAfterSeek = true;
                }
                else if (readyToEndTime)
                {
                    // At the end with no seek pending, the slot just taken is returned and the
                    // thread idles until it is interrupted.
                    isVideoDecoding = false;
                    try {
                        qBuffers.releaseFrame(frameData);
                        Thread.sleep(10000);
                    } catch (Exception e) {}
                    continue;
                }

                byte[] data = new byte[decodeFrameBufferSize];
                // A failed read, or a frame past the window, ends decoding and the frame is not
                // queued: with endTime 10.0, a frame at 10.04 stops decoding here.
                if (!decoder.readNextFrame(data, frameSeconds) || frameSeconds[0] > endTime)
                {
                    isVideoDecoding = false;
                    isVideoDecodeFinished = true;
                    qBuffers.releaseFrame(frameData);
                    readyToEndTime = true;
                    continue;
                }
                isVideoDecoding = true;
                // A frame exactly at endTime is still queued, but no frame is decoded after it.
                if (frameSeconds[0] == endTime) {
                    isVideoDecodeFinished = true;
                    readyToEndTime = true;
                }

                frameData.seconds = frameSeconds[0];

                // The filter is applied before queueing, with the decoded frame size.
                applyFilterEffect(data, decodeFrameWidth, decodeFrameHeight);

                _handleDecodedFrame(data, frameSeconds[0], qBuffers, frameData, isFirstDecodeAfterSeek);

                if (isFirstDecodeAfterSeek) {
                    isFirstDecodeAfterSeek = false;
                }
            }

            decoder.release();
            qBuffers.releaseResource();
        }
    };

    Runnable audioDecodeRunnable = new Runnable()
    {
        @Override
        public void run() {
            // Caps the audio list at 20 decoded chunks before the thread sleeps.
            final int MAX_AUDIO_BUFFERS = 20;
            int tloadIndex = loadIndex;
            FFMpegAudioDecoder decoder = new FFMpegAudioDecoder(filePath);
            if (audioSeekTime < 0) {
                decoder.seekTo(startTime);
            }
            double []audioSeconds = new double[1];
            boolean readyToEndTime = false;

            while (isLoaded && tloadIndex == loadIndex)
            {
                // A seek empties the audio list. Only a decoder that has reached the end is
                // reopened, and only then is the finished flag cleared.
                if (audioSeekTime >= 0) {
                    synchronized (audioBuffers) {
                        audioBuffers.clear();
                    }
                    if (readyToEndTime) {
                        decoder.release();
                        decoder = new FFMpegAudioDecoder(filePath);
                        isAudioDecodeFinished = false;
                        readyToEndTime = false;
                    }
                    double seekTime;
                    // The seek time is read and reset under the lock that seek() writes it under.
                    synchronized (seekLock) {
                        seekTime = audioSeekTime;
                        audioSeekTime = -1;
                    }
                    decoder.seekTo(seekTime);
                }

                int nSize;
                synchronized (audioBuffers) {
                    nSize = audioBuffers.size();
                }

                if (nSize < MAX_AUDIO_BUFFERS)
                {
                    byte []data = decoder.readNextAudioFrame(audioSeconds);
                    // An empty array from the decoder marks the end of the audio stream.
                    if(data.length == 0)
                    {
                        isAudioDecodeFinished = true;
                        readyToEndTime = true;
                        continue;
                    }
                    AudioBuffer audioBuffer = new AudioBuffer(data, audioSeconds[0]);
                    synchronized (audioBuffers) {
                        audioBuffers.add(audioBuffer);
                    }
                }
                else
                {
                    try
                    {
                        // When the list is full, the thread sleeps 60 ms while playing, or up to
                        // 10 s while paused or at the end; play() interrupts the long sleep.
                        if (!isPlaying || readyToEndTime) {
                            Thread.sleep(10000);
                        } else {
                            Thread.sleep(60);
                        }
                    } catch (Exception e){}
                }
            }

            decoder.release();
        }
    };

    Runnable audioPlayRunnable = new Runnable()
    {
        @Override
        public void run() {
            int tloadIndex = loadIndex;
            // Two channels give stereo and any other count gives mono, always as 16-bit PCM.
            int channelConfig = (channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO);
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize,
                    AudioTrack.MODE_STREAM);

            audioTrack.play();

            // Holds the last volume applied to the track; -1 means none has been applied, so the
            // track keeps its default.
            float tVideoVolume = -1;
            if (-1 != videoVolume) {
                tVideoVolume = videoVolume;
                audioTrack.setVolume(tVideoVolume);
            }

            while (isLoaded && tloadIndex == loadIndex)
            {
                // Idles while paused or once audio decoding has finished and the queue is empty;
                // play() interrupts this sleep.
                if (!isPlaying || (isAudioDecodeFinished && isAudioQueueEmpty())) {
                    try { Thread.sleep(10000); } catch (Exception e) {}
                    continue;
                }

                // Writing no audio during a seek or while buffering keeps the sound from running
                // ahead of the frozen picture.
                if (isVideoBuffing)
                {
                    try { Thread.sleep(33); } catch (Exception e) {}
                    continue;
                }

                AudioBuffer audioBuffer = null;
                synchronized (audioBuffers) {
                    if (audioBuffers.size() == 0) {
                        audioBuffer = null;
                    } else {
                        // Chunks are taken oldest first.
                        audioBuffer = audioBuffers.get(0);
                        audioBuffers.remove(0);
                    }
                }
                if (audioBuffer == null)
                {
                    try
                    {
                        LogSystem.e(TAG,"Audio decode thread can not follow the audio play thread?");
                        Thread.sleep(100);
                    } catch (Exception e){}
                    continue;
                }

                if (tVideoVolume != videoVolume) {
                    tVideoVolume = videoVolume;
                    audioTrack.setVolume(tVideoVolume);
                }

                // In streaming mode write() blocks until the track accepts the data, and that
                // blocking paces this loop.
                audioTrack.write(audioBuffer.buffer, 0, audioBuffer.buffer.length);
            }

            audioTrack.release();
        }
    };

    /**
     * needDispatchOneFrame starts true, so once loaded the first frame is shown even while paused.
     */
    public VideoPlayerItem(String videoPath, boolean toARGB)
    {
        filePath = videoPath;
        toArgb = toARGB;
        startTime = 0;
        isPlaying = false;
        needDispatchOneFrame = true;
        queueingBuffer = 0;
        playSeekTime = -1;
        audioSeekTime = -1;
        videoSeekTime = -1;
        audioBuffers = new ArrayList<>();
        isVideoDecodeFinished = false;
        isVideoSeekDone = false;
        isVideoBuffing = true;
        isSeekingToEndTime = false;
        isVideoDecoding = false;
        useHwDecode = true;
    }

    /**
     * Probes with hardware decoding off; pixel-format codes 0, 1 and 2 map to the three known
     * formats, and any other code maps to UNKNOW. Must run before load(), which sizes its queue
     * from playFrameBufferSize.
     */
    @Override
    void init() {
        if (isInit)
            return;
        super.init();
        FFMpegDecoder decoder = new FFMpegDecoder(filePath, toArgb, false);
        int nFormat = decoder.getPixelFormat();
        if (nFormat == 0)
            frameDataFormat = FRAME_DATA_FORMAT.YUV420P;
        else if (nFormat == 1)
            frameDataFormat = FRAME_DATA_FORMAT.NV12;
        else if (nFormat == 2)
            frameDataFormat = FRAME_DATA_FORMAT.ARGB;
        else
            frameDataFormat = FRAME_DATA_FORMAT.UNKNOW;

        width = decoder.getWidth();
        height = decoder.getHeight();
        decodeFrameWidth = width;
        decodeFrameHeight = height;
        duration = decoder.getDuration();
        oriDuration = duration;

        // Clips of one second or less are decoded in software, e.g. 0.8 s gives false.
        useHwDecode = oriDuration > 1;

        double frameRate = decoder.getFrameRate();
        oneFrameMs = (long)(1000 / frameRate);
        decodeFrameBufferSize = decoder.getFrameBufferSize();
        playFrameBufferSize = decodeFrameBufferSize;

        // endTime falls back to the full duration unless it was already set.
        if (endTime <= 0)
            endTime = duration;

        FFMpegAudioDecoder audioDecoder = new FFMpegAudioDecoder(filePath);
        // A file whose audio decoder reports zero duration is treated as having no audio, and no
        // audio threads start.
        if (0 == audioDecoder.getDuration())
            existAudio = false;
        else
        {
            existAudio = true;
            sampleRate = audioDecoder.getSampleRate();
            channels = audioDecoder.getChannels();
        }
        decoder.release();
        audioDecoder.release();
        isInit = true;
    }

    /**
     * unload() runs first so that the threads leave their loops; then the buffers are freed and
     * the thread references are interrupted and dropped.
     */
    @Override
    void releaseResource()
    {
        unload();
        if (queueVFrameBuffers != null)
            queueVFrameBuffers.releaseResource();
        synchronized (audioBuffers) {
            audioBuffers.clear();
        }
        if (null != vDecodeThread) {
            vDecodeThread.interrupt();
            vDecodeThread = null;
        }
        if (null != vPlayThread)
        {
            vPlayThread.interrupt();
            vPlayThread = null;
        }
        if (null != aDecodeThread) {
            aDecodeThread.interrupt();
            aDecodeThread = null;
        }
        if (null != aPlayThread) {
            aPlayThread.interrupt();
            aPlayThread = null;
        }
    }

    @Override
    void load()
    {
        if (isLoaded)
            return;
        isLoaded = true;
        super.load();
        // Bumping loadIndex ends any thread left from an earlier load, even one still opening the
        // file.
        loadIndex ++;
        needDispatchOneFrame = true;
        queueVFrameBuffers = new QueueFrameBuffers(playFrameBufferSize);
        vDecodeThread = new Thread(videoDecodeRunnable);
        vDecodeThread.start();
        isAudioDecodeFinished = false;
        aDecodeThread = new Thread(audioDecodeRunnable);
        // Both audio threads are always created so that unload() can interrupt them, but they are
        // started only when the file has audio.
        aPlayThread = new Thread(audioPlayRunnable);
        if (existAudio) {
            aDecodeThread.start();
            aPlayThread.start();
        }
        vPlayThread = new Thread(videoPlayRunnable);
        vPlayThread.start();
    }

    @Override
    void unload()
    {
        if (!isLoaded)
            return;

        // Flags are cleared before the interrupts, so each woken thread sees them and exits its
        // loop.
        isPlaying = false;
        isLoaded = false;
        isVideoDecoding = false;
        vDecodeThread.interrupt();
        vPlayThread.interrupt();
        aDecodeThread.interrupt();
        aPlayThread.interrupt();
        super.unload();
    }

    @Override
    void play()
    {
        // When already loaded, the decoders and the audio player are woken from their long idle
        // sleeps; the video play thread notices the flag within a second.
        isPlaying = true;

        if (!isLoaded)
            load();
        else
        {
            vDecodeThread.interrupt();
            aDecodeThread.interrupt();
            aPlayThread.interrupt();
        }
    }

    @Override
    void seek(double playTime)
    {
        synchronized (audioBuffers) {
            audioBuffers.clear();
        }
        // playTime is relative to startTime: with startTime 2.0 and playTime 3.5 the target is
        // 5.5. load() must have run, since the queue and the decode thread are used here.
        double seekTime = playTime + startTime;
        synchronized (seekLock) {
            seekCount++;
            queueVFrameBuffers.clear();
            isVideoSeekDone = false;
            playSeekTime = seekTime;
            audioSeekTime = seekTime;
            videoSeekTime = seekTime;
        }
        vDecodeThread.interrupt();
        if (seekTime == endTime)
            isSeekingToEndTime = true;
    }

    @Override
    void pause()
    {
        // Only the flag changes; each thread drops into its idle branch on its next pass.
        isPlaying = false;
    }

    @Override
    public double getDuration()
    {
        // Length of the trimmed window, not of the whole file.
        return endTime - startTime;
    }

    @Override
    public void setStartTime(double value)
    {
        // Negative start times clamp to 0; no upper bound is applied here.
        if (value < 0)
            value = 0;

        startTime = value;

        if (vOutput != null)
        {
            vOutput.durationChanged(this);
        }
    }

    @Override
    public void setEndTime(double value)
    {
        // Zero, negative or too-large values fall back to the full duration: with duration 30, a
        // value of 45 gives 30.
        if (value <= 0 || value > duration)
            value = duration;

        endTime = value;

        if (vOutput != null)
        {
            vOutput.durationChanged(this);
        }
    }

    void _postSeekDone(final int count) {
        // Needs mainHandler to be set. The flag is set on the main thread, and the interrupt wakes
        // the play thread from its seek wait. A frame of an earlier seek (count) does not end a
        // later one.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // seekCount is read on the main thread when the post runs, so any seek made since
                // the frame was decoded wins.
                if (count != seekCount)
                    return;
                isVideoSeekDone = true;
                if (vPlayThread != null) {
                    vPlayThread.interrupt();
                }
            }
        });
    }

    /**
     * The decoded array becomes the slot's data before queueing; only the first frame after a seek
     * posts the seek-done notice.
     */
    void _handleDecodedFrame(byte[] frameByteData, double frameSeconds, QueueFrameBuffers queueVFrameBuffers, QueueFrameBuffers.FrameData frameData, boolean isFirstDecodeAfterSeek) {
        frameData.frameData = frameByteData;

        queueVFrameBuffers.queueBuffer(frameData);

        if (isFirstDecodeAfterSeek) {
            _postSeekDone(decodedSeekCount);
        }
    }

    private boolean isAudioQueueEmpty() {
        synchronized (audioBuffers) {
            return audioBuffers.isEmpty();
        }
    }

    /**
     * One decoded PCM chunk together with the timestamp the decoder reported for it.
     */
    class AudioBuffer
    {
        byte[] buffer;
        double seconds;

        AudioBuffer(byte[] b, double s) {
            buffer = b;
            seconds = s;
        }
    }


}
