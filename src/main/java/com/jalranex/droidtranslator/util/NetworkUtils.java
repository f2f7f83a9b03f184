/*
 * Reports whether the device has a usable network by reading the active network from the system
 * ConnectivityManager through the application context. A network counts only when one exists, is
 * connected or connecting, and is available; a missing service or no active network gives false.
 */
package com.jalranex.droidtranslator.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalranex.droidtranslator.DROTRApp;

/**
 * Class for checking network connectivity
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting() && activeNetworkInfo.isAvailable();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = DROTRApp.getAppContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            return connectivityManager.getActiveNetworkInfo();
        }
        return null;
    }
}
