package com.obrorex.app.omiStudio.ui.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.obrorex.log.LogSystem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks whether the internet is really reachable; the phone is often joined to the camera's
 * access point, which has none. The check asks a probe URL that answers 204 with an empty body.
 */
public class InternetAccessHelper {
    private static final String TAG = "InternetAccessHelper";
    // Setting: the probe URL, a Java system property.
    private static final String PROBE_URL = System.getProperty("omi.internetProbeUrl",
            "https://clients3.google.com/generate_204");

    public interface IAHelperListener {
        void onInternetAccessCheckResult(boolean reachable);
    }

    private Context context;
    private List<IAHelperListener> listeners = new ArrayList<IAHelperListener>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean canAccess = false;

    public InternetAccessHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerListener(IAHelperListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(IAHelperListener listener) {
        listeners.remove(listener);
    }

    /**
     * Probes on a worker thread; the listeners get the result on the main thread.
     */
    public void checkInternetAccess() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reachable = false;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(PROBE_URL).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setUseCaches(false);
                    reachable = conn.getResponseCode() == 204;
                    conn.disconnect();
                } catch (Exception e) {
                    LogSystem.w(TAG, "Internet probe failed: " + e);
                }
                canAccess = reachable;
                final boolean result = reachable;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A copy, since a listener may unregister itself in the callback.
                        for (IAHelperListener l : new ArrayList<IAHelperListener>(listeners)) {
                            l.onInternetAccessCheckResult(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The result of the last check.
     */
    public boolean canInternetAccess() {
        return canAccess;
    }

    /**
     * The type of the active connection for display, e.g. "WIFI" or "MOBILE".
     */
    public String getConnectionType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return "NONE";
        }
        return ni.getTypeName();
    }
}
