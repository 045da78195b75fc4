/*
 * Guesses whether the app runs on an emulator by matching android.os.Build strings against common
 * emulator markers.
 */
package com.milefen.gaming.utils;

import android.content.Context;
import android.os.Build;

public class EmulatorUtils {

    /**
     * 根据 Build 信息判断是否运行在模拟器上
     */
    public static boolean isEmulator(Context context) {
        // A single match among these tests is enough to return true, so a device whose PRODUCT
        // merely contains "sdk" counts as an emulator. BRAND and DEVICE count only when both start
        // with "generic".
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
