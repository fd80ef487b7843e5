/*
 * Plays a generated end image as a 3-second clip. A background thread builds the image once,
 * applies the transition effect for the current play time and dispatches a frame about every 33 ms
 * while playing. load starts that thread and bumps loadIndex so any thread from an earlier load
 * exits. play, seek and unload interrupt the thread's sleep so changes take effect at once.
 * curPlayTime and lastSystemTime are shared by the caller and the thread; a lastSystemTime of 0
 * means the next tick dispatches without advancing time.
 */
package com.obrorex.player;

import java.util.Date;

public class EndVideoPlayerItem extends AVPlayerItem {

    /**
     * Play position in seconds, written both by seek and by the playback thread after each tick.
     */
    double curPlayTime;
    /**
     * Wall-clock milliseconds of the previous tick; 0 means no baseline, so the next tick adds no
     * elapsed time.
     */
    long lastSystemTime;
    Thread vPlayThread;
    boolean needUpdateImage;

    public EndVideoPlayerItem(int width, int height) {
        this.width = width;
        this.height = height;
        // Length is fixed at 3 seconds whatever the frame size.
        duration = 3.0;
        curPlayTime = 0;
        lastSystemTime = 0;
        needUpdateImage = false;
    }

    @Override
    void load() {
        if (isLoaded) {
            return;
        }
        isLoaded = true;
        super.load();
        // A thread started by an earlier load compares its captured index with this one and stops
        // looping once they differ.
        loadIndex++;
        curPlayTime = 0;
        lastSystemTime = 0;
        vPlayThread = new Thread(videoPlayRunnable);
        vPlayThread.start();
    }

    @Override
    void unload() {
        if (isLoaded) {
            isPlaying = false;
            isLoaded = false;
            // Wakes the thread from its sleep so it rechecks isLoaded and leaves its loop.
            vPlayThread.interrupt();
        }
    }

    @Override
    void play() {
        isPlaying = true;
        if (isLoaded == false) {
            load();
        } else {
            // Drops the baseline so paused time is not counted: after an 8 s pause the first tick
            // does not jump 8 s ahead.
            lastSystemTime = 0;
            //更新进度
            vPlayThread.interrupt();
        }
    }

    @Override
    void seek(double time) {
        curPlayTime = time;
        //强制下次发送
        lastSystemTime = 0;
        needDispatchOneFrame = true;
        // Wakes the thread so the frame at the new time is sent now rather than after its current
        // sleep.
        vPlayThread.interrupt();
    }

    @Override
    void pause() {
        isPlaying = false;
    }


    Runnable videoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            int curLoadIndex = loadIndex;
            byte[] imageData = ImageUtil.createEndImage(width, height);
            while (isLoaded && curLoadIndex == loadIndex) {
                double videoTime = curPlayTime;
                //是否需要更新图片
                if (needUpdateImage) {
                    needUpdateImage = false;
                    imageData = ImageUtil.createEndImage(width, height);
                }

                //强制刷新一帧
                if (needDispatchOneFrame) {
                    needDispatchOneFrame = false;

                    //添加转场效果
                    byte[] newData = applyTransitionEffect(imageData, curPlayTime, true);

                    dispatchVideoFrame(newData, curPlayTime, 0);
                }

                if (isPlaying == false) {
                    //处于暂停状态
                    try {
                        // Paused: sleeps up to 10 s, but play or seek interrupt it at once.
                        Thread.sleep(10000);
                    } catch (Exception e ){

                    }
                } else {
                    long curSystemTime = new Date().getTime();
                    if (lastSystemTime > 0) {
                        // Adds the elapsed wall-clock time: at 1.2 s with 40 ms elapsed, (1200 +
                        // 40) / 1000 = 1.24 s.
                        videoTime = (videoTime * 1000 + (curSystemTime - lastSystemTime)) / 1000.0;
                    }
                    lastSystemTime = curSystemTime;
                    // Clamps to the end and stops playing, so the next pass takes the paused
                    // branch.
                    if (videoTime >= duration) {
                        videoTime = duration;
                        isPlaying = false;
                    }

                    curPlayTime = videoTime;

                    //添加转场效果
                    byte[] newData = applyTransitionEffect(imageData, videoTime, true);

                    dispatchVideoFrame(newData, videoTime, 0);

                    // Exact equality only holds after the clamp above, so the end is reported on
                    // the tick that reaches it.
                    if (videoTime == duration) {
                        //播放到尾部
                        dispatchReadToEnd();
                    }

                    try {
                        //模拟 30帧/s
                        Thread.sleep(33);
                    } catch (Exception e) {
                    }
                }
            }
        }
    };
}
