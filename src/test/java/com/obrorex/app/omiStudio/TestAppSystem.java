package com.obrorex.app.omiStudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraAliveManager;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.STCameraCmdManager;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.STCameraValues;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The host's part under Robolectric (used by it in place of AppSystem): before the app starts, the
 * phone's Wi-Fi is connected to the camera's network, so its gateway is the camera address setting and it is the
 * active network; the media
 * player plays real sources (HostMediaPlayer),
 * and the phone has its emulated shared storage (the volume under its Movies and Pictures folders)
 * with its media index and free space.
 */
public class TestAppSystem extends AppSystem {
    static {
        standin.host.HostHttpPatch.install(); // Android's HttpURLConnection takes PATCH
    }

    @Override
    public void onCreate() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"CameraAP\"");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        String[] ip = STCameraValues.CAMERA_IP.split("\\.");
        for (int i = 3; i >= 0; i--) dhcp.gateway = (dhcp.gateway << 8) | Integer.parseInt(ip[i]);
        shadowOf(wifi).setDhcpInfo(dhcp);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED); // the active network is that Wi-Fi
        ReflectionHelpers.setField(net, "mTypeName", "WIFI"); // Robolectric's NetworkInfo leaves its type name out
        shadowOf((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(net);
        HostMediaPlayer.install();
        freshCameraStatics();
        File storage = ShadowEnvironment.addExternalDir("emulated0");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Robolectric answers isExternalStorageEmulated for the exact path asked: the app asks for its media dir.
        ShadowEnvironment.setExternalStorageEmulated(new File(storage, "Android/media/" + getPackageName()), true);
        Robolectric.buildContentProvider(HostMedia.Store.class).create("media");
        // The phone's storage has room (Robolectric's StatFs reports nothing free unless told).
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        super.onCreate();
    }

    /**
     * Each test starts the app as a new process would: the camera model's statics left by the
     * previous test (listeners of its activities, its camera's poll and timers, and a command
     * queue that a request still in flight at its end would hold busy for good) are let go.
     */
    static void freshCameraStatics() {
        try {
            Field listeners = CameraSystem.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(null)).clear();
            Field alive = CameraSystem.class.getDeclaredField("aliveManager");
            alive.setAccessible(true);
            if (alive.get(null) != null) {
                ((CameraAliveManager) alive.get(null)).stop();
                CameraSystem.forceCameraOfflineAndWait(0);
            }
            Method release = STCameraCmdManager.class.getDeclaredMethod("release");
            release.setAccessible(true);
            release.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
