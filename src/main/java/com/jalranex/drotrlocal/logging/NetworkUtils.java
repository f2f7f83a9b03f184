/*
 * Answers questions about the device's current network from the active NetworkInfo that
 * ConnectivityManager reports. Every public check reads that info afresh, returns false when there
 * is none or it is not connected, and then tests the connection type. isFastConnection also rates
 * the mobile subtype through isFastNetworkType. No state is kept between calls.
 */
package com.jalranex.drotrlocal.logging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    /**
     * Returns null when the connectivity service is unavailable or no network is active, and the
     * public checks treat null as not connected.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connMgr != null) {
            networkInfo = connMgr.getActiveNetworkInfo();
        }
        return networkInfo;
    }

    public static boolean isConnected(Context context) {
        final NetworkInfo networkInfo = getActiveNetwork(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWifi(Context context) {
        final NetworkInfo networkInfo = getActiveNetwork(context);
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobile(Context context) {
        final NetworkInfo networkInfo = getActiveNetwork(context);
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Both connection and speed are required, so a disconnected LTE network gives false.
     */
    public static boolean isFastConnection(Context context) {
        final NetworkInfo networkInfo = getActiveNetwork(context);
        return networkInfo != null && networkInfo.isConnected()
                && isFastNetworkType(networkInfo.getType(), networkInfo.getSubtype());
    }

    /**
     * Wi-Fi always counts as fast, and any type other than Wi-Fi or mobile counts as slow. For
     * mobile the subtype decides: TYPE_MOBILE with NETWORK_TYPE_LTE gives true, and with
     * NETWORK_TYPE_EDGE gives false.
     */
    private static boolean isFastNetworkType(int typeConnection, int subType) {
        if (typeConnection == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (typeConnection == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true;

                // An unknown subtype is rated slow, and so is any subtype not listed here, through
                // the default branch.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return false;

                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }
}
