package com.solvetra.lefa.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. AudioCacheService hands over the
 * application context in its onCreate.
 */
class ConnectivityChecker {

    static Context context;

    /**
     * Fails with NullPointerException until context is set, so call it only after
     * AudioCacheService is created.
     */
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
