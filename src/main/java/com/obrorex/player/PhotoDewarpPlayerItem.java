/*
 * Plays a still 360 photo as a clip of fixed duration, producing ARGB frames in software. load()
 * starts a thread that decodes the file and reads its circle geometry and rotation data. The
 * thread dewarps the image into two buffers, one using the file's rotations and one using a
 * standard matrix. It then advances curPlayTime by wall-clock time about every 33 ms, applies text
 * and transition effects, dispatches each frame and signals the end at the duration. play(),
 * seek() and unload() steer it through shared fields and by interrupting its sleep.
 */
package com.obrorex.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obrorex.support._360.Dewarp360;
import com.obrorex.support._360.MS360CircleInfo;
import com.obrorex.support._360.MS360FileUtil;
import com.obrorex.support._360.MS360Geometry;
import com.obrorex.support._360.VideoRotationFeeder;

import java.nio.ByteBuffer;
import java.util.Date;

public class PhotoDewarpPlayerItem extends AVPlayerItem {
    boolean needUpdateImage;
    String eyePath;

    Thread playThread;

    double curPlayTime;
    long lastSystemTime;

    public PhotoDewarpPlayerItem(String _filePath, String eyesPath, int width, int height, double duration){
        filePath = _filePath;
        eyePath = eyesPath;
        this.width = width;
        this.height = height;
        this.duration = duration;
        // oriDuration keeps the constructor value, while setEndTime() can later change duration.
        oriDuration = duration;
        frameDataFormat = FRAME_DATA_FORMAT.ARGB;

        curPlayTime = 0.0;
        lastSystemTime = 0;
    }

    @Override
    void releaseResource() {
        unload();
    }

    @Override
    void load() {
        if (isLoaded) return;
        isLoaded = true;
        super.load();

        // Incrementing loadIndex before the new thread starts makes a thread from an earlier load
        // see a mismatch and return.
        loadIndex ++;
        curPlayTime = 0.0;
        lastSystemTime = 0;

        needUpdateImage = true;
        playThread = new Thread(playRunnable);
        playThread.start();
    }

    @Override
    void unload() {
        if (!isLoaded) return;
        isLoaded = false;
        playThread.interrupt();
        super.unload();
    }

    @Override
    void play() {
        isPlaying = true;
        // Playing an unloaded item loads it, which starts the thread. Otherwise, clearing
        // lastSystemTime keeps the paused span out of the clock, and the interrupt wakes the
        // thread.
        if (!isLoaded) {
            load();
        } else {
            lastSystemTime = 0;
            playThread.interrupt();
        }
    }

    @Override
    void seek(double seconds) {
        // Times past duration are ignored. needDispatchOneFrame makes the thread show the new
        // position once, even while paused.
        if (seconds > duration) return;
        curPlayTime = seconds;
        lastSystemTime = 0;
        needDispatchOneFrame = true;
        playThread.interrupt();
    }

    @Override
    void pause() {
        isPlaying = false;
        lastSystemTime = 0;
    }

    @Override
    public void setEndTime(double seconds) {
        duration = seconds;
    }

    @Override
    void setFilterEffect(double bri, double con, double sat) {
        super.setFilterEffect(bri, con, sat);
        needUpdateImage = true;
    }

    Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            Bitmap decodeBitmap = BitmapFactory.decodeFile(filePath);
            MS360CircleInfo info = new MS360CircleInfo();
            // Without circle info in the file, the circle is centred on the image with a radius of
            // half its height. For example, a 4000x2000 image gives centre (2000, 1000) and radius
            // 1000.
            if (MS360FileUtil.getMS360CircleInfo(filePath, info) < 0){
                info.centerX = decodeBitmap.getWidth() / 2;
                info.centerY = decodeBitmap.getHeight() / 2;
                info.radius = decodeBitmap.getHeight() / 2;
            }

            VideoRotationFeeder feeder = new VideoRotationFeeder(eyePath);
            feeder.prepareFilteredRotationData(0);
            double[][] rotations = feeder.getRotationData(0);
            feeder.releaseResources();

            // Each buffer holds width*height pixels at 4 bytes each.
            byte[] frameData = new byte[width * height * 4];
            byte[] recFrameData = new byte[width * height * 4];

            int thLoadIndex = loadIndex;
            while (isLoaded) {
                // a newer load started its own thread
                if (thLoadIndex != loadIndex || Thread.currentThread() != playThread) {
                    return;
                }
                // load() and setFilterEffect() set this flag, so a filter change re-decodes the
                // source and rebuilds both dewarped buffers.
                if (needUpdateImage) {
                    needUpdateImage = false;
                    decodeBitmap = BitmapFactory.decodeFile(filePath);
                    ByteBuffer byteBuffer = ByteBuffer.allocate(decodeBitmap.getByteCount());
                    decodeBitmap.copyPixelsToBuffer(byteBuffer);

                    applyFilterEffect(byteBuffer.array(), decodeBitmap.getWidth(), decodeBitmap.getHeight());

                    Dewarp360.dewarp(byteBuffer.array(), frameData, decodeBitmap.getWidth(), decodeBitmap.getHeight(), info, rotations, width, height);
                    Dewarp360.dewarp(byteBuffer.array(), recFrameData, decodeBitmap.getWidth(), decodeBitmap.getHeight(),
                            info, MS360Geometry.getStarndardRMatrix(), width, height);
                }
                double playTime = curPlayTime;
                if (needDispatchOneFrame) {
                    needDispatchOneFrame = false;
                    // withCorrectionEffect selects the buffer dewarped with the file's rotations;
                    // otherwise the standard-matrix buffer is used.
                    if (withCorrectionEffect) {
                        byte[] newData = applyTexteffect(frameData, curPlayTime, true);
                        newData = applyTransitionEffect(newData, curPlayTime, true);
                        dispatchVideoFrame(newData, curPlayTime, 0);
                    } else {
                        byte[]newData = applyTexteffect(recFrameData, curPlayTime, true);
                        newData = applyTransitionEffect(newData, curPlayTime, true);
                        dispatchVideoFrame(newData, curPlayTime, 0);
                    }
                }
                if (!isPlaying){
                    try {
                        Thread.sleep(10000);
                    } catch (Exception e) {

                    }
                    continue;
                }
                long curSystemTime = new Date().getTime();
                // A lastSystemTime of 0 marks the first tick after load, play, seek or pause, so
                // time does not advance on that tick. Later ticks add elapsed wall time, e.g. 2.0
                // s plus 33 ms gives 2.033 s.
                if (lastSystemTime > 0) {
                    playTime = playTime * 1000.0 + (curSystemTime - lastSystemTime);
                    playTime /= 1000.0;
                }
                lastSystemTime = curSystemTime;
                // Clamping to duration makes the equality test below fire, and clearing isPlaying
                // sends the loop to its idle sleep.
                if (playTime >= duration) {
                    playTime = duration;
                    isPlaying = false;
                }
                curPlayTime = playTime;
                if (withCorrectionEffect) {
                    byte[]newData = applyTexteffect(frameData, curPlayTime, true);
                    newData = applyTransitionEffect(newData, curPlayTime, true);
                    dispatchVideoFrame(newData, curPlayTime, 0);
                } else {
                    byte[]newData = applyTexteffect(recFrameData, curPlayTime, true);
                    newData = applyTransitionEffect(newData, curPlayTime, true);
                    dispatchVideoFrame(newData, curPlayTime, 0);
                }
                if (playTime == duration) {
                    dispatchReadToEnd();
                }
                try {
                    Thread.sleep(33);
                } catch (Exception e) {

                }
            }
        }
    };
}
