/*
 * Static sink that turns any Throwable into an ErrorReport and stores it through the DataStore
 * passed to configure, so a later sender pass can upload it. configure must run first; until then,
 * errors only reach the Android log.
 */
package com.milefen.gaming.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.milefen.gaming.report.ErrorReport;

public class ErrorReporter {
    private static Context context;
    private static DataStore handler;

    public static void configure(Context context, DataStore handler) {
        ErrorReporter.context = context;
        ErrorReporter.handler = handler;
    }

    /**
     * A non-empty prefix is bracketed in front of the report message, so prefix "Bootstrap" and
     * message "x" give "[Bootstrap] x". Anything thrown while building or storing the report is
     * caught and logged, so this never throws back to its caller.
     */
    public static void reportError(Throwable t, String prefix) {
        try {
            Log.e("YL", String.valueOf(t.getMessage()));
            ErrorReport report = new ErrorReport(context);
            report.setEventType(ErrorReport.ErrorType.Exception);
            report.setException(t);
            if (!TextUtils.isEmpty(prefix)) {
                String msg = "[" + prefix + "] " + report.getMessage();
                report.setMessage(msg);
            }
            if (handler != null) {
                handler.storeEvent(report);
            } else {
                Log.e("YL", "EventHandler is not initialized.");
            }
        } catch (Throwable ex) {
            Log.e("YL", "ErrorHandler", ex);
        }
    }
}
