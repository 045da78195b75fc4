// Stand-in for the AnyThink/TopOn mediation SDK: its entry point. init records that the SDK was started with an app id
// and key (the stand-in's ads load only after that); setNetworkLogDebug turns on a log line per ad call.
package com.anythink.core.api;

import android.content.Context;
import android.util.Log;

public class ATSDK {

    private static final String TAG = "anythink";

    private static boolean inited;
    private static boolean networkLogDebug;

    private ATSDK() {
    }

    public static void init(Context context, String appId, String appKey) {
        if (context == null || isEmpty(appId) || isEmpty(appKey)) {
            Log.e(TAG, "init: a context, an app id and an app key are needed");
            return;
        }
        inited = true;
        Log.i(TAG, "init: app id " + appId);
    }

    public static void setNetworkLogDebug(boolean logDebug) {
        networkLogDebug = logDebug;
    }

    /** Why an ad of this placement can't load now, or null when it can (used by the stand-in's ad classes). */
    public static AdError loadError(String placementId) {
        if (!inited) {
            return new AdError(AdError.NOT_INITIALIZED, "ATSDK.init has not been called");
        }
        if (isEmpty(placementId)) {
            return new AdError(AdError.NO_PLACEMENT, "the placement id is empty");
        }
        return null;
    }

    /** A log line for an ad call, written when setNetworkLogDebug(true) was called. */
    public static void log(String message) {
        if (networkLogDebug) {
            Log.d(TAG, message);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
