/*
 * Reports connectivity from the active network of the system ConnectivityManager, as a type string
 * or as a boolean. Both go through getActiveNetworkInfo, which turns a missing service or any
 * exception into null. A null result is read as no network.
 */
package com.milefen.gaming.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private static Logger logger = new Logger(NetworkUtils.class.getSimpleName());

    /**
     * 网络类型：wifi / mobile / none
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is not connected, such as one still connecting, is also
        // reported as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than TYPE_WIFI, such as ethernet, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getSystemService may return null; that case yields null, the same as having no
            // active network.
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (Exception e) {
            logger.errorLog("Failed to get network info.");
            return null;
        }
    }
}
