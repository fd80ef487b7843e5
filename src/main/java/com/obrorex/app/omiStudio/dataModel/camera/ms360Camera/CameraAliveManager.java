/*
 * Polls the phone's Wi-Fi state on the main thread every three seconds and reports online and
 * offline changes of one STCamera to a listener. start runs the first check of checkSsidGateway,
 * and each run then posts the next one itself. stop clears isStart, so the next posted run returns
 * without posting again. Each run first marks the camera offline when the supplicant state is not
 * COMPLETED or the SSID changes or is lost. It then compares the DHCP gateway with CAMERA_IP and
 * confirms online through camera.updateWhenAlive. forceCameraOfflineAndWait sets a quiet period in
 * which runs only reschedule.
 */
package com.obrorex.app.omiStudio.dataModel.camera.ms360Camera;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.obrorex.BasicResultCodes;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.util.StrUtil;

import java.util.Date;

public class CameraAliveManager implements STCameraValues, BasicResultCodes {

    STCamera            camera;
    WifiManager         wifiMng;
    CameraAliveListener listener;
    boolean             isStart = false;
    /**
     * Counts gateway mismatches seen while the camera is still marked online; it is reset only
     * when an update reports code 0.
     */
    int                 offlineCount = 0;
    /**
     * Until this instant every run skips all checks and only reschedules; null means no wait is
     * set.
     */
    Date                canCheckAliveTime = null;
    /**
     * SSID from the last run that found a COMPLETED supplicant; set to null whenever the
     * supplicant is in any other state.
     */
    String              currentSsid = null;

    Handler             mainHandler;

    final static int CHECK_ALIVE_SEC        = 3;

    public CameraAliveManager(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());

        wifiMng     = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        camera      = new STCamera();
    }

    public void start(CameraAliveListener listener)
    {
        // A repeated start is ignored, so the first listener stays and no second polling loop is
        // begun.
        if (isStart)
            return;

        isStart             = true;
        this.listener       = listener;

        checkSsidGateway();
    }

    public void stop()
    {
        if (!isStart)
            return;

        // Pending posted runs see isStart false and return without posting again, which ends the
        // loop.
        isStart             = false;
        listener            = null;
    }

    /**
     * Reports offline at once if the camera was online, then blocks checks until now plus seconds;
     * e.g. 10 means the runs in the next 10 s only reschedule every 3 s.
     */
    public void forceCameraOfflineAndWait(int seconds)
    {
        if (camera.isOnline()) {
            camera.setAlive(false);
            if (listener != null)
                listener.detectCameraOffline(camera);
        }

        canCheckAliveTime = new Date();
        canCheckAliveTime.setTime(canCheckAliveTime.getTime() + seconds * 1000);
    }

    public Camera getCamera()
    {
        return camera;
    }

    // working in main thread.
    void checkSsidGateway()
    {
        if (!isStart)
            return;

        // Checks run when no wait is set or the wait has passed; otherwise the else branch only
        // posts the next run.
        if (canCheckAliveTime == null || canCheckAliveTime.getTime() < new Date().getTime()) {

            WifiInfo wifiInfo = wifiMng.getConnectionInfo();
            SupplicantState currentSupState = wifiInfo.getSupplicantState();
            if (currentSupState != SupplicantState.COMPLETED) {
                currentSsid = null;
                if (camera.isOnline()) {
                    camera.setAlive(false);
                    if (listener != null)
                        listener.detectCameraOffline(camera);
                }
            } else {
                String newSsid = wifiInfo.getSSID();
                // A change from one valid SSID to another, or from a valid SSID to an invalid one,
                // marks the camera offline.
                if (StrUtil.isValid(newSsid) && StrUtil.isValid(currentSsid) && !newSsid.equals(currentSsid)) {
                    if (camera.isOnline()) {
                        camera.setAlive(false);
                        if (listener != null)
                            listener.detectCameraOffline(camera);
                    }
                } else if (!StrUtil.isValid(newSsid) && StrUtil.isValid(currentSsid)) {
                    if (camera.isOnline()) {
                        camera.setAlive(false);
                        if (listener != null)
                            listener.detectCameraOffline(camera);
                    }
                }

                currentSsid = newSsid;
            }

            DhcpInfo    dhcpInfo = wifiMng.getDhcpInfo();
            String gateway  = intToIp(dhcpInfo.gateway);

            // Acts only when the online flag disagrees with whether the gateway is CAMERA_IP; when
            // they agree the run just reschedules.
            if (camera.isOnline() != gateway.equals(CAMERA_IP)) {
                if (!gateway.equals(CAMERA_IP)) {
                    offlineCount++;
                    // Offline is declared from the second mismatch on, so one stray gateway
                    // reading does not drop the camera.
                    if (offlineCount >= 2) {
                        camera.setAlive(false);
                        if (listener != null)
                            listener.detectCameraOffline(camera);
                    }

                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkSsidGateway();
                        }
                    }, CHECK_ALIVE_SEC * 1000);

                } else {
                    // The gateway matches while the camera is marked offline. The next run is
                    // posted from onDone, so no new check starts while this update is pending, and
                    // only code 0 marks the camera online.
                    camera.updateWhenAlive(new CameraDefines.CameraGeneraOnDone() {
                        @Override
                        public void onDone(int code) {
                            if (code == 0) {
                                offlineCount = 0;
                                camera.setAlive(true);
                                if (listener != null)
                                    listener.detectCameraOnline(camera);
                            }
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkSsidGateway();
                                }
                            }, CHECK_ALIVE_SEC * 1000);
                        }
                    });
                }
            } else {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkSsidGateway();
                    }
                }, CHECK_ALIVE_SEC * 1000);
            }
        } else {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkSsidGateway();
                }
            }, CHECK_ALIVE_SEC * 1000);
        }
    }

    String intToIp(int ip)
    {
        return ((ip) & 0xFF) + "."  +
               ((ip >>>= 8) & 0xFF) + "." +
               ((ip >>>= 8) & 0xFF) + "." +
               ((ip >>> 8) & 0xFF);
    }

    public interface CameraAliveListener
    {
        public void detectCameraOnline(Camera camera);
        public void detectCameraOffline(Camera camera);
    }
}
