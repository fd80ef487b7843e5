package com.obrorex.app.omiStudio.dataModel.camera;

import android.graphics.Bitmap;

/**
 * Lets the camera implementation hand its events to the CameraSystem listeners. Called on the
 * main thread.
 */
public class CameraModuleAccessor {

    /**
     * A failed load reports a null thumbnail; the cells then keep their placeholder.
     */
    public static void handleCamerathumbnailResult(CameraMedia media, Bitmap thumbnail, int resultCode) {
        for (CameraSystem.CameraStatusListener l : CameraSystem.currentListeners()) {
            l.camerathumbnailLoaded(media, thumbnail);
        }
    }

    public static void handleCameraOriThumbnailResult(CameraMedia media, Bitmap oriThumbnail, int resultCode) {
        for (CameraSystem.CameraStatusListener l : CameraSystem.currentListeners()) {
            if (resultCode == 0) {
                l.cameraOriThumbnailLoaded(media, oriThumbnail);
            } else {
                l.cameraOriThumbnailLoadFailed(media, resultCode);
            }
        }
    }

    public static void notifyCameraStatusUpdated() {
        for (CameraSystem.CameraStatusListener l : CameraSystem.currentListeners()) {
            l.cameraStatusUpdated();
        }
    }
}
