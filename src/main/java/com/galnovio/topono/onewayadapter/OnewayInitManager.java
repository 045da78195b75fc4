/*
 * Holds the single process-wide Oneway configuration step shared by the interstitial and reward
 * adapters. initSDK configures Oneway and records this in the static isInited flag, which the
 * adapters check through sdkIsInited before loading. valueForKey reads string settings out of the
 * server extras.
 */
package com.galnovio.topono.onewayadapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.anythink.core.api.ATInitMediation;

import java.util.Map;

import mobi.oneway.export.Ad.OnewaySdk;

public class OnewayInitManager extends ATInitMediation {
    private static OnewayInitManager sInstance;
    static boolean isInited = false;

    private OnewayInitManager() {
    }

    public synchronized static OnewayInitManager getInstance() {
        if (sInstance == null) {
            sInstance = new OnewayInitManager();
        }
        return sInstance;
    }

    @Override
    public void initSDK(Context context, Map<String, Object> serverExtra) {
        initSDK(context, serverExtra, false);
    }

    public void initSDK(Context context, Map<String, Object> serverExtra, boolean reInit) {
        // Runs only with a connection, and then either when forced or on the first call whose
        // extras hold more than one entry; for example, extras holding only publish_id (size 1) do
        // not configure Oneway.
        if (isNetworkConnected(context) && (reInit || (!isInited && serverExtra.size() > 1))) {
            String publishId = valueForKey("publish_id", serverExtra);
            Log.i("GalnovioSDK::", "initSDK: " + serverExtra);
            OnewaySdk.configure(context, publishId);
            OnewaySdk.setDebugMode(true);
            isInited = true;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isAvailable();
            }
        }

        // A null context and a missing active network both count as offline.
        return false;
    }

    public static boolean sdkIsInited() {
        return isInited;
    }

    public static String valueForKey(String key, Map<String, Object> map) {
        if (map.containsKey(key)) {
            return (String) map.get(key);
        }

        // A missing key yields an empty string; a present value that is not a String makes the
        // cast throw ClassCastException.
        return "";
    }
}
