/*
 * Holds one clip's file path, size, duration, frame format and per-item effects, and delivers
 * frames and end-of-item notices to an owning AVPlayerItemVideoOutput on the main thread. It
 * offers three frame passes: applyFilterEffect, applyTexteffect and applyTransitionEffect.
 * dispatchVideoFrame and dispatchReadToEnd post Runnables that are also recorded in queueRunnable,
 * so releaseResource can clear that list and turn any still-pending post into a no-op. The
 * lifecycle methods load, unload, play, pause and seek do little or nothing in this class and are
 * driven by AVPlayerObject.
 */
package com.obrorex.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.obrorex.log.LogSystem;
import com.obrorex.support._360.videoGenerator._360Text;
import com.obrorex.util.StrUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 播放项
 */

public class AVPlayerItem {
    private final static String TAG = "AVPlayerItem";
    enum FRAME_DATA_FORMAT {
        UNKNOW,
        YUV420P,
        NV12,
        ARGB,
        SYSTEM_DRAW,
    }

    /**
     * Every dispatched callback goes through this handler, so vOutput is always called on the main
     * looper whichever thread produced the frame.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    String filePath;
    double duration = 0;
    FRAME_DATA_FORMAT frameDataFormat = FRAME_DATA_FORMAT.UNKNOW;
    int width;
    int height;
    boolean isLoaded = false;
    boolean isPlaying = false;
    AVPlayerItemVideoOutput vOutput;
    /**
     * Runnables that are posted but have not yet run, guarded by synchronizing on the list itself.
     * A runnable that is no longer in the list when it fires returns without calling vOutput.
     */
    ArrayList<Runnable> queueRunnable = new ArrayList<>();
    boolean needDispatchOneFrame = true;
    boolean withCorrectionEffect = true;
    int loadIndex = 0;
    List<_360Text> texts = new ArrayList<>();
    String endAniPath;
    String startAniPath;
    byte[] startAniBuf;
    byte[] endAniBuf;
    float videoVolume = 1.0f;

    /**
     * Native handle from ImageUtil.newColorFilter. The value -1 means no filter exists yet; one is
     * created on the first frame that needs filtering.
     */
    private long colorFilter = -1;
    private boolean useColorFilter = false;
    /**
     * Lets the next applyFilterEffect push new gamma values into the existing native filter
     * instead of creating another one.
     */
    private boolean filterValueChanged = false;

    /**
     * The gammas start at -1 so that the first setFilterEffect call with any other values counts
     * as a change.
     */
    private double bGamma = -1;
    private double gGamma = -1;
    private double rGamma = -1;
    boolean isInit = false;
    void init(){

    }

    /**
     * Drops the output and empties the queue, so posted frames and end notices return early. It
     * also frees the native filter and resets the handle to -1, so a later enabled setFilterEffect
     * leads applyFilterEffect to create a fresh filter.
     */
    void releaseResource(){
        unload();
        this.vOutput = null;
        synchronized (queueRunnable){
            queueRunnable.clear();
        }
        useColorFilter = false;
        if(colorFilter > 0){
            ImageUtil.deleteColorFilter(colorFilter);
            colorFilter = -1;
        }
    }

