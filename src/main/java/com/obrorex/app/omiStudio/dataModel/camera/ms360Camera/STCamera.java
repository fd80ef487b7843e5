/*
 * Keeps a local mirror of a networked 360 camera's settings, status, storage and media list, and
 * drives the camera through queued get/set commands on the shared STCameraCmdManager, whose
 * callbacks update the cached fields and then report a result code to the caller. Push events from
 * STCameraNotifyManager arrive through the listener methods at the end and are forwarded to the
 * registered CameraListeners. setAlive starts the notify manager and a timer whose ticks are
 * posted to the main thread, where they poll full status and watch the quaternion stream. Fetching
 * the media list and downloading files need playback mode, which setCameraMode sets by polling
 * status until the camera reports it. Downloads and removals each run one item at a time, using
 * shared index and queue fields that persist between callbacks.
 */
package com.obrorex.app.omiStudio.dataModel.camera.ms360Camera;

import android.os.Handler;
import android.os.Looper;

import com.obrorex.BasicResultCodes;
import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.app.omiStudio.dataModel.camera.CameraModuleAccessor;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.media.CameraFileInfo;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.media.STCameraGroupVideo;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.media.STCameraPhoto;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.media.STCameraVideo;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.media.XmlFileParser;
import com.obrorex.log.LogSystem;
import com.obrorex.util.StrUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class STCamera implements Camera, STCameraValues, BasicResultCodes, STCameraNotifyManager.STCameraNotifyListener {

    final static String TAG = "STCamera";

    /**
     * True while the camera is reachable. setAlive changes it, and it gates the periodic checks
     * and the notify-socket restart; isOnline returns it.
     */
    boolean alive = false;
    /**
     * Created when going alive and cancelled and nulled when going offline, so at most one
     * periodic timer exists at a time.
     */
    Timer checkStatudTimer = null;
    /**
     * Set through setShouldReceiveQuaternionsData; while true, checkQdataReceiving watches for the
     * quaternion stream stalling.
     */
    boolean shouldReceiveQuaternionsData = false;
    /**
     * Time of the last periodic full-status poll. When it is null the next check polls, and a
     * failed poll sets it back to null so the next tick retries.
     */
    Date latestNotifyAllStatusTime = null;
    /**
     * Refreshed when quaternion data arrives, when the stream is switched on and when a stall
     * restart is issued; checkQdataReceiving compares it with now against a 3000 ms limit.
     */
    Date latestQDataReceiveTime;

    /**
     * Taken from the MAC tag of the camera-id reply; a different value resets the fetch indices
     * and resyncs the clock.
     */
    String cameraId;
    String ssid;
    String ssidPassword;
    String fwVersion;

    /**
     * Preview circle in preview units, filled by updatePreviewRadiousInfos; all three start at 400
     * until the camera reports its own values.
     */
    double previewCenterX;
    double previewCenterY;
    double previewCenterRadious;

    /**
     * Cached settings and status with defaults until the first refresh; the getters return these
     * cached values without asking the camera.
     */
    CameraDefines.ST_CAMERA_EV ev = CameraDefines.ST_CAMERA_EV.ST_EV_00;
    CameraDefines.ST_WB wb = CameraDefines.ST_WB.ST_WB_AUTO;
    CameraDefines.ST_PHOTO_TIMER photoTimer = CameraDefines.ST_PHOTO_TIMER.ST_PT_OFF;
    CameraDefines.ST_PHOTO_LIFELOG_INTERVAL photoLifelogInterval = CameraDefines.ST_PHOTO_LIFELOG_INTERVAL.ST_PLI_30SEC;
    CameraDefines.ST_VIDEO_LIFELOG_INTERVAL videoLifelogInterval = CameraDefines.ST_VIDEO_LIFELOG_INTERVAL.ST_VLI_3MIN;
    CameraDefines.ST_VIDEO_LIFELOG_DURATION videoLifelogDuration = CameraDefines.ST_VIDEO_LIFELOG_DURATION.ST_VLD_5SEC;
    CameraDefines.ST_CAMERA_HDR hdr = CameraDefines.ST_CAMERA_HDR.ST_HDR_OFF;
    CameraDefines.ST_VIDEO_TIMELAPSE videoTimelapse = CameraDefines.ST_VIDEO_TIMELAPSE.ST_TIMELAPSE_1SEC;
    CameraDefines.ST_CAMERA_ISO iso = CameraDefines.ST_CAMERA_ISO.ST_IOS_AUTO;
    CameraDefines.SD_CARD_STATUS sdStatus = CameraDefines.SD_CARD_STATUS.ST_SD_OK;
    CameraDefines.ST_POWEROFF_SETTING powerSaving = CameraDefines.ST_POWEROFF_SETTING.ST_POWER_3MIN;
    CameraDefines.ST_CAMERA_MODE curCameraMode = CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_RECORD;
    CameraDefines.ST_CAMERA_STATUS curCameraStatus = CameraDefines.ST_CAMERA_STATUS.ST_CAMERA_STATUS_STANDBY;
    CameraDefines.ST_CAMERA_LIFELOG_MODE lifelogMode = CameraDefines.ST_CAMERA_LIFELOG_MODE.ST_CAMERA_LIFELOG_REGULAR;
    CameraDefines.ST_CAMERA_BATTERY batteryStatus = CameraDefines.ST_CAMERA_BATTERY.ST_CAMERA_BATTERY_FULL;
    /**
     * Receivers of status, mode, record-time and quaternion pushes from the notify callbacks.
     */
    ArrayList<CameraListener> listeners;
    /**
     * Filled from the FREE_SPACE reply as remaining/total; updateWhenAlive treats them as bytes
     * when it logs gigabytes, and formatSd sets remainSpace to totalSpace.
     */
    long remainSpace;
    long totalSpace;
    /**
     * Counts taken from the all-status reply and returned as reported by getFreeCapNum and
     * getFreeRecSec.
     */
    int freePicNum;
    int freeRecTime;
    /**
     * Media list built newest first by doFetchAllFileCmd. A successful fetch and formatSd clear
     * it, and removeNextMedia drops each media once the camera confirms its removal.
     */
    List<CameraMedia> cameraMedias;
    /**
     * Video group still collecting parts while a fetch walks the files; it is null whenever no
     * group is open.
     */
    STCameraGroupVideo latestGroupVideo = null;
    int expectFetchMediaCount;
    /**
     * Set when a mode change starts from playback mode; cleared once a status poll confirms the
     * target mode.
     */
    boolean isLeavingPlaybackMode;
    /**
     * Set to true once a status poll confirms that playback mode has been entered.
     */
    boolean isNeedUpdateFileCount;
    boolean soundIndicator;
    boolean slowCard;

    /**
     * Handler bound to the main looper; timer ticks and the delayed status polls of setCameraMode
     * are posted through it, so they run on the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared command manager. Each get or set is queued, and its callback fires later with a
     * result code; callers here treat 0 as success, while a few accept any non-negative code.
     */
    STCameraCmdManager cmdMng;
    /**
     * Notify manager created with this instance as its listener; setAlive starts and stops it.
     */
    STCameraNotifyManager notifyMng;

    /**
     * Download batch state: the index of the item in progress (-1 before the first), retries used
     * on the current item, the result handed to progress.onDone, and whether preview or original
     * files are wanted.
     */
    int curDownloadIdx;
    int retryDownloadCount;
    int downloadResult;
    boolean isDownloadingPre;
    /**
     * Batch being downloaded; while it is non-empty, new download requests are refused with
     * ERR_SYSTEM_BUSY.
     */
    List<CameraMedia> queueDownloadMedias;
    /**
     * Removal queue, consumed from the front by removeNextMedia.
     */
    List<CameraMedia> queueRemooveMedias;
    List<CameraMedia> downloadSuccessMedias;
    Camera.MediaDownloadProgress downloadProgress;
    /**
     * Callback for the current removal batch; it is nulled right after it fires so it runs at most
     * once per batch.
     */
    CameraDefines.CameraGeneraOnDone onRemoveMediaOnDone;

    /**
     * Fetch range indices, reset to -1 when the camera's MAC changes or the card is formatted.
     */
    int curFetchStartIdx;
    int curFetchEndIdx;
    int totalMediasInCamera;

    STCamera() {
        // The command manager is bound to this instance before any command can be queued; the
        // notify manager is created here but only started by setAlive.
        cmdMng = STCameraCmdManager.getManager();
        cmdMng.init(this);
        notifyMng = new STCameraNotifyManager(this);

        // The media, download and listener lists start empty. The removal queue is only assigned
        // by removeMedias.
        cameraMedias = new ArrayList<>();
        queueDownloadMedias = new ArrayList<>();
        downloadSuccessMedias = new ArrayList<>();
        listeners = new ArrayList<>();

        // All three preview values start at 400 through a chained assignment.
        previewCenterX =
        previewCenterY =
            previewCenterRadious = 400;

        slowCard = false;

        shouldReceiveQuaternionsData = false;
    }

    /**
     * Queues the full initial refresh: clock, storage, MAC, Wi-Fi, card speed and status, setup
     * and setting values, preview circle and, last, full status. Only the status request carries a
     * callback, so onDone follows that reply, and nothing here waits on the earlier replies.
     * onDone is invoked directly, so it must not be null.
     */
    void updateWhenAlive(CameraDefines.CameraGeneraOnDone onDone) {
        syncToCurTime(null);
        updateStorageInfo(null);
        updateMacInfo(null);
        updateWifiInfo(null);
        updateSdCardRate();
        updateSdCardStatus();
        updateSetupValues(null);
        updateSettingValues(null);
        updatePreviewRadiousInfos();
        updateAllCameraStatus(new CameraDefines.CameraGeneraOnDone() {
            @Override
            public void onDone(int resultCode) {
                // A camera found in playback mode is switched back to record mode, and onDone then
                // reports the result of that mode change instead of the status result.
                if (resultCode == 0 && curCameraMode == CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_PLAYBACK) {
                    setCameraMode(CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_RECORD, onDone);
                }else {
                    onDone.onDone(resultCode);
                }

                // Camera info goes to the analytics tracker after onDone has been called; any
                // exception while building or sending it is swallowed.
                try {
                    JSONObject json = new JSONObject();
                    if (sdStatus == CameraDefines.SD_CARD_STATUS.ST_SD_OK) {
                        // Bytes to gigabytes: for example 16106127360 / (1024 × 1024 × 1024) =
                        // 15.0, so a card with 15 of 30 GB left is logged as 15.0G/30.0G.
                        double remain = (double) getRemainSpace()/(1024.0f*1024.0f*1024.0f);
                        double total = (double) getTotalSpace()/(1024.0f*1024.0f*1024.0f);
                        json.put("SD card status", String.format("%.1fG/%.1fG", remain, total));
                    }
                    else if (sdStatus == CameraDefines.SD_CARD_STATUS.ST_SD_REMOVED) {
                        json.put("SD card status", "removed");
                    }
                    else if (sdStatus == CameraDefines.SD_CARD_STATUS.ST_SD_ERROR) {
                        json.put("SD card status", "error");
                    }

                    // Reads slowCard as updateSdCardRate left it, which depends on whether the
                    // speed reply has arrived yet.
                    if (slowCard) {
                        json.put("slowCard", "slowCard");
                    }
                    if (fwVersion != null) {
                        json.put("FW version", fwVersion);
                    }
                    AppSystem.getMixpanel().track("Camera info", json);
                }
                catch (Exception e) {
                }
            }
        });
    }

    /**
     * Returns at once when the state is unchanged, so repeated calls never start a second notify
     * manager or timer. Going alive starts notifications and a timer that ticks first after 1000
     * ms and then every 3000 ms. Going offline stops both.
     */
    void setAlive(boolean _alive) {
        if (alive == _alive) {
            return;
        }

        alive = _alive;
        if (alive) {
            notifyMng.start();

            if (checkStatudTimer == null) {
                checkStatudTimer = new Timer();
                checkStatudTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the timer's own thread; posting to mainHandler
                        // makes onPeriodCheckStatus run on the main thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPeriodCheckStatus();
                            }
                        });
                    }
                }, 1000, 3000);
            }
        }else {
            notifyMng.stop();

            if (checkStatudTimer != null) {
                checkStatudTimer.cancel();
                checkStatudTimer = null;
            }
        }
    }

    /**
     * Each tick, roughly every 3 s while alive: a full-status poll when one is due, then the
     * quaternion stall check.
     */
    void onPeriodCheckStatus() {
        checkShouldNotifyAllStatus();
        checkQdataReceiving();
    }

    /**
     * Polls full status when none has been recorded yet or the last poll is more than 10000 ms
     * old. With ticks at 1 s, 4 s, 7 s, 10 s and 13 s, a poll at 1 s is next repeated at 13 s,
     * about every 12 s. The timestamp is set before the request, so ticks during an outstanding
     * poll do not queue another one. A negative result clears it for a retry on the next tick;
     * otherwise the module accessor is told that the status was updated.
     */
    void checkShouldNotifyAllStatus() {
        if (!alive) {
            return;
        }

        if (latestNotifyAllStatusTime == null ||
                new Date().getTime() - latestNotifyAllStatusTime.getTime() > 10000) {
            latestNotifyAllStatusTime = new Date();
            updateAllCameraStatus(new CameraDefines.CameraGeneraOnDone() {
                @Override
                public void onDone(int resultCode) {
                    if (resultCode < 0) {
                        latestNotifyAllStatusTime = null;
                    }else {
                        CameraModuleAccessor.notifyCameraStatusUpdated();
                    }
                }
            });
        }
    }

    /**
     * Acts only while alive, with quaternion data wanted and the camera in standby. After more
     * than 3000 ms without data it restarts the notify socket and asks for the stream again
     * (switch value 1). The timestamp is reset first, so the next attempt waits another 3000 ms.
     * It relies on latestQDataReceiveTime having been set by
     * setShouldReceiveQuaternionsData(true).
     */
    void checkQdataReceiving() {
        if (!alive) {
            return;
        }

        if (!shouldReceiveQuaternionsData) {
            return;
        }

        if (getCameraStatus() != CameraDefines.ST_CAMERA_STATUS.ST_CAMERA_STATUS_STANDBY) {
            return;
        }

        if (new Date().getTime() - latestQDataReceiveTime.getTime() > 3000) {
            latestQDataReceiveTime = new Date();

            restartNotifySocket();
            cmdMng.queueGetCmd(ST_CMD_QUATERNIONS_DATA_SWITCH, 1, null);
        }
    }


    //CameraInterfaces
    @Override
    public void registerListener(CameraListener listener) {
        // ArrayList allows duplicates: a listener added twice is notified twice, and each
        // unregister removes one occurrence.
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(CameraListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isOnline() {
        return alive;
    }

    @Override
    public String getCameraName() {
        // The camera's display name is its Wi-Fi SSID from updateWifiInfo, so it stays null until
        // that reply arrives.
        return ssid;
    }

    @Override
    public String getID() {
        return cameraId;
    }

    @Override
    public String getSsid() {
        return ssid;
    }

    @Override
    public String getSsidPassword() {
        return ssidPassword;
    }

    @Override
    public String getRtspPath() {
        // The stream address is built from the CAMERA_IP constant with a fixed path.
        return String.format("rtsp://%s/xxxx.mp4", CAMERA_IP);
    }

    @Override
    public int setShouldReceiveQuaternionsData(boolean on) {
        cmdMng.queueGetCmd(ST_CMD_QUATERNIONS_DATA_SWITCH, on ? 1 : 0, null);

        if (shouldReceiveQuaternionsData == on) {
            return 0;
        }

        shouldReceiveQuaternionsData = on;
        if (on) {
            latestQDataReceiveTime = new Date();
        }

        return 30000000;
    }

    @Override
    public void restartNotifySocket() {
        // Ignored while offline, because setAlive has stopped the notify manager.
        if (!alive) {
            return;
        }

        notifyMng.restart();
    }

    /**
     * Sets the camera clock with two chained commands: the date as yyyy-MM-dd, then the time as
     * HH:mm:ss, both formatted in the phone's default time zone. The time is only sent after the
     * date succeeds, and it is read again at that moment. A date failure reports its code and
     * stops there. onDone may be null.
     */
    @Override
    public int syncToCurTime(final CameraDefines.CameraGeneraOnDone onDone) {
        String s = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        cmdMng.queueSetCmd(ST_CMD_SET_DATE, s, new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, String.format("ST_CMD_SET_DATE failed: %d", resultCode));

                    if (onDone != null) {
                        onDone.onDone(resultCode);
                    }

                    return;
                }

                String s = new SimpleDateFormat("HH:mm:ss").format(new Date());
                cmdMng.queueSetCmd(ST_CMD_SET_TIME, s, new STCameraCmdManager.CmdSetOnDone() {
                    @Override
                    public void onDone(int resultCode) {
                        if (resultCode != 0) {
                            LogSystem.e(TAG, String.format("ST_CMD_SET_TIME failed: %d", resultCode));
                        }

                        if (onDone != null) {
                            onDone.onDone(resultCode);
                        }
                    }
                });
            }
        });

        // Like the other asynchronous methods here, returns the fixed constant 30000000 right
        // after queueing; the command's outcome reaches only the callback.
        return 30000000;
    }

    /**
     * Refreshes mode, free photo count, free recording time, battery and status from one reply.
     * Each XML entry's cmdId picks the field, and its status value is mapped through fromValue.
     * Entries with other ids are ignored, and fields missing from the reply keep their old values.
     * onDone receives the request's code even on failure.
     */
    @Override
    public int updateAllCameraStatus(final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueGetCmd(ST_CMD_ALL_CAMERA_STATUS, new STCameraCmdManager.CmdGetOnDone() {
            @Override
            public void onDone(int resultCode, String result) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, String.format("get all camera status failed: %d", resultCode));
                }else {
                    List<XmlResultParser.XmlResult> resultList = XmlResultParser.parseXml(result);
                    for (int i = 0; i < resultList.size(); i++) {
                        if (resultList.get(i).cmdId == ST_CMD_CAMERA_MODE) {
                            int v = resultList.get(i).status;
                            curCameraMode = CameraDefines.ST_CAMERA_MODE.fromValue(v);
                        }
                        else if (resultList.get(i).cmdId == ST_CMD_FREE_PIC_NUM) {
                            int v = resultList.get(i).status;
                            freePicNum = v;
                        }
                        else if (resultList.get(i).cmdId == ST_CMD_MAX_REC_TIME) {
                            int v = resultList.get(i).status;
                            freeRecTime = v;
                        }
                        else if (resultList.get(i).cmdId == ST_CMD_BATTERY_STATUS) {
                            int v = resultList.get(i).status;
                            batteryStatus = CameraDefines.ST_CAMERA_BATTERY.fromValue(v);
                        }
                        else if (resultList.get(i).cmdId == ST_CMD_CAMERA_STATUS) {
                            int v = resultList.get(i).status;
                            curCameraStatus = CameraDefines.ST_CAMERA_STATUS.fromValue(v);
                        }
                    }
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    /**
     * Same pattern for exposure, white balance, photo timer, lifelog interval and duration, HDR,
     * timelapse, ISO and lifelog mode; onDone receives the request's result code.
     */
    @Override
    public int updateSettingValues(final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueGetCmd(ST_CMD_ALL_CAMERA_SETTINGS, new STCameraCmdManager.CmdGetOnDone() {
            @Override
            public void onDone(int resultCode, String result) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, String.format("updateSettingValues failed: %d", resultCode));
                }

                List<XmlResultParser.XmlResult> resultList = XmlResultParser.parseXml(result);
                for (int i = 0; i < resultList.size(); i++) {
                    if (resultList.get(i).cmdId == ST_CMD_CAMERA_EV) {
                        int v = resultList.get(i).status;
                        ev = CameraDefines.ST_CAMERA_EV.fromValue(v);
                    }
                    else if (resultList.get(i).cmdId == ST_CMD_CAMERA_AWB) {
                        int v = resultList.get(i).status;
                        wb = CameraDefines.ST_WB.fromValue(v);
                    }
                    else if (resultList.get(i).cmdId == ST_CMD_PHOTO_TIMER) {
                        int v = resultList.get(i).status;
                        photoTimer = CameraDefines.ST_PHOTO_TIMER.fromValue(v);
                    }
                    else if (resultList.get(i).cmdId == ST_CMD_PHOTO_LIFELOG_INTERVAL) {
                        int v = resultList.get(i).status;
                        photoLifelogInterval = CameraDefines.ST_PHOTO_LIFELOG_INTERVAL.fromValue(v);
                    }
                    else if (resultList.get(i).cmdId == ST_CMD_VIDEO_LIFELOG_INTERVAL) {
                        int v = resultList.get(i).status;
                        videoLifelogInterval = CameraDefines.ST_VIDEO_LIFELOG_INTERVAL.fromValue(v);
                    }
                    else if (resultList.get(i).cmdId == ST_CMD_VIDEO_LIFELOG_DURATION) {
                        int v = resultList.get(i).status;
                        videoLifelogDuration = CameraDefines.ST_VIDEO_LIFELOG_DURATION.fromValue(v);
                    }
                    else if (resultList.get(i).cmdId == ST_CMD_CAMERA_HDR) {
                        int v = resultList.get(i).status;
                        hdr = CameraDefines.ST_CAMERA_HDR.fromValue(v);
                    }
                    else if (resultList.get(i).cmdId == ST_CMD_TIMELAPSE_TIME) {
                        int v = resultList.get(i).status;
                        videoTimelapse = CameraDefines.ST_VIDEO_TIMELAPSE.fromValue(v);
                    }
                    else if (resultList.get(i).cmdId == ST_CMD_GET_ISO) {
                        int v = resultList.get(i).status;
                        iso = CameraDefines.ST_CAMERA_ISO.fromValue(v);
                    }
                    else if (resultList.get(i).cmdId == ST_CMD_LIFELOG_MODE) {
                        int v = resultList.get(i).status;
                        lifelogMode = CameraDefines.ST_CAMERA_LIFELOG_MODE.fromValue(v);
                    }
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    /**
     * Chains the storage, MAC and Wi-Fi refreshes. A non-zero code at any step is reported and
     * skips the remaining steps. The last step hands onDone straight to updateWifiInfo, so onDone
     * fires once in every path.
     */
    @Override
    public int updateCameraInfos(final CameraDefines.CameraGeneraOnDone onDone) {
        updateStorageInfo(new CameraDefines.CameraGeneraOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode != 0) {
                    if (onDone != null) {
                        onDone.onDone(resultCode);
                    }

                    return;
                }

                updateMacInfo(new CameraDefines.CameraGeneraOnDone() {
                    @Override
                    public void onDone(int resultCode) {
                        if (resultCode != 0) {
                            if (onDone != null) {
                                onDone.onDone(resultCode);
                            }

                            return;
                        }

                        updateWifiInfo(onDone);
                    }
                });
            }
        });

        return 30000000;
    }

    /**
     * Sends the record command with value 0, which the code treats as a toggle. On a non-negative
     * result in record or timelapse mode, the cached status flips between standby and recording
     * without waiting for a poll. In other modes the status is left to the notify events or the
     * next poll.
     */
    @Override
    public int pressShutter(final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_RECORD, 0, new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode < 0) {
                    LogSystem.e(TAG, String.format("ST_CMD_RECORD failed: %d", resultCode));
                }
                else {
                    if (curCameraMode == CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_RECORD ||
                            curCameraMode == CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_TIMELAPSE) {
                        if (curCameraStatus == CameraDefines.ST_CAMERA_STATUS.ST_CAMERA_STATUS_STANDBY) {
                            curCameraStatus = CameraDefines.ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING;
                        }else if (curCameraStatus == CameraDefines.ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING) {
                            curCameraStatus = CameraDefines.ST_CAMERA_STATUS.ST_CAMERA_STATUS_STANDBY;
                        }
                    }
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    /**
     * Clears slowCard first, so the card counts as fast until the reply arrives. A SPEED value
     * below 6, except 0, marks the card slow: 4 or -1 give true, while 0 or 10 leave it false. A
     * reply without the tag yields an empty string from spiltBetween, which is checked with
     * StrUtil.isValid before parsing.
     */
    void updateSdCardRate() {
        slowCard = false;

        cmdMng.queueGetCmd(ST_CMD_GET_CARD_RATE, new STCameraCmdManager.CmdGetOnDone() {
            @Override
            public void onDone(int resultCode, String data) {
                if (resultCode == 0) {
                    String s = spiltBetween(data, "<SPEED>", "</SPEED>");
                    if (StrUtil.isValid(s)) {
                        int n = Integer.parseInt(s);
                        if (n < 6 && n != 0) {
                            slowCard = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Takes only the first XML entry and maps its value field, not its status, to the card state.
     * A failure or an empty reply leaves sdStatus unchanged. There is no callback, so callers read
     * sdStatus later.
     */
    int updateSdCardStatus() {
        cmdMng.queueGetCmd(ST_CMD_SD_CARD_STATUS, new STCameraCmdManager.CmdGetOnDone() {
            @Override
            public void onDone(int resultCode, String result) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, String.format("ST_CMD_SD_CARD_STATUS failed: %d", resultCode));
                    return;
                }

                List<XmlResultParser.XmlResult> resultList = XmlResultParser.parseXml(result);
                if (resultList.size() == 0) {
                    return;
                }

                XmlResultParser.XmlResult r = resultList.get(0);
                sdStatus = CameraDefines.SD_CARD_STATUS.fromValue(r.value);
            }
        });

        return 30000000;
    }

    /**
     * Sent with argument 1. The String element of the reply holds remaining/total, for example
     * "1000/2000" gives remainSpace 1000 and totalSpace 2000. A reply with fewer than two parts
     * leaves both fields unchanged; onDone receives the request code either way.
     */
    int updateStorageInfo(final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueGetCmd(ST_CMD_FREE_SPACE, 1, new STCameraCmdManager.CmdGetOnDone() {
            @Override
            public void onDone(int resultCode, String result) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, String.format("ST_CMD_FREE_SPACE failed: %d", resultCode));
                }else {
                    String s = spiltBetween(result, "<String>", "</String>");
                    String[] ss = s.split("/");
                    if (ss.length >= 2) {
                        remainSpace = Long.parseLong(ss[0]);
                        totalSpace = Long.parseLong(ss[1]);
                    }
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    /**
     * The MAC tag becomes cameraId. A value different from the stored one, including the first
     * read while cameraId is still null, resets both fetch indices to -1 and queues a clock sync.
     * cameraId is overwritten in both cases.
     */
    int updateMacInfo(final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueGetCmd(ST_CMD_GET_CAMERA_ID, new STCameraCmdManager.CmdGetOnDone() {
            @Override
            public void onDone(int resultCode, String result) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, String.format("ST_CMD_GET_CAMERA_ID failed: %d", resultCode));
                }else {
                    String s = spiltBetween(result, "<MAC>", "</MAC>");
                    if (!s.equals(cameraId)) {
                        //new mac
                        curFetchEndIdx = curFetchStartIdx = -1;

                        syncToCurTime(null);
                    }

                    cameraId = s;
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    /**
     * SSID and PASSPHRASE are cut from the reply; a missing tag stores an empty string rather than
     * keeping the old value.
     */
    int updateWifiInfo(final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueGetCmd(ST_CMD_GET_SSID_PASS, new STCameraCmdManager.CmdGetOnDone() {
            @Override
            public void onDone(int resultCode, String result) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, String.format("ST_CMD_GET_SSID_PASS failed: %d", resultCode));
                }else {
                    ssid = spiltBetween(result, "<SSID>", "</SSID>");
                    ssidPassword = spiltBetween(result, "<PASSPHRASE>", "</PASSPHRASE>");
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    /**
     * This getter and the ones after it return the values cached by the last refresh or successful
     * setter.
     */
    @Override
    public CameraDefines.ST_CAMERA_EV getEv() {
        return ev;
    }

    @Override
    public CameraDefines.ST_WB getWb() {
        return wb;
    }

    @Override
    public CameraDefines.ST_PHOTO_TIMER getPhotoTimer() {
        return photoTimer;
    }

    @Override
    public CameraDefines.ST_PHOTO_LIFELOG_INTERVAL getPhotoLifelogInterval() {
        return photoLifelogInterval;
    }

    @Override
    public CameraDefines.ST_VIDEO_LIFELOG_INTERVAL getVideoLifelogInterval() {
        return videoLifelogInterval;
    }

    @Override
    public CameraDefines.ST_VIDEO_LIFELOG_DURATION getVideoLifelogDuration() {
        return videoLifelogDuration;
    }

    @Override
    public CameraDefines.ST_CAMERA_HDR getHdr() {
        return hdr;
    }

    @Override
    public CameraDefines.ST_VIDEO_TIMELAPSE getVideoTimelapse() {
        return videoTimelapse;
    }

    @Override
    public CameraDefines.ST_CAMERA_ISO getISO() {
        return iso;
    }

    /**
     * Reads the power-off setting and the sound indicator (any non-zero status means on), then
     * chains a firmware-version request whose first entry's string becomes fwVersion. A failed
     * first request reports and stops. Otherwise onDone receives the version request's own code,
     * and an empty version reply leaves fwVersion unchanged.
     */
    @Override
    public int updateSetupValues(final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueGetCmd(ST_CMD_GET_ALL_BASIC_SETTINGS, new STCameraCmdManager.CmdGetOnDone() {
            @Override
            public void onDone(int resultCode, String result) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, String.format("ST_CMD_GET_ALL_BASIC_SETTINGS failed: %d", resultCode));
                    if (onDone != null) {
                        onDone.onDone(resultCode);
                    }
                    return;
                }

                List<XmlResultParser.XmlResult> resultList = XmlResultParser.parseXml(result);
                for (int i = 0; i < resultList.size(); i++) {
                    if (resultList.get(i).cmdId == ST_CMD_POWEROFF) {
                        int v = resultList.get(i).status;
                        powerSaving = CameraDefines.ST_POWEROFF_SETTING.fromValue(v);
                    }
                    else if (resultList.get(i).cmdId == ST_CMD_SOUND_INDICATOR) {
                        int v = resultList.get(i).status;
                        if (v == 0) {
                            soundIndicator = false;
                        }else {
                            soundIndicator = true;
                        }
                    }
                }

                cmdMng.queueGetCmd(ST_CMD_FW_VERSION, new STCameraCmdManager.CmdGetOnDone() {
                    @Override
                    public void onDone(int resultCode, String result) {
                        List<XmlResultParser.XmlResult> resultList = XmlResultParser.parseXml(result);
                        if (resultList.size() > 0) {
                            fwVersion = resultList.get(0).string;
                        }

                        if (onDone != null) {
                            onDone.onDone(resultCode);
                        }
                    }
                });
            }
        });

        return 30000000;
    }

    /**
     * The VIDEO tag holds x-y-radius joined by '-'. Each part is scaled by 800/2016 and then
     * divided by 10: for example 10080 → 10080 × 800 / 2016 / 10 = 400, the same as the default. A
     * failed request, or a reply that does not split into exactly three parts, keeps the old
     * circle. There is no callback.
     */
    public void updatePreviewRadiousInfos() {
        cmdMng.queueGetCmd(ST_CMD_GET_VIDEO_CIRCLE, new STCameraCmdManager.CmdGetOnDone() {
            @Override
            public void onDone(int resultCode, String result) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, String.format("ST_CMD_GET_VIDEO_CIRCLE failed: %d", resultCode));
                    return;
                }

                String s = spiltBetween(result, "<VIDEO>", "</VIDEO>");
                String[] vv = s.split("-");
                if (vv.length == 3) {
                    previewCenterX = Double.parseDouble(vv[0]) * 800.0 / 2016.0 / 10;
                    previewCenterY = Double.parseDouble(vv[1]) * 800.0 / 2016.0 / 10;
                    previewCenterRadious = Double.parseDouble(vv[2]) * 800.0 / 2016.0 / 10;
                }
            }
        });
    }

    @Override
    public CameraDefines.ST_POWEROFF_SETTING getPowerSetting() {
        return powerSaving;
    }

    @Override
    public boolean getSoundIndicator() {
        return soundIndicator;
    }

    @Override
    public String getFwVersion() {
        return fwVersion;
    }

    @Override
    public boolean isSlowCard() {
        return slowCard;
    }

    @Override
    public double getPreviewCenterX() {
        return previewCenterX;
    }

    @Override
    public double getPreviewCenterY() {
        return previewCenterY;
    }

    @Override
    public double getPreviewCenterRadious() {
        return previewCenterRadious;
    }

    /**
     * On success, re-reads all settings so the cached values match the camera after the reset, and
     * onDone gets the code of that re-read. On failure, onDone gets the reset code directly.
     */
    @Override
    public int resetCameraSettings(final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_RESET_CAMERA_SETTINGS, 0, new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, String.format("ST_CMD_RESET_CAMERA_SETTINGS failed: %d", resultCode));

                    if (onDone != null) {
                        onDone.onDone(resultCode);
                    }
                }else {
                    updateSettingValues(onDone);
                }
            }
        });

        return 30000000;
    }

    /**
     * As in every setter below, the cached field changes only on result 0, so a failed set keeps
     * the old value; onDone receives the raw code either way. ISO is written with ST_CMD_SET_ISO
     * but read back by updateSettingValues under ST_CMD_GET_ISO.
     */
    @Override
    public int setIso(final CameraDefines.ST_CAMERA_ISO _iso, final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_SET_ISO, _iso.getValue(), new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode == 0) {
                    iso = _iso;
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });
        return 30000000;
    }

    @Override
    public int setEv(final CameraDefines.ST_CAMERA_EV _ev, final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_CAMERA_EV, _ev.getValue(), new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode == 0) {
                    ev = _ev;
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    @Override
    public int setWb(final CameraDefines.ST_WB _wb, final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_CAMERA_AWB, _wb.getValue(), new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode == 0) {
                    wb = _wb;
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    @Override
    public int setPhotoTimer(final CameraDefines.ST_PHOTO_TIMER _pt, final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_PHOTO_TIMER, _pt.getValue(), new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode == 0) {
                    photoTimer = _pt;
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    @Override
    public int setPhotoLifelogInterval(final CameraDefines.ST_PHOTO_LIFELOG_INTERVAL pli, final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_PHOTO_LIFELOG_INTERVAL, pli.getValue(), new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode == 0) {
                    photoLifelogInterval = pli;
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    @Override
    public int setVideoLifelogInterval(final CameraDefines.ST_VIDEO_LIFELOG_INTERVAL vli, final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_VIDEO_LIFELOG_INTERVAL, vli.getValue(), new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode == 0) {
                    videoLifelogInterval = vli;
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    @Override
    public int setVideoLifelogDuration(final CameraDefines.ST_VIDEO_LIFELOG_DURATION vld, final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_VIDEO_LIFELOG_DURATION, vld.getValue(), new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode == 0) {
                    videoLifelogDuration = vld;
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    @Override
    public int setVideoTimelapse(final CameraDefines.ST_VIDEO_TIMELAPSE vt, final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_TIMELAPSE_TIME, vt.getValue(), new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode == 0) {
                    videoTimelapse = vt;
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    @Override
    public int setHdr(final CameraDefines.ST_CAMERA_HDR _hdr, final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_CAMERA_HDR, _hdr.getValue(), new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode == 0) {
                    hdr = _hdr;
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    /**
     * The power-off value is read back under the same ST_CMD_POWEROFF id in updateSetupValues.
     */
    @Override
    public int setPowerSaving(final CameraDefines.ST_POWEROFF_SETTING ps, final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_POWEROFF, ps.getValue(), new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode == 0) {
                    powerSaving = ps;
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    /**
     * true is sent as 1 and false as 0, matching how updateSetupValues reads any non-zero status
     * as on.
     */
    @Override
    public int setSoundIndicator(final boolean on, final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_SOUND_INDICATOR, on ? 1 : 0, new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode == 0) {
                    soundIndicator = on;
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    /**
     * Two chained sets, the SSID and then the password. The SSID is cached as soon as its set
     * succeeds, even if the password set then fails. After the password reply, whatever its
     * result, onDone is called, a Wi-Fi restart is queued, and the camera is forced offline with a
     * wait of 5.
     */
    @Override
    public int setSsid(final String _ssid, final String _password, final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_SET_WIFI_SSID, _ssid, new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, "ST_CMD_SET_WIFI_SSID failed:" + resultCode);

                    if (onDone != null) {
                        onDone.onDone(resultCode);
                    }
                    return;
                }

                ssid = _ssid;

                cmdMng.queueSetCmd(ST_CMD_SET_WIFI_PASSWORD, _password, new STCameraCmdManager.CmdSetOnDone() {
                    @Override
                    public void onDone(int resultCode) {
                        if (resultCode == 0) {
                            ssidPassword = _password;
                        }

                        if (onDone != null) {
                            onDone.onDone(resultCode);
                        }

                        // Queued after onDone has returned; its reply is ignored.
                        cmdMng.queueGetCmd(ST_CMD_RESTART_WIFI, null);

                        //Force to change camera offline
                        CameraSystem.forceCameraOfflineAndWait(5);
                    }
                });
            }
        });

        return 30000000;
    }

    /**
     * The format command is queued as a get with argument 1. On success the local view is reset to
     * an empty card: fetch indices set to -1, the media list cleared and the remaining space set
     * to the total without asking the camera.
     */
    @Override
    public int formatSd(final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueGetCmd(ST_CMD_FORMAT_SD, 1, new STCameraCmdManager.CmdGetOnDone() {
            @Override
            public void onDone(int resultCode, String result) {
                if (resultCode == 0) {
                    curFetchStartIdx = curFetchEndIdx = -1;
                    cameraMedias.clear();
                    remainSpace = totalSpace;
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    /**
     * Reports the result and then forces the camera offline with a wait of 5; both steps run only
     * when a callback is supplied.
     */
    @Override
    public int toFactoryDefault(final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_SET_FACTORY_DEFAULT, 0, new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (onDone != null) {
                    onDone.onDone(resultCode);

                    CameraSystem.forceCameraOfflineAndWait(5);
                }
            }
        });

        return 30000000;
    }

    /**
     * Enters playback mode first. Any non-negative result queues the firmware-update start without
     * a callback, and onDone gets the playback result rather than the update's.
     */
    @Override
    public int startFwUpdate(final CameraDefines.CameraGeneraOnDone onDone) {
        enterPlaybackMode(new CameraDefines.CameraGeneraOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode >= 0) {
                    cmdMng.queueGetCmd(ST_CMD_START_FW_UPDATE, null);
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    //Media playback
    /**
     * Enter playback method:
     *      1. update camera status, get to know current mode
     *      2. if current mode is "Playback", call "done"
     *      3. if current mode is NOT "playback", send setCameraMode command (mode "Playback"), retrying once on failure
     */
    @Override
    public int enterPlaybackMode(final CameraDefines.CameraGeneraOnDone onDone) {
        // The storage, MAC and Wi-Fi refresh is queued alongside the status poll, and the method
        // does not wait for it.
        updateCameraInfos(null);

        updateAllCameraStatus(new CameraDefines.CameraGeneraOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode < 0) {
                    if (onDone != null) {
                        onDone.onDone(resultCode);
                    }

                    return;
                }

                if (curCameraMode == CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_PLAYBACK) {
                    if (onDone != null) {
                        onDone.onDone(0);
                    }

                    return;
                }

                // setCameraMode already resends while a poll shows the old mode; this extra
                // attempt only covers a failed mode command or a failed status poll.
                setCameraMode(CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_PLAYBACK, new CameraDefines.CameraGeneraOnDone() {
                    @Override
                    public void onDone(int resultCode) {
                        if (resultCode == 0) {
                            if (onDone != null) {
                                onDone.onDone(0);
                            }

                            return;
                        }

                        //第一次失败, 再试一次
                        setCameraMode(CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_PLAYBACK, new CameraDefines.CameraGeneraOnDone() {

                            @Override
                            public void onDone(int resultCode) {
                                if (onDone != null) {
                                    onDone.onDone(resultCode);
                                }
                            }
                        });
                    }
                });
            }
        });

        return 30000000;
    }

    /**
     * Drops pending thumbnail loads and cached files before switching to record mode. The return
     * value comes from setCameraMode, which gives 0 without calling done when the camera is
     * already in record mode.
     */
    @Override
    public int leavePlaybackMode(CameraDefines.CameraGeneraOnDone done) {
        cmdMng.clearAllThumbloadQueue();
        cmdMng.removeCachFiles();

        return setCameraMode(CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_RECORD, done);
    }

    /**
     * Returns 0 at once, without calling onDone, when the cached mode already equals the target,
     * so callers that wait on onDone should check the mode first. Otherwise it sends the mode,
     * waits, polls full status, and calls itself again while the polled mode still differs. onDone
     * fires once: with the first failure code, or with the poll result once the modes match.
     */
    @Override
    public int setCameraMode(final CameraDefines.ST_CAMERA_MODE targetMode, final CameraDefines.CameraGeneraOnDone onDone) {
        if (targetMode == curCameraMode) {
            return 0;
        }

        // Leaving playback mode is flagged from the moment the command is sent until a poll
        // confirms the new mode.
        if (curCameraMode == CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_PLAYBACK) {
            isLeavingPlaybackMode = true;
        }

        cmdMng.queueSetCmd(ST_CMD_CAMERA_MODE, targetMode.getValue(), new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, String.format("ST_CMD_CAMERA_MODE failed: %d", resultCode));
                    if (onDone != null) {
                        onDone.onDone(resultCode);
                    }
                    return;
                }

                // Playback gets a longer wait before the poll: PLAYBACK gives 3, posted as 3000
                // ms, and any other mode gives 1000 ms.
                int delay = targetMode == CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_PLAYBACK ? 3 : 1;
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateAllCameraStatus(new CameraDefines.CameraGeneraOnDone() {
                            @Override
                            public void onDone(int resultCode) {
                                if (resultCode < 0) {
                                    if (onDone != null) {
                                        onDone.onDone(resultCode);
                                    }

                                    return;
                                }

                                if (targetMode != curCameraMode) {
                                    //Mode not applied yet, send the command again
                                    setCameraMode(targetMode, onDone);
                                }else {
                                    // Cleared only on confirmation; a failed poll leaves the flag
                                    // set.
                                    isLeavingPlaybackMode = false;

                                    if (onDone != null) {
                                        onDone.onDone(resultCode);
                                    }

                                    if (curCameraMode == CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_PLAYBACK) {
                                        //File count must be refreshed after entering playback mode
                                        isNeedUpdateFileCount = true;
                                    }
                                }
                            }
                        });
                    }
                }, delay * 1000);
            }
        });

        return 30000000;
    }

    /**
     * lifelogMode is cached only on result 0, and onDone gets the raw code.
     */
    @Override
    public int setLifelogMode(final CameraDefines.ST_CAMERA_LIFELOG_MODE mode, final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_LIFELOG_MODE, mode.getValue(), new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, String.format("ST_CMD_LIFELOG_MODE failed: %d", resultCode));
                }else {
                    lifelogMode = mode;
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }
            }
        });

        return 30000000;
    }

    /**
     * After onDone, a successful start forces the camera offline with a wait of 10, twice the wait
     * used after Wi-Fi changes.
     */
    @Override
    public int startLifelog(final CameraDefines.CameraGeneraOnDone onDone) {
        cmdMng.queueSetCmd(ST_CMD_LIFELOG_STATUS, 1, new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, String.format("ST_CMD_LIFELOG_STATUS failed: %d", resultCode));
                }

                if (onDone != null) {
                    onDone.onDone(resultCode);
                }

                if (resultCode == 0) {
                    CameraSystem.forceCameraOfflineAndWait(10);
                }
            }
        });

        return 30000000;
    }

    @Override
    public CameraDefines.ST_CAMERA_MODE getCameraMode() {
        return curCameraMode;
    }

    @Override
    public CameraDefines.ST_CAMERA_STATUS getCameraStatus() {
        return curCameraStatus;
    }

    @Override
    public CameraDefines.ST_CAMERA_LIFELOG_MODE getLifelogMode() {
        return lifelogMode;
    }

    @Override
    public CameraDefines.ST_CAMERA_BATTERY getBatteryStatus() {
        return batteryStatus;
    }

    /**
     * Returns the value from the all-status reply unchanged.
     */
    @Override
    public int getFreeRecSec() {
        return freeRecTime;
    }

    @Override
    public int getFreeCapNum() {
        return freePicNum;
    }

    @Override
    public long getRemainSpace() {
        return remainSpace;
    }

    @Override
    public long getTotalSpace() {
        return totalSpace;
    }

    @Override
    public CameraDefines.SD_CARD_STATUS getSdStatus() {
        return sdStatus;
    }

    /**
     * Allowed only in playback mode; otherwise returns -30000000 at once and never calls done.
     */
    @Override
    public int fetchAllMedias(final CameraGetFileOnDone done) {
        if (curCameraMode != CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_PLAYBACK) {
            return -30000000;
        }

        doFetchAllFileCmd(done);

        return 30000000;
    }

    /**
     * On success, rebuilds cameraMedias from the file list. Preview files are dropped, the rest
     * are sorted and then walked from the end, so addMedia sees the newest file first and can
     * group multi-part videos. Per-type counts go to the analytics tracker.
     */
    void doFetchAllFileCmd(final CameraGetFileOnDone onDone) {
        cmdMng.queueGetCmd(ST_CMD_FILE_LIST, new STCameraCmdManager.CmdGetOnDone() {
            @Override
            public void onDone(int resultCode, String result) {
                if (resultCode != 0) {
                    LogSystem.e(TAG, String.format("ST_CMD_FILE_LIST failed: %d", resultCode));
                }else {
                    // Cleared only after a successful reply, so a failed fetch hands onDone the
                    // previous list unchanged.
                    cameraMedias.clear();
                    List<CameraFileInfo> fileInfos = XmlFileParser.parseXml(result);
                    List<CameraFileInfo> descTimeFileInfos = new ArrayList<>();
                    for (int i = 0; i < fileInfos.size(); i++) {
                        CameraFileInfo fi = fileInfos.get(i);
                        if (!fi.isPreFile) {
                            //跳过预览文件
                            descTimeFileInfos.add(fi);
                        }
                    }

                    //sort by time ascending, then by serial index descending
                    Collections.sort(descTimeFileInfos, new Comparator<CameraFileInfo>() {
                        @Override
                        public int compare(CameraFileInfo lhs, CameraFileInfo rhs) {
                            // Files with equal times are ordered by descending serial index. For
                            // example, indices 3 and 5 at the same time put 5 first, so the
                            // reverse walk meets 3 first. Equal indices are logged and compare as
                            // 0, and Collections.sort keeps their original order.
                            int r = lhs.time.compareTo(rhs.time);
                            if (r == 0) {
                                if (lhs.serialIdx > rhs.serialIdx) {
                                    r = -1;
                                }
                                else if (lhs.serialIdx < rhs.serialIdx) {
                                    r = 1;
                                }else {
                                    LogSystem.e(TAG, String.format("Find the same serial index?, name1:%s, name2:%s", lhs.fullName, rhs.fullName));
                                }
                            }

                            return r;
                        }
                    });


                    // Counts are per file, not per video group; media types outside the five
                    // listed are added to the list but not counted.
                    int videoCount = 0, photoCount = 0, lifelogVideoCount = 0, lifelogPhotoCount = 0, timelapseVideoCount = 0;
                    // Walks from the end of the ascending list, so the newest file comes first.
                    for (int i = descTimeFileInfos.size() - 1; i >= 0; i--) {
                        CameraFileInfo fi = descTimeFileInfos.get(i);

                        addMedia(fi);

                        if (fi.mediaType == CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_VIDEO) {
                            videoCount++;
                        }else if (fi.mediaType == CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_PHOTO) {
                            photoCount++;
                        }else if (fi.mediaType == CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_LIFELOG_VIDEO) {
                            lifelogVideoCount++;
                        }else if (fi.mediaType == CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_LIFELOG_PHOTO) {
                            lifelogPhotoCount++;
                        }else if (fi.mediaType == CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_TIMELAPESE_VIDEO) {
                            timelapseVideoCount++;
                        }
                    }

                    // A group still open after the last file (the oldest video, when it has no
                    // part 1) is logged and added last.
                    if (latestGroupVideo != null) {
                        LogSystem.e(TAG, String.format("latestGroupVideo != null? video name:%s", latestGroupVideo.getName()));
                        for (int i = latestGroupVideo.getPartialVideos().size() - 1; i >= 0; i--) {
                            cameraMedias.add(latestGroupVideo.getPartialVideos().get(i));
                        }
                        latestGroupVideo = null;
                    }

                    // Analytics failures are swallowed and do not affect the result passed to
                    // onDone.
                    try {
                        JSONObject json = new JSONObject();
                        json.put("video count", videoCount);
                        json.put("photo count", photoCount);
                        json.put("lifelog video count", lifelogVideoCount);
                        json.put("lifelog photo count", lifelogPhotoCount);
                        json.put("timelapse video count", timelapseVideoCount);
                        AppSystem.getMixpanel().track("Camera media", json);
                    }catch (Exception e) {
                    }
                }

                // Called whenever a callback is supplied, with the request code and the current
                // list, on failure as well.
                if (onDone != null) {
                    onDone.onDone(resultCode, cameraMedias);
                }
            }
        });
    }

    /**
     * Builds cameraMedias incrementally from files that arrive newest first. A non-video file
     * first flushes any open video group, then is added as a photo (photo or lifelog photo) or as
     * a single video (every other non-video type). A video file is offered to the open group; if
     * the group refuses it, the group is flushed and a new group starts from this file. For
     * example, parts with videoIdx 3, 2 and 1 arriving in that order: 3 opens a group, 2 is
     * offered to it, and 1 closes and flushes it.
     */
    void addMedia(CameraFileInfo fi) {
        if (fi.mediaType != CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_VIDEO) {
            if (latestGroupVideo != null) {
                // A flush appends the group's parts in the reverse of the order getPartialVideos
                // returns them.
                for (int i = latestGroupVideo.getPartialVideos().size()-1; i >= 0; i--) {
                    cameraMedias.add(latestGroupVideo.getPartialVideos().get(i));
                }
            }
            latestGroupVideo = null;

            if (fi.mediaType == CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_PHOTO || fi.mediaType == CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_LIFELOG_PHOTO) {
                cameraMedias.add(new STCameraPhoto(fi));
            }
            else {
                cameraMedias.add(new STCameraVideo(fi));
            }
        }
        else {
            if (latestGroupVideo != null && !latestGroupVideo.addPartialVideo(fi)) {
                //add 失败, first标志: 在当前视频下, 出现了另一个视频的first
                //这个时候需要把之前的以判断完的视频加到列表中
                for (int i = latestGroupVideo.getPartialVideos().size() - 1; i >= 0; i--) {
                    cameraMedias.add(latestGroupVideo.getPartialVideos().get(i));
                }
                latestGroupVideo = null;
            }

            // Opens a group from fi when none is open, including right after a refused file has
            // flushed the old one.
            if (latestGroupVideo == null) {
                latestGroupVideo = new STCameraGroupVideo(fi);
            }

            // videoIdx 1 closes the group. Because files arrive newest first, this part is the
            // last one met for its video. A single video (videoIdx 0) is a group of its own.
            if (fi.videoIdx <= 1) {
                //找到了当前视频的头
                for (int i = latestGroupVideo.getPartialVideos().size() - 1; i >= 0; i--) {
                    cameraMedias.add(latestGroupVideo.getPartialVideos().get(i));
                }
                latestGroupVideo = null;
            }
        }
    }


    /**
     * Refuses with ERR_SYSTEM_BUSY while a batch is queued and with ERR_INCORRECT_MODE outside
     * playback mode. Returns RESULT_NO_NEED_DOWNLOAD, without calling progress, when every media
     * already has a preview file, which includes an empty list. Otherwise it resets the batch
     * state and starts the chain, and progress.onDone receives the batch result later.
     */
    @Override
    public int downloadPreFiles(List<CameraMedia> medias, Camera.MediaDownloadProgress progress) {
        if (queueDownloadMedias.size() > 0) {
            return ERR_SYSTEM_BUSY;
        }

        if (curCameraMode != CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_PLAYBACK) {
            return ERR_INCORRECT_MODE;
        }

        //nothing to do when every media already has its file
        boolean allHaveFiles = true;
        for (int i = 0; i < medias.size(); i++) {
            CameraMedia m = medias.get(i);
            if (!StrUtil.isValid(m.getPreFile())) {
                allHaveFiles = false;
                break;
            }
        }

        if (allHaveFiles) {
            return RESULT_NO_NEED_DOWNLOAD;
        }

        // Works on its own copy, so later changes to the caller's list do not change the batch.
        queueDownloadMedias = new ArrayList<>(medias);
        downloadSuccessMedias = new ArrayList<>();
        downloadProgress = progress;
        curDownloadIdx = -1;
        isDownloadingPre = true;
        retryDownloadCount = 0;
        downloadResult = 0;
        downloadNextFile();

        return 30000000;
    }

    /**
     * Same checks and setup as downloadPreFiles, but against original files and with
     * isDownloadingPre false.
     */
    @Override
    public int downloadOriFiles(List<CameraMedia> medias, Camera.MediaDownloadProgress progress) {
        if (queueDownloadMedias.size() > 0) {
            return ERR_SYSTEM_BUSY;
        }

        if (curCameraMode != CameraDefines.ST_CAMERA_MODE.ST_CAMERA_MODE_PLAYBACK) {
            return ERR_INCORRECT_MODE;
        }

        //nothing to do when every media already has its file
        boolean allHaveFiles = true;
        for (int i = 0; i < medias.size(); i++) {
            CameraMedia m = medias.get(i);
            if (!StrUtil.isValid(m.getOriFile())) {
                allHaveFiles = false;
                break;
            }
        }

        if (allHaveFiles) {
            return RESULT_NO_NEED_DOWNLOAD;
        }

        queueDownloadMedias = new ArrayList<>(medias);
        downloadSuccessMedias = new ArrayList<>();
        downloadProgress = progress;
        curDownloadIdx = -1;
        isDownloadingPre = false;
        retryDownloadCount = 0;
        downloadResult = 0;
        downloadNextFile();

        return 30000000;
    }

    /**
     * Advances to the next item, or finishes the batch once past the end. An item that already has
     * the wanted file counts as a success and is skipped by calling this method again. Any other
     * item starts its media's download and continues from that callback, so items run strictly one
     * after another.
     */
    void downloadNextFile() {
        curDownloadIdx++;

        if (curDownloadIdx >= queueDownloadMedias.size()) {
            if (downloadProgress != null) {
                // With no successes at all the result becomes -7; otherwise it stays 0, or 1 if
                // some item failed after its retry.
                if (downloadSuccessMedias.size() == 0) {
                    downloadResult = -7;
                }


                downloadProgress.onDone(downloadResult, downloadSuccessMedias);
                // The queue is emptied only after onDone, and only when a progress callback is
                // still set; cancelAllDownloads has already emptied it and nulled the callback.
                downloadSuccessMedias = new ArrayList<>();
                queueDownloadMedias = new ArrayList<>();
                downloadProgress = null;

            }

            return;
        }

        final CameraMedia media = queueDownloadMedias.get(curDownloadIdx);

        //a media that already has its file counts as downloaded
        boolean alreadyHasFile = false;
        if ((isDownloadingPre && StrUtil.isValid(media.getPreFile())) ||
                (!isDownloadingPre && StrUtil.isValid(media.getOriFile()))) {
            alreadyHasFile = true;
        }

        // Each already-downloaded item recurses once, so a long run of them nests that many calls.
        if (alreadyHasFile) {
            downloadSuccessMedias.add(media);
            downloadNextFile();
            return;
        }

        if (isDownloadingPre) {
            media.downloadPreFiles(new CameraMedia.DownloadProgress() {
                @Override
                public void onUpdate(float curItemProgress) {
                    if (downloadProgress != null) {
                        // Overall progress is (items done + fraction of the current item) / item
                        // count: item index 1 of 4 at 0.5 gives 0.25 + 0.125 = 0.375.
                        float btnProgress = (float) curDownloadIdx / (float) queueDownloadMedias.size() +
                                curItemProgress / (float) queueDownloadMedias.size();
                        downloadProgress.onUpdate(curDownloadIdx, queueDownloadMedias.size(), curItemProgress, btnProgress);
                    }
                }

                @Override
                public void onDone(int resultCode, CameraMedia media) {
                    if (resultCode != 0) {
                        handleDownloadFailed(resultCode);
                        return;
                    }

                    downloadSuccessMedias.add(media);
                    retryDownloadCount = 0;
                    downloadNextFile();
                }
            });
        }else {
            media.downloadAllOriFiles(new CameraMedia.DownloadProgress() {
                @Override
                public void onUpdate(float curItemProgress) {
                    if (downloadProgress != null) {
                        float btnProgress = (float) curDownloadIdx / (float) queueDownloadMedias.size() +
                                curItemProgress / (float) queueDownloadMedias.size();
                        downloadProgress.onUpdate(curDownloadIdx, queueDownloadMedias.size(), curItemProgress, btnProgress);
                    }
                }

                @Override
                public void onDone(int resultCode, CameraMedia media) {
                    if (resultCode != 0) {
                        handleDownloadFailed(resultCode);
                        return;
                    }

                    downloadSuccessMedias.add(media);
                    retryDownloadCount = 0;
                    downloadNextFile();
                }
            });
        }
    }

    /**
     * On a first failure, the index steps back so that downloadNextFile, which increments it,
     * retries the same item: with index 1, it becomes 0, then 1 again. When the retry has already
     * been used, the batch result becomes 1 and the item is skipped. retryDownloadCount goes back
     * to 0 only after a success.
     */
    void handleDownloadFailed(int resultCode) {
        if (retryDownloadCount < 1) {
            //把原有的下标先减掉, 就可以继续现在的下标去下载了
            curDownloadIdx--;

            retryDownloadCount++;
        }else {
            //重试后仍然失败, 记录失败结果
            downloadResult = 1;
        }

        downloadNextFile();
    }

    @Override
    public void cancelAllDownloads() {
        // Does nothing unless a batch is in the middle of a valid item.
        if (queueDownloadMedias.size() == 0) {
            return;
        }

        if (curDownloadIdx < 0) {
            return;
        }

        if (queueDownloadMedias.size() <= curDownloadIdx) {
            return;
        }

        // The batch is emptied and the progress callback dropped before the media is told to
        // cancel. Whatever the media then reports ends in downloadNextFile's end branch, which
        // finds no progress callback, so the cancelled batch's onDone is not called.
        CameraMedia curItem = queueDownloadMedias.get(curDownloadIdx);
        queueDownloadMedias = new ArrayList<>();
        downloadSuccessMedias = new ArrayList<>();
        downloadProgress = null;
        curItem.cancelAllDownloads();
    }

    @Override
    public int removeMedias(List<CameraMedia> mediaList, CameraDefines.CameraGeneraOnDone onDone) {
        // An empty list returns 0 without calling onDone.
        if (mediaList.size() == 0) {
            return 0;
        }

        // The caller's own list becomes the queue and is emptied from the front as the removal
        // proceeds.
        queueRemooveMedias = mediaList;
        onRemoveMediaOnDone = onDone;
        removeNextMedia();
        return 30000000;
    }

    /**
     * For each media, local saved files are removed first, then the main remove path is queued,
     * with the sub and eye paths queued after it without callbacks. Only the main path's reply
     * moves the batch on. A negative code stops the batch and reports that code, leaving the rest
     * of the queue. Any other code drops the media from cameraMedias and continues. An empty queue
     * reports 0 and clears the callback so it fires once.
     */
    void removeNextMedia() {
        if (queueRemooveMedias.size() == 0) {
            if (onRemoveMediaOnDone != null) {
                onRemoveMediaOnDone.onDone(0);
                onRemoveMediaOnDone = null;
            }
            return;
        }

        final CameraMedia m = queueRemooveMedias.get(0);
        queueRemooveMedias.remove(0);
        m.removeAllSavedFiles();

        cmdMng.queueSetCmd(ST_CMD_REMOVEFILE, m.getRemovePath(), new STCameraCmdManager.CmdSetOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode < 0) {
                    if (onRemoveMediaOnDone != null) {
                        onRemoveMediaOnDone.onDone(resultCode);
                        onRemoveMediaOnDone = null;
                    }
                }else {
                    cameraMedias.remove(m);
                    removeNextMedia();
                }
            }
        });

        if (StrUtil.isValid(m.getSubRemovePath())) {
            //什么都不用做
            cmdMng.queueSetCmd(ST_CMD_REMOVEFILE, m.getSubRemovePath(), null);
        }
        if (StrUtil.isValid(m.getEyeRemovePath())) {
            //什么都不用做
            cmdMng.queueSetCmd(ST_CMD_REMOVEFILE, m.getEyeRemovePath(), null);
        }
    }

    //CameraMediaInterfaces end


    //Methods
    String spiltBetween(String sourceStr, String startStr, String endStr) {
        // Returns the text between the first startStr and the first endStr, or an empty string
        // when either is absent: for example "<SSID>abc</SSID>" with "<SSID>" and "</SSID>" gives
        // "abc". sourceStr must not be null.
        int start = sourceStr.indexOf(startStr);
        int end = sourceStr.indexOf(endStr);
        if (start < 0 || end < 0) {
            return "";
        }

        return sourceStr.substring(start + startStr.length(), end);
    }


    //STCameraNotifyListener
    @Override
    public void cameraNotifyStartRecord() {
        // The cached status is set before listeners are told. curListeners is the same list
        // object, so registering or unregistering during the loop changes what is iterated.
        curCameraStatus = CameraDefines.ST_CAMERA_STATUS.ST_CAMERA_STATUS_RECORDING;

        ArrayList<CameraListener> curListeners = listeners;
        for (int i = 0; i < curListeners.size(); i++) {
            CameraListener l = curListeners.get(i);
            l.cameraStatusChanged(curCameraStatus);
        }
    }

    @Override
    public void cameraNotifyStopRecord() {
        // A stop push sets standby, the same state that pressShutter restores when it toggles off.
        curCameraStatus = CameraDefines.ST_CAMERA_STATUS.ST_CAMERA_STATUS_STANDBY;

        ArrayList<CameraListener> curListeners = listeners;
        for (int i = 0; i < curListeners.size(); i++) {
            CameraListener l = curListeners.get(i);
            l.cameraStatusChanged(curCameraStatus);
        }
    }

    @Override
    public void cameraNotifyRecordTimeChanged(int nSecs) {
        // The seconds value from the push is passed through unchanged; the cached status is not
        // touched.
        ArrayList<CameraListener> curListeners = listeners;
        for (int i = 0; i < curListeners.size(); i++) {
            CameraListener l = curListeners.get(i);
            l.cameraStatusRecordTimeChanged(nSecs);
        }
    }

    @Override
    public void cameraNotifyModeChanged() {
        // The push carries no mode, so full status is polled, and listeners get the refreshed mode
        // only when the poll returns 0.
        updateAllCameraStatus(new CameraDefines.CameraGeneraOnDone() {
            @Override
            public void onDone(int resultCode) {
                if (resultCode != 0) {
                    return;
                }

                ArrayList<CameraListener> curListeners = listeners;
                for (int i = 0; i < curListeners.size(); i++) {
                    CameraListener l = curListeners.get(i);
                    l.cameraStatusModeChanged(curCameraMode);
                }
            }
        });
    }

    @Override
    public void cameraNotifyQuaternionsData(double[] quaternions) {
        // Refreshes the stall clock read by checkQdataReceiving before forwarding the values to
        // each listener.
        latestQDataReceiveTime = new Date();
        ArrayList<CameraListener> curListeners = listeners;
        for (int i = 0; i < curListeners.size(); i++) {
            CameraListener l = curListeners.get(i);
            l.cameraReceiveQuaternionsData(quaternions);
        }
    }
}
