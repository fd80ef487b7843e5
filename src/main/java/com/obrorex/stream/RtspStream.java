/*
 * Runs one native RTSP session at a time through static state. startRtspStream stores the listener
 * and the non-zero native handle, and stopRtspStream clears both. imageReceived hands each frame
 * and its timestamp to the listener on the main thread.
 */
package com.obrorex.stream;

import android.os.Handler;
import android.os.Looper;

public class RtspStream {

    public interface RtspStreamListener{
        void imageReceived(byte[] image,long curImageTimeMS);
    }

    private static RtspStreamListener listener;
    private static Handler mainHandler;
    private static long nativeRtspStream = 0;

    private static native long startRtspStream(String url);
    private static native void stopRtspStream(long nativeHandle);
    private static native long getCurSystemMs();

    public static long getCurrentSystenMs(){
        return getCurSystemMs();
    }

    public static void startRtspStream(String url,RtspStreamListener aListener){
        // A non-zero handle means a stream is already running, so a second start is ignored and
        // the first URL and listener stay in effect.
        if(nativeRtspStream != 0){
            return;
        }

        listener = aListener;

        nativeRtspStream = startRtspStream(url);

        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void stopRtspStream(){
        if(nativeRtspStream == 0){
            return;
        }

        // The listener is cleared before the native stop, so frames already posted to the main
        // thread are dropped when they run.
        listener = null;

        stopRtspStream(nativeRtspStream);
        nativeRtspStream = 0;
    }



    protected static void imageReceived(final byte[] image,final long curImageTimeMS){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This check is what makes frames that were posted before a stop harmless.
                if(listener !=  null){
                    listener.imageReceived(image,curImageTimeMS);
                }
            }
        });

    }
}
