/*
 * Wraps android.util.Log with a per-instance prefix and a shared tag. Output goes through one
 * static loggable switch that every instance shares; debugModeLog alone ignores it and follows the
 * debug-mode settings instead. Level 7 is a timing log that reports the seconds since the previous
 * timing log from any instance.
 */
package com.milefen.gaming.utils;

import android.text.TextUtils;
import android.util.Log;

import com.milefen.gaming.GameSDK;
import com.milefen.gaming.config.LocalConfigManager;

public class Logger {

    /**
     * Shared by all instances; any Logger built with a non-empty tag replaces it for everyone.
     */
    private static String tag = "ArcadeSDK";
    private String prefix;
    private static boolean loggable = false;
    private static long startTime;
    private static long endTime;

    public Logger(String prefix) {
        this.prefix = prefix;
    }

    public Logger(String prefix, String tag) {
        this.prefix = prefix;

        if (!TextUtils.isEmpty(tag)) {
            Logger.tag = tag;
        }
    }

    private void logInternal(String msg, int level, Throwable throwable) {
        // Every message is written as prefix::message, e.g. "SigninClient::Request: ...".
        printLog(prefix + "::" + msg, level, throwable);
    }

    public static void debugModeLog(String msg) {
        if (LocalConfigManager.getInstance().isDebugMode() || GameSDK.isDebugable()) {
            Log.i(tag, msg);
        }
    }

    public static String getLogTag() {
        return tag;
    }

    public static void setLoggable(boolean enable) {
        loggable = enable;
    }

    public void debugLog(String msg) {
        logInternal(msg, Log.DEBUG, null);
    }

    public void debugLog(String format, Object... args) {
        // The string is formatted even when logging is off, so callers with costly arguments check
        // isLoggable first.
        debugLog(String.format(format, args));
    }

    public void errorLog(String msg) {
        logInternal(msg, Log.ERROR, null);
    }

    public void errorLog(String msg, Throwable throwable) {
        logInternal(msg, Log.ERROR, throwable);
    }

    public void infoLog(String msg) {
        logInternal(msg, Log.INFO, null);
    }

    public boolean isLoggable() {
        return loggable;
    }

    public void printLog(String msg, int level, Throwable throwable) {
        // With logging off, every level is dropped; so is any level value not listed below.
        if ( loggable) {
            switch (level) {
                case Log.DEBUG:
                    Log.d(tag, msg);
                    break;
                case Log.ERROR:
                    Log.e(tag, msg, throwable);
                    break;
                case Log.INFO:
                    Log.i(tag, msg);
                    break;
                case Log.VERBOSE:
                    Log.v(tag, msg);
                    break;
                case Log.WARN:
                    Log.w(tag, msg);
                    break;
                case 7:
                    // Timing log: elapsed seconds since the previous timing log.
                    endTime = System.currentTimeMillis();
                    // startTime begins at 0, so the first timing log shows seconds since the
                    // epoch; after that, a start of 1000 ms and an end of 3500 ms print 2.5.
                    Log.d(tag, msg + "spend time is:" + String.valueOf((endTime - startTime) / 1000f));
                    startTime = endTime;
                    break;
            }
        }
    }

    public void printStackTrace(Throwable throwable) {
        // When enabled, the trace is written both to the Android log and to standard error.
        if (loggable) {
            Log.e(tag, "", throwable);
            throwable.printStackTrace();
        }
    }

    public void ptLog(String msg) {
        logInternal(msg, 7, null);
    }

    public void verboseLog(String msg) {
        logInternal(msg, Log.VERBOSE, null);
    }

    public void warnLog(String msg) {
        logInternal(msg, Log.WARN, null);
    }

}
