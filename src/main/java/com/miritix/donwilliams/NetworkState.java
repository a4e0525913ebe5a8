package com.miritix.donwilliams;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network, read through the Context that the app's start (AudioApp) hands over.
 */
final class NetworkState {
    private NetworkState() {
    }

    private static NetworkInfo activeNetwork() {
        Context context = AudioApp.context;
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isOnline() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    static boolean isWifi() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Whether the cache may download: only while online. */
    static boolean canCache() {
        return isOnline();
    }
}
