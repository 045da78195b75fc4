// Stand-in for the MSA OAID SDK: the device's id service. InitSdk answers through the listener with an OAID derived
// from the device's ANDROID_ID (a name-based UUID of it), or unsupported when the device has none.
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.bun.supplier.IIdentifierListener;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {

    private MdidSdkHelper() {
    }

    public static void InitSdk(Context context, boolean printLog, IIdentifierListener listener) {
        String androidId = context == null ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) {
            if (printLog) {
                Log.i("MdidSdk", "InitSdk: no ANDROID_ID, OAID unsupported");
            }
            listener.OnSupport(false, null);
            return;
        }
        String oaid = UUID.nameUUIDFromBytes(("oaid:" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
        if (printLog) {
            Log.i("MdidSdk", "InitSdk: OAID " + oaid);
        }
        listener.OnSupport(true, () -> oaid);
    }
}
