/*
 * Plays a video file through a MediaPlayer that draws into the SurfaceTexture of a GL dewarp view,
 * so frames go straight to the view and each new frame just requests a render; no pixel data
 * passes through this class. The constructor sets the data source and starts async preparation,
 * seeking to 0 once prepared. load starts a thread that reads the player's position every 30 ms
 * while playing and posts it to vOutput on the main handler; while paused it sleeps until play
 * interrupts it. playerLock keeps that thread and releaseResource from using the player at the
 * same time.
 */
package com.obrorex.player;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.ui.util.GL360LargeDewarpSurfaceView;
import com.obrorex.player.mediaplayer.MediaPlayer;
import com.obrorex.player.mediaplayer.UriSource;

import java.io.File;
import java.io.IOException;

public class LargeDewarpVideoPlayerItem extends AVPlayerItem implements SurfaceTexture.OnFrameAvailableListener {
    final static String TAG = "LargeDewarpVPlayerItem";
    GL360LargeDewarpSurfaceView largeDewarpSurfaceView;
    SurfaceTexture surfaceTexture;
    Surface surface;

    MediaPlayer mediaPlayer;

    Thread updateTimeThread;

    private final Object playerLock = new Object();


    public LargeDewarpVideoPlayerItem(String path, final GL360LargeDewarpSurfaceView largeDewarpSurfaceView, String path2) {
        super();
        this.filePath = path;
        this.largeDewarpSurfaceView = largeDewarpSurfaceView;
        // With an empty path2 the view gets path through setEyePath; otherwise it gets only path2
        // through setEyePath2, while the player still plays path.
        if(path2.compareTo("")==0)
        {
            largeDewarpSurfaceView.setEyePath(path);
        }
        else
        {
            largeDewarpSurfaceView.setEyePath2(path2);
        }
        this.isPlaying = false;

        surfaceTexture = largeDewarpSurfaceView.getSurfaceTexture();
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);

        //初始化播放器
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(surface);

        mediaPlayer.setScreenOnWhilePlaying(true);

        try {
            // An IOException is only logged; construction goes on with the same player.
            mediaPlayer.setDataSource(new UriSource(AppSystem.getAppContext(), Uri.fromFile(new File(path))));
        } catch (IOException e) {
            Log.e(TAG, "setDataSource exception:" + e.toString());
            e.printStackTrace();
        }

        mediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
        mediaPlayer.setOnCompletionListener(onCompletionListener);

        this.width = mediaPlayer.getVideoWidth();
        this.height = mediaPlayer.getVideoHeight();
        // Milliseconds to seconds, e.g. 90500 ms gives 90.5 s.
        this.duration = mediaPlayer.getDuration() / 1000.0;
        this.oriDuration = this.duration;

        prepareDecoders();
    }

    @Override
    void releaseResource() {
        isPlaying = false;
        isLoaded = false;
        // Listeners are cleared first so no seek or completion callback reaches this item during
        // release.
        mediaPlayer.setOnSeekCompleteListener(null);
        mediaPlayer.setOnCompletionListener(null);
        // Releasing and nulling under the lock means the polling thread either finishes its
        // position read first or finds the player null.
        synchronized (playerLock) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.releaseResource();
    }

    @Override

    public FRAME_DATA_FORMAT getFrameDataFormat() {
        return FRAME_DATA_FORMAT.SYSTEM_DRAW;
    }

    void prepareDecoders() {
        mediaPlayer.prepareAsync();

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 跳到第一帧
                mediaPlayer.seekTo(0);
            }
        });
    }

    //滤镜
    @Override
    void setFilterEffect(double hue, double saturation, double brightness) {
        largeDewarpSurfaceView.setFilterEffect(hue, saturation, brightness);
    }

    @Override
    void setVideoVolume(float fVolume)
    {
        super.setVideoVolume(fVolume);
        // The base class records the volume, then it is applied to the player.
        mediaPlayer.setVolume(fVolume);
    }

    @Override
    void load() {
        if (isLoaded) {
            return;
        }

        isLoaded = true;

        updateTimeThread = new Thread(updateTimeRunnable);
        updateTimeThread.start();
    }

    @Override
    void unload() {
        if (isLoaded == false) {
            return;
        }

        isLoaded = false;

        // Wakes the polling thread so it sees isLoaded false and exits.
        updateTimeThread.interrupt();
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
        largeDewarpSurfaceView.requestRender();
    }


    Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            while (isLoaded) {
                if (isPlaying) {
                    synchronized (playerLock) {
                        if (mediaPlayer != null) {
                            // The frame argument is null because frames go to the view's surface,
                            // not through vOutput.
                            dispatchCurTime(mediaPlayer.getCurrentPosition());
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

            // Reports the position right on the listener's thread, unlike the polling path, which
            // posts to the main handler.
            vOutput.videoTimeUpdated(LargeDewarpVideoPlayerItem.this, mediaPlayer.getCurrentPosition() / 1000.0);
        }
    };

    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Clears isPlaying before notifying, so the polling thread stops sending times even
            // with no vOutput.
            isPlaying = false;
            if (vOutput == null) {
                return;
            }
            vOutput.itemPlayToEnd(LargeDewarpVideoPlayerItem.this);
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
                vOutput.videoFrameUpdated(LargeDewarpVideoPlayerItem.this, null, curTime);
            }
        });
    }

}
