package com.obrorex.app.omiStudio.dataModel.camera;

import android.content.Context;
import android.graphics.Bitmap;

import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraAliveManager;

import java.util.ArrayList;

/**
 * Entry of the camera model. startup creates the camera through the alive manager and starts
 * watching for it; online, offline, status and thumbnail events reach the registered listeners on
 * the main thread.
 */
public class CameraSystem {

    static CameraAliveManager aliveManager;
    static ArrayList<CameraStatusListener> listeners = new ArrayList<>();

    public static void startup(Context context) {
        aliveManager = new CameraAliveManager(context);
        aliveManager.start(new CameraAliveManager.CameraAliveListener() {
            @Override
            public void detectCameraOnline(Camera camera) {
                for (CameraStatusListener l : currentListeners()) {
                    l.detectCameraOnline(camera);
                }
            }

            @Override
            public void detectCameraOffline(Camera camera) {
                for (CameraStatusListener l : currentListeners()) {
                    l.detectCameraOffline(camera);
                }
            }
        });
    }

    public static Camera getCamera() {
        return aliveManager.getCamera();
    }

    public static void registerListener(CameraStatusListener listener) {
        listeners.add(listener);
    }

    public static void unregisterListener(CameraStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Marks the camera offline now and pauses the online check for the given seconds, for example
     * while the camera restarts its Wi-Fi.
     */
    public static void forceCameraOfflineAndWait(int seconds) {
        aliveManager.forceCameraOfflineAndWait(seconds);
    }

    // A listener may unregister itself while being called, so callbacks walk a copy.
    static ArrayList<CameraStatusListener> currentListeners() {
        return new ArrayList<>(listeners);
    }

    public interface CameraStatusListener {
        void detectCameraOnline(Camera camera);
        void detectCameraOffline(Camera camera);
        void cameraStatusUpdated();
        void camerathumbnailLoaded(CameraMedia media, Bitmap thumbnail);
        void cameraOriThumbnailLoaded(CameraMedia media, Bitmap oriThumbnail);
        void cameraOriThumbnailLoadFailed(CameraMedia media, int errorCode);
    }
}
