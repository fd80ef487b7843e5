/*
 * Plays a 360 video through VideoPlayerItem, dewarping each decoded frame from an 800x800 circular
 * source into a tarW x tarH ARGB frame on a thread pool. With an eye path, a VideoRotationFeeder
 * supplies a rotation matrix per frame index (time*30, rounded) to correct orientation; otherwise
 * the standard matrix is used. dewarpCount tracks jobs still in flight, so isLockingDewarpResource
 * reports busy and the output is told decoding paused only after the last job ends. Comparing the
 * seek counter captured at decode time with seekCount drops frames that belong to an earlier seek.
 */
package com.obrorex.player;

import com.obrorex.support._360.Dewarp360;
import com.obrorex.support._360.MS360CircleInfo;
import com.obrorex.support._360.MS360Geometry;
import com.obrorex.support._360.VideoRotationFeeder;
import com.obrorex.util.StrUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoDewarpPlayerItem extends VideoPlayerItem {
    /**
     * Static and unbounded, so it is shared by every instance's pool, and with an unbounded queue
     * a ThreadPoolExecutor never grows past its core size of 4.
     */
    private static final BlockingQueue<Runnable> DEFAULT_WORK_QUEUE = new LinkedBlockingQueue<>();
    private static final ThreadFactory DEFAULT_THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(0);

        public Thread newThread(Runnable r) {
            // Thread numbers run across all instances.
            String name = "VideoDewarpPlayerItem #" + this.counter.incrementAndGet();
            return new Thread(r, name);
        }
    };

    String eyePath;
    MS360CircleInfo circleInfo;

    int tarW, tarH;

    double eyePrepareTime;
    double eyeOffsetTime;
    VideoRotationFeeder rf;
    Executor dewarpExecutor;
    /**
     * Number of dewarp jobs submitted but not yet finished.
     */
    Integer dewarpCount;
    // Guards dewarpCount; the Integer itself is replaced on every change
    final Object dewarpCountLock = new Object();

    public VideoDewarpPlayerItem(String videoPath, String eyePath, int tarW, int tarH) {
        // Defaults: a 400/400/400 circle, start time 0, end time -1, and zero prepare and offset
        // times.
        this(videoPath, eyePath, tarW, tarH, null, -1, -1, 0, 0);
    }

    public VideoDewarpPlayerItem(String videoPath, String eyePath, int tarW, int tarH, MS360CircleInfo circleInfo, double startTime, double endTime, double eyePrepareTime, double eyeOffsetTime) {
        super(videoPath, true);

        this.eyePath = eyePath;
        this.tarW = tarW;
        this.tarH = tarH;
        // Negative start and offset times are clamped to 0.
        this.startTime = startTime < 0 ? 0 : startTime;
        this.endTime = endTime;
        this.eyePrepareTime = eyePrepareTime;
        this.eyeOffsetTime = eyeOffsetTime < 0 ? 0 : eyeOffsetTime;
        videoVolume = 2;
        frameDataFormat = FRAME_DATA_FORMAT.ARGB;

        // The default circle is centered in, and fills, the 800x800 source that Dewarp360 is
        // given.
        if (circleInfo == null) {
            circleInfo = new MS360CircleInfo();
            circleInfo.centerX = 400;
            circleInfo.centerY = 400;
            circleInfo.radius = 400;
        }
        this.circleInfo = circleInfo;

        if (StrUtil.isValid(this.eyePath)) {
            rf = new VideoRotationFeeder(this.eyePath);
            if (eyePrepareTime >= 0) {
                // The time is rounded to a frame count at 30 per second, e.g. 2.0 s gives 60.
                rf.prepareFilteredRotationData((int)(eyePrepareTime * 30 + 0.5));
            }
        } else {
            rf = null;
        }

        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 30, 1, TimeUnit.SECONDS, DEFAULT_WORK_QUEUE, DEFAULT_THREAD_FACTORY);
        // Idle pool threads, core ones included, exit after 1 s.
        pool.allowCoreThreadTimeOut(true);
        dewarpExecutor = pool;
        dewarpCount = 0;
    }

    @Override
    void init() {
        if (isInit) {
            return;
        }

        super.init();

        width = tarW;
        height = tarH;
        // The output is sized to the target, not the decoded video, at 4 bytes per pixel, e.g.
        // 1280x720 needs 3,686,400 bytes.
        playFrameBufferSize = width * 4 * height;

        isInit = true;
    }

    @Override
    void releaseResource() {
        super.releaseResource();

        if (rf != null) {
            rf.releaseResources();
            rf = null;
        }
    }

    @Override
    void load() {
        if (isLoaded) {
            return;
        }

        super.load();

        // A fresh feeder is built on each load, since releaseResource discards the old one.
        if (rf != null) {
            rf.releaseResources();
            rf = null;
        }

        if (StrUtil.isValid(eyePath)) {
            rf = new VideoRotationFeeder(this.eyePath);
            if (eyePrepareTime >= 0) {
                rf.prepareFilteredRotationData((int)(eyePrepareTime * 30 + 0.5));
            }
        } else {
            rf = null;
        }
    }

    @Override
    boolean isLockingDewarpResource() {
        synchronized (dewarpCountLock) {

            if (dewarpCount > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    void _handleDecodedFrame(final byte[] decodedData, final double dataTime, final QueueFrameBuffers frameBuffers, final QueueFrameBuffers.FrameData frameData, final boolean isSeeking) {
        // The rotation index includes the eye offset, e.g. offset 0.5 and dataTime 2.0 give
        // (int)75.5 = 75.
        final double[][] _rm = rf != null && withCorrectionEffect ? rf.getRotationData((int)((eyeOffsetTime + dataTime) * 30 + 0.5)) : MS360Geometry.getStarndardRMatrix();

        synchronized (dewarpCountLock) {
            // Counted before submission so the count cannot reach zero while this job waits in the
            // queue.
            ++dewarpCount;
        }
        // Captured on the decoding thread, before later seeks can change it.
        final int decodedFor = decodedSeekCount; // the seek this frame was decoded for
        dewarpExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A frame decoded for an earlier seek neither clears the queue nor joins it.
                if (isSeeking && decodedFor == seekCount) {
                    frameBuffers.clear();
                }
                Dewarp360.dewarp(decodedData, frameData.frameData, 800, 800, circleInfo.centerX, circleInfo.centerY, circleInfo.radius,
                        _rm, width, height);
                // Effects use time relative to startTime.
                frameData.frameData = VideoDewarpPlayerItem.this.applyTexteffect(frameData.frameData, dataTime - startTime,false);
                frameData.frameData = VideoDewarpPlayerItem.this.applyTransitionEffect(frameData.frameData, dataTime - startTime,false);

                // Comparing and queueing under seekLock keeps a seek from landing between the
                // check and the queueing.
                synchronized (seekLock) {
                    if (decodedFor == seekCount) {
                        frameBuffers.queueBuffer(frameData);
                    } else {
                        frameBuffers.releaseFrame(frameData);
                    }
                }
                if (isSeeking) {
                    VideoDewarpPlayerItem.this._postSeekDone(decodedFor);
                }

                int curDewarpCount;
                synchronized (dewarpCountLock) {
                    --dewarpCount;
                    curDewarpCount = dewarpCount;
                }
                // Posts the pause notice to the main handler only when the last job has finished,
                // decoding has stopped and playback is not running.
                if (curDewarpCount == 0 && !isVideoDecoding && !isPlaying && mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (vOutput != null) {
                                vOutput.itemDecodingPaused(VideoDewarpPlayerItem.this);
                            }
                        }
                    });
                }
            }
        });
    }
}
