// Stand-in for MediaPlayer of the media player library the app imports (no registry serves it): hands on to android.media.MediaPlayer.
package com.obrorex.player.mediaplayer;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;

/**
 * As in the library, setDataSource opens the source at once, so the video size and duration are
 * known right after it; prepareAsync then reports onPrepared (or onError when the source could
 * not be opened) through the main looper.
 */
public class MediaPlayer {
    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    private final android.media.MediaPlayer player = new android.media.MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean opened;
    private boolean released;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    public MediaPlayer() {
        player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                if (onCompletionListener != null) onCompletionListener.onCompletion(MediaPlayer.this);
            }
        });
        player.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(android.media.MediaPlayer mp) {
                if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete(MediaPlayer.this);
            }
        });
        player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                return onErrorListener != null && onErrorListener.onError(MediaPlayer.this, what, extra);
            }
        });
        player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                return onInfoListener != null && onInfoListener.onInfo(MediaPlayer.this, what, extra);
            }
        });
    }

    public void setDataSource(UriSource source) throws IOException {
        player.setDataSource(source.getContext(), source.getUri());
        player.prepare();
        opened = true;
    }

    public void prepareAsync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) return;
                if (!opened) {
                    if (onErrorListener != null) onErrorListener.onError(MediaPlayer.this, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                } else if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(MediaPlayer.this);
                }
            }
        });
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    public void setVolume(float volume) {
        player.setVolume(volume, volume);
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    public void release() {
        released = true;
        player.release();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }
}
