/*
 * All six callbacks of CameraSystem.CameraStatusListener do nothing here, so a subclass registered
 * with CameraSystem.registerListener ignores every event it does not override.
 */
package com.obrorex.app.omiStudio.dataModel.camera;

import android.graphics.Bitmap;

/**
 * Listener with empty callbacks, so users override only the events they need.
 */
public class SimpleCameraStatusListener implements CameraSystem.CameraStatusListener {

    @Override
    public void detectCameraOnline(Camera camera) {
    }

    @Override
    public void detectCameraOffline(Camera camera) {
    }

    @Override
    public void cameraStatusUpdated() {
    }

    @Override
    public void camerathumbnailLoaded(CameraMedia media, Bitmap thumbnail) {
    }

    @Override
    public void cameraOriThumbnailLoaded(CameraMedia media, Bitmap oriThumbnail) {
    }

    /**
     * Called when the ori thumbnail load reports a nonzero result code.
     */
    @Override
    public void cameraOriThumbnailLoadFailed(CameraMedia media, int errorCode) {
    }
}
