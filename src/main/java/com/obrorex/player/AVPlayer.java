package com.obrorex.player;

import android.net.Uri;

import com.obrorex.support._360.videoGenerator._360Text;
import com.obrorex.util.GeneralOnDone;

import java.util.List;

/**
 * Plays a list of items as one timeline in seconds. Times here cover the whole list unless a
 * method says otherwise.
 */
public interface AVPlayer {
    enum AVPlayerStatus{
        STATE_UN_PREPARED,  //未准备状态，没有加载任何视频和音频，需要调用setPlayerItem装载播放器
        STATE_PREPAR_READY, //准备好，可以播放/暂停状态
        STATE_BUFERING,     //缓冲状态
        STATE_PAUSED,       //暂停状态
        STATE_PLAYING       //播放状态
    }

    /**
     * 获得播放器的状态
     */
    AVPlayerStatus getStatus();

    /**
     * 设置要播放的视频
     * @param   item 播放项
     */
    void setPlayerItem(AVPlayerItem item);

    /**
     * 批量设置要播放的视频
     * @param   items 播放项列表
     */
    void setPlayerItems(List<AVPlayerItem> items);

    /**
     * 获得当前所有的播放项目
     */
    List<AVPlayerItem> getPlayerItems();

    /**
     * 获得数据数据格式
     */
    AVPlayerItem.FRAME_DATA_FORMAT getFrameDataFormat();

    /**
     * 卸载所有播放项，卸载所有的资源
     */
    void unloadAllItems();

    /**
     * 设置视频输出监听回调
     */
    void setVideoOutput(AVPlayerListener output);

    /**
     * 开始播放
     */
    void play();

    /**
     * 暂停播放
     */
    void pause();

    /**
     * 定位播放时间
     * @param time  定位时间
     */
    void seek(double time);

    /**
     * 获得当前播放时间
     */
    double getCurTime();

    /**
     * 获得总的播放时间
     */
    double getDuration();

    /**
     * 获取当前正在播放的播放项
     * @return 播放项目
     */
    AVPlayerItem getCurPlayItem();

    /**
     * 播放视频时增加额外的音频文件，音频在指定的时间段内循环播放，下次调用play时生效
     * @param audioUri 音频的源地址
     * @param audioVolume 音频的播放音量
     * @param audioStartTimeMs 开始时间，毫秒
     * @param audioEndTimeMs   结束时间，毫秒
     */
    void setExtraAudioPath(Uri audioUri, float audioVolume, int audioStartTimeMs, int audioEndTimeMs);

    /**
     * 设置视频的音频播放音量
     * @param playerVolume 视频的播放音量
     */
    void setVideoVolume(float playerVolume);

    /**
     * 是否设置修正展开的的画面
     * @param withCorrectionEffect 是否修正
     */
    void setCorrectionEffect(boolean withCorrectionEffect);

    /**
     * 设置当前播放颜色滤镜效果，r、g、b均小于等于0时关闭滤镜
     * @param rGamma 红色滤镜亮度参数
     * @param gGamma 绿色滤镜亮度参数
     * @param bGamma 蓝色滤镜亮度参数
     */
    void setFilterEffect(double rGamma, double gGamma, double bGamma);

    /**
     * 设置文字信息
     * @param texts  文字信息
     * @param offset 偏移，不能影响到设置里面的值，通过offset只影响播放时的文字时间
     */
    void setTexts(List<_360Text> texts, double offset);

    /**
     * 是否有资源正在锁定编辑中
     * @param checkLockingDewarpResourceOnDone 校验结束回调
     */
    boolean isLockingDewarpResource(GeneralOnDone checkLockingDewarpResourceOnDone);

    /**
     * 释放所有的资源
     */
    void releaseResource();

    /**
     * 强制更新当前帧，如果在暂停的时候，把数据在后台改变了，需要强制把数据显示在界面上时，需要调用此接口
     */
    void forceUpdate();

    /**
     * AVPlayer视频输出回调接口
     */
    interface AVPlayerListener {
        /**
         * Width and height belong to the item that made the frame, so they can change when
         * playback moves to the next item.
         */
        void videoFrameUpdated(byte[]frameData, int width, int height);
        /**
         * Time on the whole timeline: the durations of earlier items plus the position in the
         * current item.
         */
        void videoPlayTimeUpdated(double secs);
        /**
         * Sent only after the last item ends. The next play starts again from 0.
         */
        void videoPlayToEnd();
    }
}
