package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, asked without a Context: the Application class hands over the
 * application context at start.
 */
public final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** An active network is connected; true when there is nothing to ask. */
    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        final ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return true;
        }
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
