/*
 * Reports the device's connection state from the active network, both as a text type and as the
 * flag the panel uses to hide its download actions. One instance is kept per process and holds the
 * application context.
 */
package com.elnoren.ti.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {
    private static NetworkHelper instance;

    private final Context context;

    private NetworkHelper(Context context) {
        // The application context is kept so the long-lived singleton does not hold an activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized NetworkHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkHelper(context);
        }
        return instance;
    }

    /**
     * "wifi", "mobile", or "none" without a connection.
     */
    public String getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * Without a connection nothing can be downloaded, so the download actions are hidden.
     */
    public boolean shouldHideActions() {
        return "none".equals(getNetworkType());
    }

    private NetworkInfo activeNetwork() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager == null ? null : manager.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
    }
}
