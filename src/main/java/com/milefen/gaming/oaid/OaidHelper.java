/*
 * Finds the device OAID, reusing a stored value when there is one. requestOaid initializes the MSA
 * library and returns the OAID stored in LocalConfigManager if present. Otherwise it calls
 * fetchOaid and stores any non-empty result before passing it on. fetchOaid tries the HMS reader
 * first on devices that isHuaweiDevice accepts, and the MSA library first elsewhere with HMS as a
 * fallback. Results arrive only through the callback.
 */
package com.milefen.gaming.oaid;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.JLibrary;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.utils.Logger;

public class OaidHelper {

    private static Logger logger = new Logger(OaidHelper.class.getSimpleName());

    /**
     * Always returns null, so callers must use the callback. On the HMS-first path, the callback
     * may run on the caller's thread before this returns.
     */
    public static String fetchOaid(final Context context, final OaidCallback callback) {
        MsaOaidHelper.OaidListener listener;
        if (isHuaweiDevice()) {
            final OaidInfo hmsOaid = readHmsOaid(context);
            if (hmsOaid != null) {
                callback.OnGetOaid(hmsOaid.getOaid());
                return null;
            }

            listener = new MsaOaidHelper.OaidListener() {
                @Override
                public void OnGetOaid(String oaid) {
                    callback.OnGetOaid(oaid);
                }
            };
        } else {
            listener = new MsaOaidHelper.OaidListener() {
                @Override
                public void OnGetOaid(String oaid) {
                    // On other devices, HMS is asked only when MSA gave null; an empty string is
                    // passed on unchanged.
                    if (oaid == null) {
                        final OaidInfo hmsOaid = readHmsOaid(context);
                        if (hmsOaid != null) {
                            oaid = hmsOaid.getOaid();
                        }
                    }

                    callback.OnGetOaid(oaid);
                }
            };
        }

        MsaOaidHelper.fetchOaid(context, listener);
        return null;
    }

    /**
     * Compares Build.MANUFACTURER ignoring case; any exception counts as false.
     */
    private static boolean isHuaweiDevice() {
        try {
            if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                return true;
            }
        } catch (Exception ignored) {
            logger.debugLog("Manufacturer not available");
        }
        return false;
    }

    public static String getStoredOaid(Context context) {
        return LocalConfigManager.getInstance().getDeviceOaid();
    }

    /**
     * Only a null stored value triggers a fetch. Empty or null results are not stored, so the next
     * call tries again. If anything throws, the error is logged and the callback is not called.
     */
    public static void requestOaid(final Context context, final OaidCallback callback) {
        try {
            JLibrary.InitEntry(context);

            String oaid = getStoredOaid(context);
            if (oaid == null) {
                fetchOaid(context, new OaidCallback() {
                    @Override
                    public void OnGetOaid(String oaid) {
                        if (!TextUtils.isEmpty(oaid)) {
                            LocalConfigManager.getInstance().setDeviceOaid(oaid);
                        }
                        callback.OnGetOaid(oaid);
                    }
                });
            } else {
                callback.OnGetOaid(oaid);
            }

        } catch (Throwable e) {
            Log.e("GalnovioSDK", "Error during msa sdk initialization " + e.getMessage());
        }
    }

    private static OaidInfo readHmsOaid(Context context) {
        // A null result from HmsOaidReader is logged at debug level and returned as null.
        final OaidInfo info = HmsOaidReader.readOaidInfo(context, 1000L);
        if (info != null) {
            return info;
        }
        logger.debugLog("Fail to read the OAID using HMS");
        return null;
    }

    public interface OaidCallback {
        void OnGetOaid(String oaid);
    }

}