    public String getFilePath() {
        return filePath;
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    public FRAME_DATA_FORMAT getFrameDataFormat() {
        return frameDataFormat;
    }

    double oriDuration;
    public double getOriDuration(){
        return oriDuration;
    }

    /**
     * The buffers are built at once only if the item is already loaded; otherwise load() builds
     * them later from the stored paths.
     */
    public void setAnimationInfo(String startAniPath, String endAniPath){
        this.startAniPath = startAniPath;
        this.endAniPath = endAniPath;
        loadAnimationBuffer();
    }

    void setVideoOutput(AVPlayerItemVideoOutput vOutput){
        this.vOutput = vOutput;
    }

    void load(){
        loadAnimationBuffer();
    }

    /**
     * Decodes each animation image into raw bytes in the bitmap's own pixel layout. If decoding
     * fails, the path is set to null, so applyTransitionEffect stops treating that side as active.
     */
    void loadAnimationBuffer(){
        if(!isLoaded){
            return;
        }
        //生成startBuffer
        if(StrUtil.isValid(startAniPath)){
            Bitmap image = BitmapFactory.decodeFile(startAniPath);
            if(image == null){
                LogSystem.e(TAG, "Can not load the start animation image?, path:" + startAniPath);
                startAniPath = null;
            } else {
                // The heap buffer is sized to exactly getByteCount, so array() returns the whole
                // pixel copy with no extra bytes.
                ByteBuffer imageBuffer = ByteBuffer.allocate(image.getByteCount());
                image.copyPixelsToBuffer(imageBuffer);
                startAniBuf = imageBuffer.array();
            }
        }

        //生成endBuffer
        if(StrUtil.isValid(endAniPath)){
            Bitmap image = BitmapFactory.decodeFile(endAniPath);
            if(image == null){
                LogSystem.e(TAG, "Can not load the start animation image?, path:" + endAniPath);
                endAniPath = null;
            } else {
                ByteBuffer imageBuffer = ByteBuffer.allocate(image.getByteCount());
                image.copyPixelsToBuffer(imageBuffer);
                endAniBuf = imageBuffer.array();
            }
        }
    }

    void unload(){

    }

    //预加载自己，主要为程序加载全景图片等准备，可以快速播放
    void preload(){
        needDispatchOneFrame = false;
        load();
    }

    void play(){

    }

    void pause(){

    }

    void seek(double time){

    }

    public double getDuration(){
        return duration;
    }

    public void setStartTime(double start){

    }

    public void setEndTime(double end){

    }

    boolean isLockingDewarpResource(){
        return false;
    }

    void setCorrectionEffect(boolean withCorrectionEffect){
        this.withCorrectionEffect = withCorrectionEffect;
    }

    /**
     * The on/off flag is updated before the equality check. For example, calling (1.2, 1, 1) twice
     * sets useColorFilter to true both times, but the second call returns early and does not mark
     * a change.
     */
    void setFilterEffect(double rGamma, double gGamma, double bGamma){
        if(rGamma <= 0 && gGamma <= 0 && bGamma <= 0){
            this.useColorFilter = false;
        } else {
            this.useColorFilter = true;
        }
        if(this.rGamma == rGamma && this.gGamma == gGamma && this.bGamma == bGamma){
            return;
        }
        this.rGamma = rGamma;
        this.gGamma = gGamma;
        this.bGamma = bGamma;
        this.filterValueChanged = true;
    }

    void setVideoVolume(float videoVolume){
        this.videoVolume = videoVolume;
    }

    /**
     * Filters the frame in place. The first enabled call creates the filter with the current
     * gammas and clears the change flag, because the new filter already holds them.
     */
    void applyFilterEffect(byte[] frame, int imageWidth, int imageHeight){
        if(!useColorFilter){
            return;
        }
        if(colorFilter < 0){
            colorFilter = ImageUtil.newColorFilter(rGamma, gGamma, bGamma);
            filterValueChanged = false;
        }
        if(filterValueChanged){
            filterValueChanged = false;
            ImageUtil.setColorFilter(colorFilter, rGamma, gGamma, bGamma);
        }
        ImageUtil.applyColorFilter(colorFilter, frame, imageWidth, imageHeight);
    }

    /**
     * Copies the list but shares the _360Text objects, so adding to or removing from the caller's
     * list later has no effect here.
     */
    void setTexts(List<_360Text> texts){
        this.texts = new ArrayList<>(texts);
    }

    /**
     * Draws every text whose range contains time, inclusive at both ends, and builds missing text
     * blocks at this item's size. When isCanWrite is false it draws straight into the given frame.
     * When it is true it copies the frame on the first matching text, and if no text matches it
     * returns the original array.
     */
    synchronized byte[] applyTexteffect(byte[] frame, double time, boolean isCanWrite){
        byte[] newFrame = null;
        if(!isCanWrite){
            newFrame = frame;
        }
        for (int i = 0; i < this.texts.size(); i++) {
            _360Text text = this.texts.get(i);
            if(text.start <= time && text.end >= time){
                if(text.workingTextBlock == null){
                    text.regenerateTextBlock(this.width, this.height);
                }
                if(newFrame == null){
                    newFrame = Arrays.copyOf(frame, frame.length);
                }
                ImageUtil.applyText(newFrame, this.width, this.height, text.workingX, text.workingY, text.workingTextBlock);
            }
        }
        return newFrame != null ? newFrame: frame;
    }

    /**
     * Blends the start image during the first 0.5 s and the end image during the last 0.5 s, in
     * the given frame or, when isCanWrite is true, in a fresh copy of it. It shares this object's
     * lock with applyTexteffect.
     */
    synchronized byte[] applyTransitionEffect(byte[] frame, double time, boolean isCanWrite){
        if(!StrUtil.isValid(startAniPath) && !StrUtil.isValid(endAniPath)) {
            return frame;
        }

        //不在头尾的话，在视频中间不需要处理
        if(time > 0.5 && time < getDuration() - 0.5){
            return frame;
        }
        byte[] newFrame = frame;
        if(time <= 0.5 && StrUtil.isValid(startAniPath) && startAniBuf != null){
            if(isCanWrite){
                newFrame = Arrays.copyOf(frame, frame.length);
            }
            // The alpha falls as time advances: time 0.2 gives 0.3, and time 0.5 gives 0.
            double alpha = 0.5 - time;
            ImageUtil.compose(this.width, this.height, startAniBuf, alpha, newFrame, newFrame);
        }
        if(time >= getDuration() - 0.5 && StrUtil.isValid(endAniPath) && endAniBuf != null){
            if(isCanWrite){
                newFrame = Arrays.copyOf(frame, frame.length);
            }
            // For example, with a duration of 10 and time 9.8, alpha = 10 + 0.5 - 9.8 = 0.7.
            double alpha = getDuration() + 0.5 - time;
            ImageUtil.compose(this.width, this.height, newFrame, alpha, endAniBuf, newFrame);
        }
        return newFrame;
    }

    /**
     * Delivers the frame after delayMs. vOutput is read when the runnable runs, not when it is
     * posted.
     */
    void dispatchVideoFrame(byte[] frameData, double frameSecs, long delayMs){
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (queueRunnable){
                    // The anonymous Runnable keeps Object equality, so indexOf finds exactly this
                    // instance. Removing it before the callout means it can fire at most once.
                    int idx = queueRunnable.indexOf(this);
                    if(idx < 0){
                        return;
                    }
                    queueRunnable.remove(idx);
                }
                if(AVPlayerItem.this.vOutput != null){
                    AVPlayerItem.this.vOutput.videoFrameUpdated(AVPlayerItem.this, frameData, frameSecs);
                }
            }
        };
        synchronized (queueRunnable){
            queueRunnable.add(run);
        }
        mainHandler.postDelayed(run, delayMs);
    }

    /**
     * This uses the same cancellable scheme but posts with no delay, so it can run before frames
     * that are still waiting out their postDelayed time.
     */
    void dispatchReadToEnd(){
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (queueRunnable){
                    int idx = queueRunnable.indexOf(this);
                    if(idx < 0){
                        return;
                    }
                    queueRunnable.remove(idx);
                }
                if(AVPlayerItem.this.vOutput != null){
                    AVPlayerItem.this.vOutput.itemPlayToEnd(AVPlayerItem.this);
                }
            }
        };
        synchronized (queueRunnable){
            queueRunnable.add(run);
        }
        mainHandler.post(run);
    }


    //==========================================AVPlayerItemVideoOutput=======================================
    interface AVPlayerItemVideoOutput {
        void durationChanged(AVPlayerItem item);
        void videoBuffering(AVPlayerItem item);
        void videoFrameUpdated(AVPlayerItem item, byte[] ycbcr, double frameSecs);
        void videoTimeUpdated(AVPlayerItem item, double time);
        void itemDecodingPaused(AVPlayerItem item);
        void itemPlayToEnd(AVPlayerItem item);
    }
}
