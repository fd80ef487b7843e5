/*
 * Plays a Uri through a MediaPlayer that renders into a GL view's SurfaceTexture, requesting a
 * render for each new frame. Unlike the constructor, load does the preparation work: it installs
 * prepared, error and info listeners, calls prepareAsync and starts a thread that posts the
 * position to vOutput every 30 ms while playing. OnPreparedCallback gets one result, 0 on prepare
 * or -1 on the first error before that. Info code 701 starts a 5-second timer that calls
 * onBufferWaitTooLong on the main thread unless code 702 cancels it first. releaseResource stops
 * the thread, detaches every listener and releases the player.
 */
package com.obrorex.player;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.ui.util.GL360LargeSurfaceView;
import com.obrorex.log.LogSystem;
import com.obrorex.player.mediaplayer.MediaPlayer;
import com.obrorex.player.mediaplayer.UriSource;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LargeVideoPlayerItem extends AVPlayerItem implements SurfaceTexture.OnFrameAvailableListener {
    final static String TAG = "LargeVideoPlayerItem";
    GL360LargeSurfaceView largeSurfaceView;
    SurfaceTexture surfaceTexture;
    Surface surface;

    public interface OnPreparedCallback {
        public void onPrepareResult(int errorCode);
    }

    public interface OnBufferInfoListener {
        public void onBufferWaitTooLong();
    }

    MediaPlayer mediaPlayer;

    Thread updateTimeThread;
    /**
     * Non-null only while a 5-second wait is pending; nulled when it fires or is cancelled by code
     * 702.
     */
    Timer checkBuffingTimer = null;

    /**
     * One-shot: set to null after its first result.
     */
    OnPreparedCallback onPreparedCallback;
    OnBufferInfoListener onBufferInfoListener;


    public LargeVideoPlayerItem(Uri uri, final GL360LargeSurfaceView largeSurfaceView) {
        super();
        this.largeSurfaceView = largeSurfaceView;
        this.isPlaying = false;

        surfaceTexture = largeSurfaceView.getSurfaceTexture();
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);

        //初始化播放器
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(surface);

        mediaPlayer.setScreenOnWhilePlaying(true);

        try {
            mediaPlayer.setDataSource(new UriSource(AppSystem.getAppContext(), uri));
        } catch (IOException e) {
            LogSystem.e(TAG, "setDataSource exception:" + e.toString());
            e.printStackTrace();
        }

        mediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
        mediaPlayer.setOnCompletionListener(onCompletionListener);

        this.width = mediaPlayer.getVideoWidth();
        this.height = mediaPlayer.getVideoHeight();
        // Milliseconds to seconds, e.g. 90500 ms gives 90.5 s.
        this.duration = mediaPlayer.getDuration() / 1000.0;
    }

    @Override
    void releaseResource() {
        isPlaying = false;
        isLoaded = false;
        // Interrupt first so the polling thread wakes, sees isLoaded false and leaves its loop.
        updateTimeThread.interrupt();

        // Every listener is detached before release so none fires into this item afterwards.
        mediaPlayer.setOnSeekCompleteListener(null);
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.setOnErrorListener(null);
        mediaPlayer.setOnPreparedListener(null);
        mediaPlayer.release();
        mediaPlayer = null;

        // Drops both callbacks so the item holds no outside listener after release.
        onPreparedCallback = null;
        onBufferInfoListener = null;
        super.releaseResource();
    }

    public void setOnPrepared(OnPreparedCallback callback) {
        onPreparedCallback = callback;
    }

    public void setOnBufferInfoListener(OnBufferInfoListener listener) {
        onBufferInfoListener = listener;
    }

    @Override
    public FRAME_DATA_FORMAT getFrameDataFormat() {
        return FRAME_DATA_FORMAT.SYSTEM_DRAW;
    }

    void prepareDecoders() {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 跳到第一帧
                mediaPlayer.seekTo(0);
                // Reports success once and nulls the callback, so a later error cannot also report
                // -1.
                if (onPreparedCallback != null) {
                    onPreparedCallback.onPrepareResult(0);
                    onPreparedCallback = null;
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogSystem.e(TAG, "onError occur what:" + what + ", extra:" + extra);
                // An error before preparing reports -1; after a result the callback is null and
                // the error is only logged. Returning false leaves further handling to the player.
                if (onPreparedCallback != null) {
                    onPreparedCallback.onPrepareResult(-1);
                    onPreparedCallback = null;
                }

                return false;
            }
        });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == 701) {
                    // 开启计时器
                    if (checkBuffingTimer!= null) {
                        checkBuffingTimer.cancel();
                    }
                    checkBuffingTimer = new Timer();
                    checkBuffingTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The timer fires on its own thread; posting moves the reset and the
                            // listener call to the main thread.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkBuffingTimer = null;
                                    if (onBufferInfoListener != null) {
                                        onBufferInfoListener.onBufferWaitTooLong();
                                    }
                                }
                            });
                        }
                    }, 5000);

                } else if (what == 702) {
                    // Code 702 within 5 s cancels the pending timer, so onBufferWaitTooLong is not
                    // called.
                    if (checkBuffingTimer != null) {
                        checkBuffingTimer.cancel();
                        checkBuffingTimer = null;
                    }
                }
                return false;
            }
        });

        // All listeners are installed before prepareAsync, so a prepare result or error cannot
        // arrive before its listener.
        mediaPlayer.prepareAsync();
    }

    @Override
    void load() {
        if (isLoaded) {
            return;
        }

        isLoaded = true;

        prepareDecoders();

        updateTimeThread = new Thread(updateTimeRunnable);
        updateTimeThread.start();
    }

    /**
     * Does nothing: the player and polling thread keep running until releaseResource clears
     * isLoaded.
     */
    @Override
    void unload() {

    }

    //播放
    @Override
    void play() {
        isPlaying = true;
        try {
            // Starts only when not already playing; any exception is ignored, and isPlaying stays
            // true either way.
            if (!mediaPlayer.isPlaying()) {

                mediaPlayer.start();

            }
        } catch(Exception e){}
        //更新进度
        updateTimeThread.interrupt();
    }

    //跳到指定帧
    @Override
    void seek(double sec) {
        // Seconds to whole milliseconds, truncated: 2.3456 s becomes 2345 ms.
        int mst=(int)(sec*1000) ;

        try {
            mediaPlayer.seekTo(mst);
        } catch(Exception e){}

    }

    //暂停
    @Override
    void pause() {
        isPlaying = false;
        if (mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
            }
        }
    }


    //用于更新界面，一旦surface有新图片的时候，就会立即调用这里来重新绘制界面
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // 通知更新view
        largeSurfaceView.requestRender();
    }


    Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            while (isLoaded) {
                if (isPlaying) {
                    // Reads the field once so the null check and the call use the same reference;
                    // an exception from the player is ignored and polling continues.
                    MediaPlayer player = mediaPlayer;
                    if (player != null) {
                        try {
                            dispatchCurTime(player.getCurrentPosition());
                        } catch (Exception e) {
                        }
                    }
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Paused: sleeps up to 10 s, but play interrupts it sooner.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (vOutput == null || mediaPlayer == null) {
                return;
            }

            // Reports the settled position right on the listener's thread, in seconds.
            vOutput.videoTimeUpdated(LargeVideoPlayerItem.this, mediaPlayer.getCurrentPosition() / 1000.0);
        }
    };

    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Clears isPlaying before notifying, so the polling thread stops even when no vOutput
            // is set.
            isPlaying = false;

            if (vOutput == null) {
                return;
            }
            vOutput.itemPlayToEnd(LargeVideoPlayerItem.this);
        }
    };

    void dispatchCurTime(long curTimeMs) {
        // Converts to seconds and posts to the main handler; vOutput is checked when the post runs
        // since it may be cleared by then.
        final double curTime = curTimeMs / 1000.0;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (vOutput == null) {
                    return;
                }
                vOutput.videoTimeUpdated(LargeVideoPlayerItem.this, curTime);
            }
        });
    }

}
