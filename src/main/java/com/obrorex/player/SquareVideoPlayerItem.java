/*
 * Plays a video file with the project's MediaPlayer onto a GLNormalSurfaceView's SurfaceTexture,
 * asking the view to redraw for each new frame. The constructor connects player, Surface and
 * listeners and reads size and duration. load() begins asynchronous preparation and then starts a
 * thread that, while isPlaying is set, reads the position every 30 ms and posts it in seconds
 * through mainHandler. Seek completion and end of playback reach vOutput directly.
 * releaseResource() clears the shared flags, wakes the thread and frees the player.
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

public class SquareVideoPlayerItem extends AVPlayerItem implements SurfaceTexture.OnFrameAvailableListener {
    static final String TAG = "SquareVideoPlayerItem";
    String filePath;
    Thread updateTimeThread;
    GLNormalSurfaceView squareSurfaceView;

    SurfaceTexture surfaceTexture;
    Surface surface;

    MediaPlayer mediaPlayer;

    public SquareVideoPlayerItem(String fp, GLNormalSurfaceView view) {
        filePath = fp;
        squareSurfaceView = view;
        isPlaying = false;

        surfaceTexture = view.getSurfaceTexture();
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(surface);

        mediaPlayer.setScreenOnWhilePlaying(true);
        // An IOException from setDataSource is only logged, and construction continues.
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
        // Milliseconds become seconds, e.g. 12500 gives 12.5.
        duration = (double)mediaPlayer.getDuration() / 1000.0;

        // Started in load(), once isLoaded is set, since the thread runs only while it is.
        updateTimeThread = new Thread(updateTimeRunnable);
    }

    @Override
    void releaseResource() {
        // isLoaded is cleared before the interrupt, so the time thread wakes, fails its loop test
        // and exits.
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
            // Sends the actual landed position in seconds, e.g. 4321 ms becomes 4.321.
            if (vOutput == null || mediaPlayer == null) return;
            vOutput.videoTimeUpdated(SquareVideoPlayerItem.this, (double)mediaPlayer.getCurrentPosition() / (double)1000);
        }
    };

    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            isPlaying = false;
            if (vOutput == null) return;
            vOutput.itemPlayToEnd(SquareVideoPlayerItem.this);
        }
    };

    void prepareDecoders() {
        // When preparation finishes, seekTo(0) triggers onSeekComplete, so vOutput receives a
        // starting time.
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
        // Loading only once keeps the single Thread from being started twice, which Thread does
        // not allow.
        if (isLoaded) return;
        isLoaded = true;
        prepareDecoders();
        updateTimeThread.start();
    }

    @Override
    void unload() {
    }

    @Override
    void play() {
        // isPlaying is set before the interrupt, so the woken thread polls at once instead of
        // sleeping again.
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
        // Truncates to whole milliseconds, e.g. 2.0005 s becomes 2000.
        int ms = (int)(seconds * 1000);
        try {
            mediaPlayer.seekTo(ms);
        }catch (Exception e){

        }
    }

    @Override
    void pause() {
        isPlaying = false;
        // isPlaying() is called outside the try, so only errors from pause() are swallowed.
        if (mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        squareSurfaceView.requestRender();
    }

    Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            while (isLoaded) {
                // The idle sleep lasts up to 10 s, and play() or releaseResource() interrupts it
                // early.
                if (!isPlaying) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // Reading the field once means the null check and the position call use the same
                // reference. Once releaseResource() nulls it, the loop stops.
                MediaPlayer mp = mediaPlayer;
                if (mp == null) break;
                try {
                    dispatchCurTime(mp.getCurrentPosition());
                } catch (Exception e) {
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
        // Example: 1500 ms is delivered as 1.5. vOutput is checked on mainHandler's thread, at
        // delivery time.
        final double curTime = (double)curTime_ms / 1000.0;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (vOutput == null) return;
                vOutput.videoTimeUpdated(SquareVideoPlayerItem.this, curTime);
            }
        });
    }
}
