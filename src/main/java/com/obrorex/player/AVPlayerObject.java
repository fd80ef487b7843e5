/*
 * Plays a list of AVPlayerItems back to back as one timeline, and can loop a separate audio file
 * beside them. Global time is the sum of the earlier items' durations plus the current item's
 * local time: seek maps a global time to an item, and videoTimeUpdated maps local time back. Items
 * report frames, time, buffering, pauses and ends through the AVPlayerItemVideoOutput callbacks.
 * This class forwards those to a single AVPlayerListener and uses them to preload and advance to
 * the next item and to start the extra audio. setPlayerItems must come first: play returns while
 * curItem is null, and seek returns while the list is empty.
 */
package com.obrorex.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.support._360.videoGenerator._360Text;
import com.obrorex.util.GeneralOnDone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AVPlayerObject implements AVPlayer, AVPlayerItem.AVPlayerItemVideoOutput {
    private static final String TAG = "AVPlayerObject";
    AVPlayerStatus curStatus = AVPlayerStatus.STATE_UN_PREPARED;
    ArrayList<AVPlayerItem> items = new ArrayList<>();
    /**
     * Sum of the item durations, rebuilt in setPlayerItems and in durationChanged. seek ignores
     * any time beyond it.
     */
    double totalDuration;
    /**
     * Global seconds, taken from the item's reported frame time. seek does not change it; the next
     * reported frame does.
     */
    double curTime;
    AVPlayerItem curItem;
    AVPlayerItem.FRAME_DATA_FORMAT frameDataFormat = AVPlayerItem.FRAME_DATA_FORMAT.UNKNOW;
    AVPlayerItem preloadItem;
    int curItemIdx;
    boolean isPlaying;
    boolean isPlayToEnd;
    GeneralOnDone checkLockingDewarpResourceOnDone;
    /**
     * Holds audioPlayer.start back until a video frame actually arrives, so the audio does not
     * begin while the video is still loading.
     */
    boolean needPlayAudioWhenReceiveFrame;

    //外部常驻音频文件
    Uri audioUri;
    float audioVolume;
    int audioStartTimeMs;
    int audioEndTimeMs;
    MediaPlayer audioPlayer;
    AVPlayerListener vOutput = null;

    @Override
    public void releaseResource(){
        this.vOutput = null;
        if(audioPlayer != null){
            audioPlayer.release();
            audioPlayer = null;
        }
        this.releaseItems();
    }

    @Override
    public void unloadAllItems(){
        if(items.size() == 0){
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            AVPlayerItem item = items.get(i);
            item.unload();
        }
        curItemIdx = 0;
        curItem = items.get(0);
        curTime = 0.0;
        isPlaying = false;
        isPlayToEnd = false;
        preloadItem = null;
    }

    @Override
    public void setPlayerItem(AVPlayerItem item){
        ArrayList<AVPlayerItem> items = new ArrayList<>();
        items.add(item);
        setPlayerItems(items);
    }

    @Override
    public void setPlayerItems(List<AVPlayerItem> items){
        this.releaseItems();
        this.items = new ArrayList<>(items);
        this.totalDuration = 0.0;
        for (int i = 0; i < items.size(); i++){
            AVPlayerItem item = items.get(i);
            item.init();
            item.setVideoOutput(this);
            this.totalDuration += item.getDuration();
        }
        this.curItemIdx = 0;
        this.curItem = items.get(0);
        this.curTime = 0.0;
        this.curItem.load();
        this.frameDataFormat = this.curItem.getFrameDataFormat();
        this.isPlaying = false;
        this.isPlayToEnd = false;
        this.preloadItem = null;
    }

    @Override
    public List<AVPlayerItem> getPlayerItems(){
        return this.items;
    }

    void releaseItems(){
        for (int i = 0; i < items.size(); i++){
            items.get(i).releaseResource();
        }
        items.clear();
    }

    @Override
    public AVPlayerStatus getStatus(){
        return curStatus;
    }

    @Override
    public AVPlayerItem.FRAME_DATA_FORMAT getFrameDataFormat() {
        return frameDataFormat;
    }

    @Override
    public void setVideoOutput(AVPlayerListener output){
        this.vOutput = output;
    }

    @Override
    public void play(){
        if(curItem == null){
            return;
        }
        if(this.isPlayToEnd){
            this.isPlayToEnd = false;
            this.seek(0.0);
        }
        this.isPlaying = true;
        curItem.load();
        curItem.play();
        if(audioPlayer != null){
            audioPlayer.release();
            audioPlayer = null;
        }
        if(this.audioUri != null){
            audioPlayer = new MediaPlayer();
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioPlayer.setVolume(audioVolume, audioVolume);
            audioPlayer.setLooping(true);
            try {
                audioPlayer.setDataSource(AppSystem.getAppContext(), audioUri);
                audioPlayer.prepare();
                int totalSect = audioEndTimeMs - audioStartTimeMs;
                int curSect = ((int) (curTime * 1000)) % totalSect;
                audioPlayer.seekTo(audioStartTimeMs + curSect);
                needPlayAudioWhenReceiveFrame = true;
            } catch (IOException e) {
                // If preparing the audio fails, the player is dropped and the video plays without
                // the extra audio.
                audioPlayer = null;
            }
        } else {
            this.needPlayAudioWhenReceiveFrame = false;
        }
    }

    @Override
    public void pause(){
        if(curItem == null){
            return;
        }
        this.isPlaying = false;
        this.needPlayAudioWhenReceiveFrame = false;
        curItem.pause();
        if(audioPlayer != null){
            audioPlayer.pause();
        }
    }

    @Override
    public void seek(double time){
        if(items.size() == 0){
            return;
        }
        if(time > totalDuration){
            return;
        }

        //查找最适应的播放项
        AVPlayerItem targItem = null;
        for (int i = 0; i < items.size(); i++) {
            AVPlayerItem item = items.get(i);
            if(item.getDuration() >= time){
                targItem = item;
                break;
            }
            time -= item.getDuration();
        }
        //如果查找不到，那么使用最后一个播放项
        if(targItem == null){
            targItem = items.get(items.size() -1);
            time = targItem.getDuration();
        }

        //是否发生了项目切换
        boolean isPlayItemChanged = false;
        if(targItem != curItem){
            //先卸载资源
            curItem.unload();
            curItem = targItem;
            // If the same item object appears more than once, the last position is taken, and
            // videoTimeUpdated counts base time from there.
            curItemIdx = items.lastIndexOf(curItem);
            isPlayItemChanged = true;
        }

        //载入资源，对当前播放项，进行定位
        targItem.load();
        targItem.seek(time);

        //卸载预加载项
        if(preloadItem != null && preloadItem != targItem){
            preloadItem.unload();
            preloadItem = null;
        }

        //如果正播放状态
        if(isPlaying &&isPlayItemChanged){
            targItem.play();
        }
        isPlayToEnd = false;
    }

    @Override
    public double getCurTime(){
        return curTime;
    }

    @Override
    public double getDuration(){
        return totalDuration;
    }

    @Override
    public AVPlayerItem getCurPlayItem(){
        return this.curItem;
    }

    @Override
    public void setVideoVolume(float playerVolume) {
        for (int i = 0; i < items.size(); i++) {
            AVPlayerItem item = items.get(i);
            item.setVideoVolume(playerVolume);
        }
    }

    @Override
    public void setExtraAudioPath(Uri audioUri, float audioVolume, int audioStartTimeMs, int audioEndTimeMs){
        if(audioUri == null){
            if(audioPlayer != null){
                audioPlayer.release();
                audioPlayer = null;
            }
        }
        this.audioUri = audioUri;
        this.audioVolume = audioVolume;
        this.audioStartTimeMs = audioStartTimeMs;
        this.audioEndTimeMs = audioEndTimeMs;
    }

    @Override
    public void setCorrectionEffect(boolean withCorrectionEffect){
        for (int i = 0; i < this.items.size(); i++) {
            this.items.get(i).setCorrectionEffect(withCorrectionEffect);
        }
        if(!this.isPlaying){
            this.seek(this.curTime);
        }
    }

    @Override
    public void setFilterEffect(double rGamma, double gGamma, double bGamma){
        for (int i = 0; i < this.items.size(); i++) {
            this.items.get(i).setFilterEffect(rGamma, gGamma, bGamma);
        }
        if(!this.isPlaying){
            this.seek(this.curTime);
        }
    }

    @Override
    public void setTexts(List<_360Text> texts, double offset){
        //先生成文字块
        List<_360Text> copyTexts = new ArrayList<>(texts);
        for (_360Text text : copyTexts){
            if(text.workingTextBlock == null){
                text.regenerateTextBlock(this.items.get(0).getWidth(), this.items.get(0).getHeight());
            }
        }

        double curDuration = 0;
        for (int i = 0; i < this.items.size(); i++) {
            AVPlayerItem item = items.get(i);
            double startTime = curDuration;
            double endTime = curDuration + item.getDuration();
            // This local list shadows the field until the end of the loop; items.get(i) above
            // still reads the field.
            List<_360Text> items = new ArrayList<>();
            for (_360Text text : copyTexts){
                double textStart = text.start + offset;
                double textEnd = text.end + offset;
                if(textStart <= endTime && textEnd >= startTime){
                    _360Text copyText = new _360Text(text);
                    copyText.start = textStart - startTime;
                    copyText.end = textEnd - startTime;
                    items.add(copyText);
                }
            }
            item.setTexts(items);
            curDuration = endTime;
        }
        if(!this.isPlaying){
            this.seek(this.curTime);
        }
    }

    @Override
    public boolean isLockingDewarpResource(GeneralOnDone checkLockingDewarpResourceOnDone) {
        for (AVPlayerItem item : items){
            if(item.isLockingDewarpResource()){
                this.checkLockingDewarpResourceOnDone = checkLockingDewarpResourceOnDone;
                return true;
            }
        }
        return false;
    }

    @Override
    public void forceUpdate() {
        for (AVPlayerItem item : this.items){
            if(item instanceof PhotoDewarpPlayerItem){
                ((PhotoDewarpPlayerItem)item).needUpdateImage = true;
            }
            if(item instanceof TitleVideoPlayerItem){
                ((TitleVideoPlayerItem)item).needUpdateImage = true;
            }
            if(item instanceof EndVideoPlayerItem){
                ((EndVideoPlayerItem)item).needUpdateImage = true;
            }
        }
        this.seek(this.getCurTime());
    }


    //===========================================AVPlayerItemVideoOutput============================================
    @Override
    public void videoFrameUpdated(AVPlayerItem item, byte[] yuv420, double frameSecs){
        if(vOutput != null){
            vOutput.videoFrameUpdated(yuv420, item.getWidth(), item.getHeight());
        }
        videoTimeUpdated(item, frameSecs);
        if(needPlayAudioWhenReceiveFrame){
            needPlayAudioWhenReceiveFrame = false;//重置状态
            if(audioPlayer != null){
                audioPlayer.start();
            }
        }
    }

    @Override
    public void videoTimeUpdated(AVPlayerItem item, double time){
        if(items.size() == 0){
            return;
        }
        double baseTime = 0;
        for(int i = 0; i < curItemIdx; i++){
            AVPlayerItem tItem = items.get(i);
            baseTime += tItem.getDuration();
        }
        if(item.getDuration() - time <= 1){
            //需要预加载下一项
            if(curItemIdx + 1 < items.size()){
                preloadItem = items.get(curItemIdx + 1);
                preloadItem.preload();
            }
        }
        curTime = baseTime + time;
        if(vOutput != null){
            vOutput.videoPlayTimeUpdated(curTime);
        }
    }

    @Override
    public void videoBuffering(AVPlayerItem item) {
        // The audio is paused while the video stalls, and the flag decides whether the next frame
        // resumes it.
        if(audioPlayer != null){
            audioPlayer.pause();
            // Paused, the audio waits for the next play.
            needPlayAudioWhenReceiveFrame = isPlaying;
        }
    }

    @Override
    public void itemDecodingPaused(AVPlayerItem item) {
        if(this.checkLockingDewarpResourceOnDone != null){
            boolean isUnLock = true;
            for (AVPlayerItem tItem : this.items) {
                if(tItem.isLockingDewarpResource()){
                    isUnLock = false;
                    break;
                }
            }
            if(isUnLock){
                this.checkLockingDewarpResourceOnDone.onDone(null, 0, null);
                this.checkLockingDewarpResourceOnDone = null;
            }
        }
    }

    @Override
    public void itemPlayToEnd(AVPlayerItem item){
        if(items.size() == 0){
            return;
        }
        item.unload();
        if(curItemIdx + 1 < items.size()){
            curItemIdx++;
            curItem = items.get(curItemIdx);
            curItem.play();
        } else {
            isPlaying = false;
            isPlayToEnd = true;
            if(audioPlayer != null){
                audioPlayer.release();
                audioPlayer = null;
            }
            if(vOutput != null){
                vOutput.videoPlayToEnd();
            }
        }
    }

    @Override
    public void durationChanged(AVPlayerItem item) {
        totalDuration = 0.0;
        for (int i = 0; i < this.items.size(); i++) {
            totalDuration += this.items.get(i).getDuration();
        }
    }

}
