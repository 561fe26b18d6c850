/*
 * Both checks ask the system ConnectivityManager, reached through the application instance, for
 * the active network. A missing manager or no active network counts as offline.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, and whether through Wi-Fi.
 */
public class ConnectivityChecker {
    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo network = getActiveNetwork();
        // A connected mobile or other non-Wi-Fi network returns false here, while
        // isNetworkConnected returns true for it.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
