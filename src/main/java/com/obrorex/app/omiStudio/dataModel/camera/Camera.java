/*
 * Declares what one camera offers: connection facts, a per-camera listener, refresh commands that
 * pull status, settings, info and setup values from the device, a setter per setting, mode
 * changes, and media listing, download and removal. CameraPreviewManager runs
 * updateAllCameraStatus before opening the live preview and treats a negative onDone result as
 * failure. Online, offline and thumbnail events reach CameraSystem's listeners instead of
 * CameraListener.
 */
package com.obrorex.app.omiStudio.dataModel.camera;

import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;

import java.util.List;

/**
 * One camera. Commands return 30000000 when queued and report later through their onDone; a
 * negative return means nothing was queued.
 */
public interface Camera {

    /**
     * Per-camera events: status, record time, mode and quaternion data. Online, offline,
     * status-updated and thumbnail events go to CameraSystem.CameraStatusListener instead.
     */
    void registerListener(CameraListener listener);
    void unregisterListener(CameraListener listener);

    /**
     * CameraPreviewManager checks this before anything else and sends the user to the system Wi-Fi
     * settings when it is false.
     */
    boolean isOnline();
    String getCameraName();
    String getID();
    String getSsid();
    String getSsidPassword();
    String getRtspPath();
    String getFwVersion();

    /**
     * The data then arrives through CameraListener.cameraReceiveQuaternionsData as a double array.
     */
    int setShouldReceiveQuaternionsData(boolean on);
    void restartNotifySocket();

    // status refresh
    int syncToCurTime(CameraDefines.CameraGeneraOnDone onDone);
    /**
     * Runs before the live preview opens; a negative result in onDone makes CameraPreviewManager
     * show a command-failed alert instead of starting the preview.
     */
    int updateAllCameraStatus(CameraDefines.CameraGeneraOnDone onDone);
    int updateSettingValues(CameraDefines.CameraGeneraOnDone onDone);
    int updateCameraInfos(CameraDefines.CameraGeneraOnDone onDone);
    int updateSetupValues(CameraDefines.CameraGeneraOnDone onDone);

    // settings
    CameraDefines.ST_CAMERA_EV getEv();
    CameraDefines.ST_WB getWb();
    CameraDefines.ST_PHOTO_TIMER getPhotoTimer();
    CameraDefines.ST_PHOTO_LIFELOG_INTERVAL getPhotoLifelogInterval();
    CameraDefines.ST_VIDEO_LIFELOG_INTERVAL getVideoLifelogInterval();
    CameraDefines.ST_VIDEO_LIFELOG_DURATION getVideoLifelogDuration();
    CameraDefines.ST_CAMERA_HDR getHdr();
    CameraDefines.ST_VIDEO_TIMELAPSE getVideoTimelapse();
    CameraDefines.ST_CAMERA_ISO getISO();
    CameraDefines.ST_POWEROFF_SETTING getPowerSetting();
    boolean getSoundIndicator();
    boolean isSlowCard();
    double getPreviewCenterX();
    double getPreviewCenterY();
    double getPreviewCenterRadious();

