package com.obrorex.app.omiStudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.STCameraValues;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part under Robolectric (used by it in place of AppSystem): before the app starts, the
 * phone's Wi-Fi is connected to the camera's network, so its gateway is the camera address setting;
 * its storage has free space.
 */
public class TestAppSystem extends AppSystem {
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
        // The phone's storage has room (Robolectric's StatFs reports nothing free unless told).
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        // and a shared storage volume, which gives the app its external media dir.
        ShadowEnvironment.addExternalDir("emulated");
        super.onCreate();
    }
}
