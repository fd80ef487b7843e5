package com.obrorex.app.omiStudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/**
 * The host's part under Robolectric (used by it in place of AppSystem): the phone's Wi-Fi answers
 * with its DHCP state, as a device does, before the app starts.
 */
public class TestAppSystem extends AppSystem {
    @Override
    public void onCreate() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        super.onCreate();
    }
}
