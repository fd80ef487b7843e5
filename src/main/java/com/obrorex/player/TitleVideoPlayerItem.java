/*
 * Renders a fixed-length title clip as RGBA frames on its own thread. The background image is
 * decoded, scaled to the item's size and passed through ImageUtil.fadeOut with 0.4 once. Each
 * frame copies that faded background, draws the title block over it at frame index curPlayTime*30,
 * applies the transition effect and dispatches the result. load starts the thread and bumps
 * loadIndex so an older thread's loop ends, while play, seek and pause set shared flags and
 * interrupt the thread to wake it. Time advances 0.033 s per loop, paced to about 33 ms, until
 * duration is reached.
 */
package com.obrorex.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obrorex.util.TextUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

public class TitleVideoPlayerItem extends AVPlayerItem {
    static String TAG = "TitleVideoPlayerItem";
    String title;
    String backgroundPath;
    double curPlayTime;
    boolean needUpdateImage;

    Thread                  vPlayThread;
    Runnable videoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // Captures this thread's load generation; a later load increments loadIndex, so this
            // loop exits even if isLoaded is true again.
            int loadIndex = TitleVideoPlayerItem.this.loadIndex;

            // Build background
            Bitmap bitmap = BitmapFactory.decodeFile(backgroundPath);
            // The background is stretched to exactly width x height so its pixel bytes line up
            // with RGBABackground's width*height*4 layout.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,width,height,true);
            Bitmap titleBmp = TextUtil.generateTitleBlock(width, height, title);
            // Title pixels are copied into a buffer once and reused for every frame.
            ByteBuffer tbmpBuf = ByteBuffer.allocate(titleBmp.getByteCount());
            titleBmp.copyPixelsToBuffer(tbmpBuf);
            ByteBuffer bmpBuf = ByteBuffer.allocate(scaledBitmap.getByteCount());
            scaledBitmap.copyPixelsToBuffer(bmpBuf);
            byte[] RGBABackground = new byte[width * height * 4];
            ImageUtil.fadeOut(width, height, bmpBuf.array() ,0.4f,RGBABackground);

            byte[] RGBAFrameData;
            long totalPerTime = 0;
            int frameCount = 0;
            long st;
            while (isLoaded && loadIndex == TitleVideoPlayerItem.this.loadIndex) {
                // The background is rebuilt on this thread when flagged, overwriting
                // RGBABackground in place.
                if (needUpdateImage) {
                    needUpdateImage = false;
                    Bitmap b2 = BitmapFactory.decodeFile(backgroundPath);
                    Bitmap sb2 = Bitmap.createScaledBitmap(b2,width,height,true);
                    ByteBuffer bf = ByteBuffer.allocate(sb2.getByteCount());
                    sb2.copyPixelsToBuffer(bf);
                    ImageUtil.fadeOut(width, height, bf.array() , 0.4f , RGBABackground);
                }

                // One frame is drawn at the current time even while paused, so after load or seek
                // the item shows the frame at curPlayTime.
                if (needDispatchOneFrame) {
                    needDispatchOneFrame = false;
                    st = new Date().getTime();

                    // Copy the bg
                    RGBAFrameData = Arrays.copyOf(RGBABackground, RGBABackground.length);
                    // Frame index at 30 per second, e.g. curPlayTime 1.5 gives 45.
                    ImageUtil.genTitleImage((int)(curPlayTime * 30), RGBAFrameData, width, height, tbmpBuf.array(), titleBmp.getWidth(), titleBmp.getHeight());
                    RGBAFrameData = applyTransitionEffect(RGBAFrameData, curPlayTime, false);

                    totalPerTime += (new Date().getTime() - st);
                    ++frameCount;
                    long perTime = totalPerTime / frameCount;

                    dispatchVideoFrame(RGBAFrameData, curPlayTime , 0);
                }

                // While paused the thread sleeps up to 10 s; play and seek interrupt it, and
                // continue re-checks the flags.
                if (!isPlaying) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                // One step is about 1/30 s; after 91 steps curPlayTime is 3.003, which is clamped
                // to a duration of 3 so the last frame lands exactly on the end.
                curPlayTime += 0.033;

                if (curPlayTime > duration) {
                    curPlayTime = duration;
                }

                st = new Date().getTime();

                // Copy the bg
                RGBAFrameData = Arrays.copyOf(RGBABackground, RGBABackground.length);
                ImageUtil.genTitleImage((int)(curPlayTime * 30), RGBAFrameData, width, height, tbmpBuf.array(), titleBmp.getWidth(), titleBmp.getHeight());
                RGBAFrameData = applyTransitionEffect(RGBAFrameData, curPlayTime, false);
                long perTime = new Date().getTime() - st;
                totalPerTime += perTime;
                ++frameCount;
                long avgTime = totalPerTime / frameCount;

                dispatchVideoFrame(RGBAFrameData, curPlayTime, 0);

                // Reaching the end stops playback; later iterations fall into the paused sleep.
                if (curPlayTime >= duration) {
                    isPlaying = false;
                    dispatchReadToEnd();
                }

                // Sleeps the rest of the 33 ms budget, e.g. a 12 ms render sleeps 21 ms; slower
                // renders do not sleep.
                if (perTime < 33) {
                    try {
                        Thread.sleep(33 - perTime);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    };

    /**
     * Duration is fixed at 3 seconds.
     */
    public TitleVideoPlayerItem(int w, int h, String title, String backPath) {
        this.width = w;
        this.height = h;
        this.title = title;
        this.backgroundPath = backPath;
        this.duration = 3;
        this.curPlayTime = 0;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    void load() {
        if (isLoaded) {
            return;
        }

        isLoaded = true;
        super.load();
        // A new generation makes any previous render thread stop at its next loop check.
        loadIndex++;
        needDispatchOneFrame = true;

        curPlayTime = 0;

        vPlayThread = new Thread(videoPlayRunnable);
        vPlayThread.start();
    }

    @Override
    void unload() {
        if (!isLoaded) {
            return;
        }
        isPlaying = false;
        isLoaded = false;
        // Interrupting wakes a sleeping thread so it sees isLoaded false and exits promptly.
        vPlayThread.interrupt();
        super.unload();
    }

    @Override
    void play() {
        isPlaying = true;
        if (!isLoaded) {
            load();
        } else {
            // Already loaded: wakes the thread from its paused sleep so playback resumes without
            // waiting.
            vPlayThread.interrupt();
        }
    }

    @Override
    void seek(double time) {
        curPlayTime = time;
        needDispatchOneFrame = true;
        // Wakes the thread so the requested frame at the new time is drawn at once.
        vPlayThread.interrupt();
    }

    @Override
    void pause() {
        isPlaying = false;
    }
}
