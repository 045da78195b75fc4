// Stand-in for the Oneway ad SDK: its entry point. configure with a publish id lets the stand-in's platforms load ads;
// debug mode logs each ad event.
package mobi.oneway.export.Ad;

import android.content.Context;
import android.util.Log;

public class OnewaySdk {

    private static volatile String publishId;
    private static volatile boolean debugMode;

    private OnewaySdk() {
    }

    public static void configure(Context context, String publishId) {
        if (context == null || publishId == null || publishId.isEmpty()) {
            Log.e("OnewaySdk", "configure: a context and a publish id are needed");
            return;
        }
        OnewaySdk.publishId = publishId;
        Log.i("OnewaySdk", "configure: publish id " + publishId);
    }

    public static void setDebugMode(boolean debugMode) {
        OnewaySdk.debugMode = debugMode;
    }

    /** Whether configure was given a publish id (read by the stand-in's platforms). */
    public static boolean isConfigured() {
        return publishId != null;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }
}
