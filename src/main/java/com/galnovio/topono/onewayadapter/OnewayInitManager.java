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

    public synchronized static OnewayInitManager getInstace() {
        if (sInstance == null) {
            sInstance = new OnewayInitManager();
        }
        return sInstance;
    }

    @Override
    public void initSDK(Context context, Map<String, Object> map) {
        initSDK(context, map, false);
    }

    public void initSDK(Context context, Map<String, Object> map, boolean reInit) {
        if (isNetworkConnected(context) && (reInit || (!isInited && map.size() > 1))) {
            String publish_id = valueForKey("publish_id", map);
            Log.i("GalnovioSDK::", "initSDK: " + map);
            OnewaySdk.configure(context, publish_id);
            OnewaySdk.setDebugMode(true);
            isInited = true;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isAvailable();
            }
        }

        return false;
    }

    public static boolean sdkIsInited() {
        return isInited;
    }

    public static String valueForKey(String key, Map<String, Object> map) {
        if (map.containsKey(key)) {
            return (String) map.get(key);
        }

        return "";
    }
}
