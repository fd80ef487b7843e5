/*
 * Describes one file on the camera and its local copies: remote paths used for removal, size, time
 * and type, bitmaps loaded on request, and per-file downloads of the pre and ori files reported
 * through DownloadProgress. loadImageAndIncRef pairs with decImageRef and
 * loadOriThumbnailAndIncRef with decOriThumbnailRef.
 */
package com.obrorex.app.omiStudio.dataModel.camera;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * One file on the camera. Thumbnail results arrive through the CameraSystem listeners; local
 * file paths are "" until downloaded.
 */
public interface CameraMedia {

    String getName();
    String getFilePath();
    String getRemovePath();
    String getEyeRemovePath();
    String getSubRemovePath();

    long getFileSize();
    Date getTime();
    CAMERA_MIDIA_TYPE getMediaType();
    int getGroupIndex();
    boolean isLastLongVideo();
    boolean isVideo();
    boolean isPhoto();

    Bitmap getThumbnail();
    int loadThumbnail();
    void deQueueLoadThumbnail();
    void unloadThumbnail();
    int loadImageAndIncRef();
    void decImageRef();
    Bitmap getImage();
    /**
     * A failed ori thumbnail load reaches the CameraSystem listeners as
     * cameraOriThumbnailLoadFailed with its nonzero code; a zero code delivers the bitmap.
     */
    int loadOriThumbnailAndIncRef();
    void decOriThumbnailRef();
    Bitmap getOriThumbnail();

    String getEyeFile();
    String getPreFile();
    String getOriFile();
    int downloadAllOriFiles(DownloadProgress downloadProgress);
    int downloadPreFiles(DownloadProgress downloadProgress);
    void cancelAllDownloads();
    void removeAllSavedFiles();

    // seconds
    double getValidateStartTime();
    double getEstimatedDuration();
    double getMaxValidateDuration();
    double getEyeFileOffsetTime();

    enum CAMERA_MIDIA_TYPE {
        MEDIA_TYPE_VIDEO,
        MEDIA_TYPE_PHOTO,
        MEDIA_TYPE_TIMELAPESE_VIDEO,
        MEDIA_TYPE_LIFELOG_PHOTO,
        MEDIA_TYPE_LIFELOG_VIDEO
    }

    interface DownloadProgress {
        void onUpdate(float progress);
        void onDone(int result, CameraMedia media);
    }
}
