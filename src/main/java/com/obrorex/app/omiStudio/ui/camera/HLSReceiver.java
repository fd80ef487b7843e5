/*
 * Reads a stream of JPEG frames from the camera over one HTTP connection on a background thread,
 * and hands each decoded Bitmap to the listener on the main thread. start() spawns the reader
 * thread once, and stop() clears the flag the read loop polls, then disconnects. The loop cuts
 * complete frames out of a growing byte buffer using the JPEG start and end markers, and keeps any
 * trailing partial frame for the next read. The flag, connection and buffer are shared between the
 * caller's thread and the reader thread.
 */
package com.obrorex.app.omiStudio.ui.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.STCameraValues;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HLSReceiver implements STCameraValues {
    HLSReceiverListener listener;

    /**
     * Prevents a second reader thread; the read loop also checks it after each read, so clearing
     * it ends the loop.
     */
    boolean isStarted = false;
    Handler mainHandler;

    HttpURLConnection httpURLConnection = null;
    /**
     * Collects bytes across reads until an end marker arrives; after each frame it keeps only the
     * bytes that follow that marker.
     */
    ByteArrayOutputStream receivedData;


    HLSReceiver(HLSReceiverListener l){
        listener = l;
        mainHandler = new Handler(Looper.getMainLooper());
        receivedData = new ByteArrayOutputStream();

    }

    void start(){
        if(isStarted){
            return;
        }
        isStarted = true;

        //photo 360 receive stream
        new Thread(connectionRunnable).start();
    }

    void stop(){
        if(!isStarted){
            return;
        }
        isStarted = false;
        if(httpURLConnection != null){
            httpURLConnection.disconnect();
        }
    }

    private Runnable connectionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // CAMERA_IP comes from STCameraValues; frames are read from port 8192 on that
                // host.
                URL url = new URL("http://" + CAMERA_IP + ":8192");
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                httpURLConnection.setRequestProperty("Keep-Alive", "header");

                // JPEG start-of-image (FF D8) and end-of-image (FF D9) markers.
                byte SOI[] = {(byte)Integer.parseInt("FF",16),(byte)Integer.parseInt("D8",16)};
                byte EOI[] = {(byte)Integer.parseInt("FF",16),(byte)Integer.parseInt("D9",16)};
                int chunkSize = 20*1024;
                InputStream in = httpURLConnection.getInputStream();
                byte buffer[] = new byte[chunkSize];
                while(isStarted){
                    int readSize = in.read(buffer);
                    if(readSize<0){
                        break;
                    }
                    receivedData.write(buffer,0,readSize);
                    byte byteDates[] = receivedData.toByteArray();
                    int endIndex = -1;
                    // Scanning backward means the last complete frame in the buffer wins, and
                    // earlier frames from the same batch are dropped. endIndex points at the D9
                    // byte, e.g. markers at 7 and 8 give endIndex 8.
                    for(int i=(byteDates.length-2);i>=0;i--){
                        if(byteDates[i] == EOI[0] && byteDates[i+1] == EOI[1]){
                            endIndex = i + 1;
                            break;
                        }
                    }
                    if(endIndex>=0){
                        //get SOI
                        int startIndex = -1;
                        // Bytes after the end marker belong to the next frame, so they go back
                        // into the emptied buffer before this frame is decoded.
                        receivedData.reset();
                        if((endIndex+1)<byteDates.length){
                            receivedData.write(byteDates,endIndex+1,byteDates.length-(endIndex+1));
                        }
                        // Starting at endIndex-2 skips the end marker itself; with SOI at 2 and
                        // endIndex 8, the copied frame is 8-2+1 = 7 bytes with both markers
                        // included.
                        for(int i=(endIndex-2);i>=0;i--){
                            if(byteDates[i] == SOI[0] && byteDates[i+1] == SOI[1]){
                                startIndex = i;
                                break;
                            }
                        }
                        if(startIndex>=0){
                            //fill data
                            byte[] imageData = new byte[endIndex-startIndex + 1];
                            System.arraycopy(byteDates,startIndex,imageData,0,imageData.length);
                            Bitmap bmp = BitmapFactory.decodeByteArray(imageData,0,imageData.length);
                            // Data that fails to decode yields null and is skipped without
                            // notifying the listener.
                            if(bmp!=null){
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.receivedHlsImage(bmp);
                                    }
                                });
                            }
                        }
                     }
                }
            } catch (Exception e) {
                Log.e("ss","e:" + e.toString());
                e.printStackTrace();
            }
            // Runs at end of stream, after stop(), or after an exception, leaving the buffer empty
            // for the next start().
            if(httpURLConnection != null){
                httpURLConnection.disconnect();
            }
            receivedData.reset();
        }
    };

    interface HLSReceiverListener{
        public void receivedHlsImage(Bitmap bitmap);
    }
}
