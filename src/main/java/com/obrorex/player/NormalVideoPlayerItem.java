/*
 * Plays a video file through the project's MediaPlayer, drawing onto the SurfaceTexture of a
 * GLNormalSurfaceView and reporting playback time to vOutput. The constructor ties the player to a
 * Surface over that texture and reads size and duration. load() starts the time thread and
 * asynchronous preparation, and play(), pause() and seek() then drive the player. While isPlaying
 * is set, the thread polls the position and posts it in seconds through mainHandler. It shares the
 * isPlaying and isLoaded flags with the caller's thread, and releaseResource() ends it.
 */
package com.obrorex.player;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.ui.util.GLNormalSurfaceView;
import com.obrorex.log.LogSystem;
import com.obrorex.player.mediaplayer.MediaPlayer;
import com.obrorex.player.mediaplayer.UriSource;

import java.io.File;
import java.io.IOException;

public class NormalVideoPlayerItem extends AVPlayerItem implements SurfaceTexture.OnFrameAvailableListener {
    static final String TAG = "NormalVideoPlayerItem";
    String filePath;
    Thread updateTimeThread;
    GLNormalSurfaceView normalSurfaceView;

    SurfaceTexture surfaceTexture;
    Surface surface;

    MediaPlayer mediaPlayer;

    public NormalVideoPlayerItem(String fp, GLNormalSurfaceView view) {
        filePath = fp;
        normalSurfaceView = view;
        isPlaying = false;

        surfaceTexture = view.getSurfaceTexture();
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(surface);

        mediaPlayer.setScreenOnWhilePlaying(true);
        // An IOException here is only logged, and the constructor still goes on to read size and
        // duration.
        try {
            mediaPlayer.setDataSource(new UriSource(AppSystem.getAppContext(), Uri.fromFile(new File(fp))));
        } catch (IOException e) {
            LogSystem.e(TAG, "setDataSource exception:" + e.toString());
            e.printStackTrace();
        }
        mediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
        mediaPlayer.setOnCompletionListener(onCompletionListener);

        width = mediaPlayer.getVideoWidth();
        height = mediaPlayer.getVideoHeight();
        // The player reports milliseconds, so for example 12500 becomes 12.5 seconds.
        duration = (double)mediaPlayer.getDuration() / 1000.0;

        // The thread only keeps looping while isLoaded is true, so load() starts it.
        updateTimeThread = new Thread(updateTimeRunnable);
    }

    @Override
    void releaseResource() {
        // isLoaded is cleared before the interrupt, so the time thread wakes from its sleep, fails
        // its loop test and ends.
        isPlaying = false;
        isLoaded = false;
        updateTimeThread.interrupt();
        mediaPlayer.setOnSeekCompleteListener(null);
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.release();
        mediaPlayer = null;
        super.releaseResource();
    }

    @Override
    public FRAME_DATA_FORMAT getFrameDataFormat() {
        return FRAME_DATA_FORMAT.SYSTEM_DRAW;
    }

    MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Reports the position the player actually landed on, e.g. 4321 ms becomes 4.321 s.
            if (vOutput == null || mediaPlayer == null) return;
            vOutput.videoTimeUpdated(NormalVideoPlayerItem.this, (double)mediaPlayer.getCurrentPosition() / (double)1000);
        }
    };

    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            isPlaying = false;
            if (vOutput == null) return;
            vOutput.itemPlayToEnd(NormalVideoPlayerItem.this);
        }
    };

    void prepareDecoders() {
        // Preparation is asynchronous; once it is done, seeking to 0 fires onSeekComplete, so
        // vOutput gets an initial time.
        mediaPlayer.prepareAsync();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.seekTo(0);
            }
        });
    }

    @Override
    void load() {
        // The guard matters because a Thread can be started only once, and this one is created in
        // the constructor.
        if (isLoaded) return;
        isLoaded = true;
        updateTimeThread.start();
        prepareDecoders();
    }

    @Override
    void unload() {
    }

    @Override
    void play() {
        // isPlaying is set before the interrupt, so the woken thread sees it and starts polling at
        // once. Errors from start() are swallowed.
        isPlaying = true;
        try {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }catch (Exception e){

        }
        // wake the time update thread from its idle sleep
        updateTimeThread.interrupt();
    }

    @Override
    void seek(double seconds) {
        // Seconds are truncated to whole milliseconds, e.g. 2.0005 becomes 2000.
        int ms = (int)(seconds * 1000);
        try {
            mediaPlayer.seekTo(ms);
        }catch (Exception e){

        }
    }

    @Override
    void pause() {
        isPlaying = false;
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }catch (Exception e){
            LogSystem.e(TAG, "pause exception e = " + e);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        normalSurfaceView.requestRender();
    }

    Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // When idle, the thread sleeps up to 10 s. An interrupt from play() or
            // releaseResource() only leads back to the loop test.
            while (isLoaded) {
                if (!isPlaying) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // Exceptions from the position read are printed, including one after
                // releaseResource() has nulled mediaPlayer, and the loop carries on while isLoaded
                // holds.
                try {
                    dispatchCurTime(mediaPlayer.getCurrentPosition());
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    void dispatchCurTime(long curTime_ms){
        final double curTime = (double)curTime_ms / 1000.0;
        // The callback runs on mainHandler's thread, and vOutput is checked there, at delivery
        // time.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (vOutput == null) return;
                vOutput.videoTimeUpdated(NormalVideoPlayerItem.this, curTime);
            }
        });
    }
}
