/*
 * Answers whether a network is connected, using a Context stored once by init; until init runs,
 * isConnected reports false.
 */
package com.pelvitix.allsongsmcburinho;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    /**
     * Called by AudioApplication on start, so isConnected needs no Context of its callers.
     */
    static void init(Context appContext) {
        // The application context is kept instead of the one given, so the static field keeps no
        // activity alive.
        context = appContext.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network when offline, which gives null here and so false.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