    int resetCameraSettings(CameraDefines.CameraGeneraOnDone onDone);
    int pressShutter(CameraDefines.CameraGeneraOnDone onDone);
    int setIso(CameraDefines.ST_CAMERA_ISO iso, CameraDefines.CameraGeneraOnDone onDone);
    int setEv(CameraDefines.ST_CAMERA_EV ev, CameraDefines.CameraGeneraOnDone onDone);
    int setWb(CameraDefines.ST_WB wb, CameraDefines.CameraGeneraOnDone onDone);
    int setPhotoTimer(CameraDefines.ST_PHOTO_TIMER pt, CameraDefines.CameraGeneraOnDone onDone);
    int setPhotoLifelogInterval(CameraDefines.ST_PHOTO_LIFELOG_INTERVAL pli, CameraDefines.CameraGeneraOnDone onDone);
    int setVideoLifelogInterval(CameraDefines.ST_VIDEO_LIFELOG_INTERVAL vli, CameraDefines.CameraGeneraOnDone onDone);
    int setVideoLifelogDuration(CameraDefines.ST_VIDEO_LIFELOG_DURATION vld, CameraDefines.CameraGeneraOnDone onDone);
    int setVideoTimelapse(CameraDefines.ST_VIDEO_TIMELAPSE vt, CameraDefines.CameraGeneraOnDone onDone);
    int setHdr(CameraDefines.ST_CAMERA_HDR hdr, CameraDefines.CameraGeneraOnDone onDone);
    int setPowerSaving(CameraDefines.ST_POWEROFF_SETTING ps, CameraDefines.CameraGeneraOnDone onDone);
    int setSoundIndicator(boolean on, CameraDefines.CameraGeneraOnDone onDone);
    int setSsid(String ssid, String password, CameraDefines.CameraGeneraOnDone onDone);
    int formatSd(CameraDefines.CameraGeneraOnDone onDone);
    int toFactoryDefault(CameraDefines.CameraGeneraOnDone onDone);
    int startFwUpdate(CameraDefines.CameraGeneraOnDone onDone);

    // mode and status
    int enterPlaybackMode(CameraDefines.CameraGeneraOnDone onDone);
    int leavePlaybackMode(CameraDefines.CameraGeneraOnDone onDone);
    int setCameraMode(CameraDefines.ST_CAMERA_MODE mode, CameraDefines.CameraGeneraOnDone onDone);
    int setLifelogMode(CameraDefines.ST_CAMERA_LIFELOG_MODE mode, CameraDefines.CameraGeneraOnDone onDone);
    int startLifelog(CameraDefines.CameraGeneraOnDone onDone);
    CameraDefines.ST_CAMERA_MODE getCameraMode();
    CameraDefines.ST_CAMERA_STATUS getCameraStatus();
    CameraDefines.ST_CAMERA_LIFELOG_MODE getLifelogMode();
    CameraDefines.ST_CAMERA_BATTERY getBatteryStatus();
    int getFreeRecSec();
    int getFreeCapNum();
    long getRemainSpace();
    long getTotalSpace();
    /**
     * Only ST_SD_OK lets CameraPreviewManager open the preview; ST_SD_ERROR and ST_SD_REMOVED
     * choose the alert text.
     */
    CameraDefines.SD_CARD_STATUS getSdStatus();

    // medias
    int fetchAllMedias(CameraGetFileOnDone onDone);
    /**
     * Both batch downloads report through one MediaDownloadProgress; CameraMedia offers the same
     * per file with DownloadProgress.
     */
    int downloadPreFiles(List<CameraMedia> medias, MediaDownloadProgress progress);
    int downloadOriFiles(List<CameraMedia> medias, MediaDownloadProgress progress);
    void cancelAllDownloads();
    int removeMedias(List<CameraMedia> medias, CameraDefines.CameraGeneraOnDone onDone);

    interface CameraListener {
        void cameraStatusChanged(CameraDefines.ST_CAMERA_STATUS status);
        void cameraStatusRecordTimeChanged(int seconds);
        void cameraStatusModeChanged(CameraDefines.ST_CAMERA_MODE mode);
        void cameraReceiveQuaternionsData(double[] quaternions);
    }

    interface CameraGetFileOnDone {
        void onDone(int resultCode, List<CameraMedia> medias);
    }

    /**
     * Batch download progress. onDone gets 0 when all succeeded, 1 when some failed and -7 when
     * none succeeded, with the list of succeeded medias.
     */
    interface MediaDownloadProgress {
        /**
         * index and total place the current item in the batch; itemProgress is that item's
         * progress and totalProgress the whole batch's.
         */
        void onUpdate(int index, int total, float itemProgress, float totalProgress);
        void onDone(int result, List<CameraMedia> succeeded);
    }
}
