/*
 * Reads facts about the running app from a Context: package name, display label, version name and
 * code, and permission state. Version name and code both go through getPackageInfo, which looks up
 * the app's own package. Lookups that fail log an error and fall back to "", 0 or null rather than
 * throwing.
 */
package com.milefen.gaming.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtils {

    private static Logger logger = new Logger(AppUtils.class.getSimpleName());

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // getApplicationLabel returns a CharSequence, which String.valueOf turns into a
            // String; any exception during the lookup gives "".
            return String.valueOf(context.getPackageManager().getApplicationLabel(info));
        } catch (Exception e) {
            logger.errorLog("Failed to get app name.");
            return "";
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A failed package lookup gives 0 instead of a version code.
        return info != null ? info.versionCode : 0;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checks the caller of the current IPC call, or this app when none is in progress; only
        // PERMISSION_GRANTED counts as true.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The flag 0 asks for no extra package data. Only NameNotFoundException is caught; it is
     * logged and turned into null for both version getters.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.errorLog("Failed to get package info.");
            return null;
        }
    }
}
