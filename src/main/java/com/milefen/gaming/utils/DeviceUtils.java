/*
 * Static device and environment lookups, each cached in a static field after the first usable
 * value so later calls skip the system query. Most getters catch their failures and return the
 * cached value, which is null when nothing was found yet. Several of these getters call
 * CommonUtils.checkContext first. The advertising id and the large-layout check go through
 * reflection. IMEI and IMSI are read only below Android Q.
 */
package com.milefen.gaming.utils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceUtils {

    private static String advertisingId;
    private static String androidId;
    private static String imei;
    private static String imsi;
    private static String model;
    private static String operatorName;
    private static String userAgent;
    private static Boolean isLargeLayout;

    private static Logger logger = new Logger(DeviceUtils.class.getSimpleName());

    /**
     * 在主线程缓存 WebView 的 User-Agent，供之后的后台线程读取
     */
    public static void init(Application application) {
        getUserAgent(application);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @SuppressWarnings("unchecked")
    public static String getAdvertisingId(Context context) {
        CommonUtils.checkContext(context);

        // Lookup is attempted only while nothing is cached, so a failed attempt is retried on the
        // next call.
        if (advertisingId == null && isSdkAtLeast(Build.VERSION_CODES.GINGERBREAD, true)) {
            try {
                // Loaded by name so the code compiles and runs without Play Services; if the class
                // is absent the catch leaves the id null.
                Class adClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                // Call AdvertisingIdClient.getAdvertisingIdInfo(context)
                Method getInfoMethod = adClientClass.getMethod("getAdvertisingIdInfo", Context.class);
                // The method is invoked on a fresh instance; for a static method the receiver is
                // ignored, but the class still needs a public no-argument constructor.
                Object adClientInfoObject = getInfoMethod.invoke(adClientClass.newInstance(), context);
                // Read the id from the result
                Class adClientInfoClass = adClientInfoObject.getClass();
                Method getIdMethod = adClientInfoClass.getMethod("getId");
                // String.valueOf turns a null id into the text "null", which is then cached.
                advertisingId = String.valueOf(getIdMethod.invoke(adClientInfoObject));
            } catch (Exception exception) {
                // Advertising id stays unavailable
            }
        }

        return advertisingId;
    }

    public static boolean isSdkAtLeast(int sdk, boolean inclusive) {
        if (inclusive) {
            return Build.VERSION.SDK_INT >= sdk;
        } else {
            return Build.VERSION.SDK_INT > sdk;
        }
    }

    public static boolean isEmptyOrZero(String ss) {
        // The regex also matches the empty string, so any null, empty or all-zero value counts:
        // "000" gives true, "0a" gives false.
        return ss == null || ss.equals("") || ss.matches("^0*$");
    }

    public static String getAndroidId(Context context) {
        CommonUtils.checkContext(context);

        try {
            // Cached once non-null; a failure is logged and leaves the cache null for a retry.
            if (androidId == null) {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            logger.errorLog("Failed to get android ID.");
            logger.printStackTrace(e);
        }

        return androidId;
    }


    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getOperatorName(Context context) {
        CommonUtils.checkContext(context);
        try {
            if (operatorName == null) {
                TelephonyManager teleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Whatever the first successful call returns, including an empty name, is cached
                // for good.
                operatorName = teleManager.getNetworkOperatorName();
            }
        } catch (Exception e) {
            logger.printStackTrace(e);
        }

        return operatorName;
    }

    public static String getDeviceModel(Context context) {
        CommonUtils.checkContext(context);
        if (model == null) {
            // An empty model leaves the cache null, so the next call checks again; commas become
            // underscores, e.g. "A,B" becomes "A_B".
            if (Build.MODEL.length() > 0) {
                model = Build.MODEL.replace(",", "_");
            }
        }

        return model;
    }

    private static volatile DisplayMetrics displayMetrics = null;

    public static DisplayMetrics getDisplayMetrics(Context context) {
        // The first call's metrics are kept for the whole process; two threads may both compute
        // them, and the last write wins.
        if (displayMetrics == null) {
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();

            windowManager.getDefaultDisplay().getMetrics(dm);
            displayMetrics = dm;
        }
        return displayMetrics;
    }

    public static String getImei(Context context) {
        CommonUtils.checkContext(context);
        // On Q and above, no lookup happens and only a value cached earlier is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                if (isEmptyOrZero(imei)) { // update the cache if it is null or empty or 0.
                    TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // No permission check here; a denied read throws inside the try and keeps the
                    // old value.
                    imei = tManager.getDeviceId();
                }
            } catch (Exception e) {
                logger.errorLog("Failed to get IMEI.");
            }
        }
        return imei;
    }

    public static String getImsi(Context context) {
        CommonUtils.checkContext(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Without READ_PHONE_STATE, no lookup happens and the cached value, possibly null, is
            // returned.
            if (AppUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                try {
                    if (imsi == null) {
                        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        imsi = tManager.getSubscriberId();
                    }
                } catch (Exception e) {
                    logger.errorLog("Failed to get IMSI.");
                }
            }
        }
        return imsi;
    }

    public static String getUserAgent(Context context) {
        if (DeviceUtils.userAgent != null) {
            return DeviceUtils.userAgent;
        }

        String userAgent = null;
        // Falls back to the http.agent system property below API 17, when WebSettings is null, or
        // when creating the WebView throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                WebSettings webSettings = new WebView(context).getSettings();
                if (webSettings != null) {
                    userAgent = webSettings.getUserAgentString();
                } else {
                    userAgent = System.getProperty("http.agent");
                }
            } catch (Exception ignore) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }

        StringBuilder sb = new StringBuilder();

        // Escape control and non-ASCII characters as \\uXXXX
        for (int i = 0, length = userAgent.length(); i < length; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }

        // The escaped form is what gets cached and returned on every later call.
        DeviceUtils.userAgent = sb.toString();
        return DeviceUtils.userAgent;
    }

    public static Boolean isLargeLayout(Context context) {
        CommonUtils.checkContext(context);
        if (isLargeLayout != null) {
            return isLargeLayout;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Configuration configuration = context.getResources().getConfiguration();
                // Called reflectively with the XLARGE size constant, so only extra-large screens
                // count as large.
                Method method = configuration.getClass().getMethod("isLayoutSizeAtLeast", int.class);
                isLargeLayout = (Boolean) method.invoke(configuration, Configuration.SCREENLAYOUT_SIZE_XLARGE);
            }
        } catch (Exception e) {
            logger.printStackTrace(e);
        }

        // A failed or skipped check stores false, and that false is cached like a real answer.
        if (isLargeLayout == null) {
            isLargeLayout = false;
        }

        return isLargeLayout;
    }

}
