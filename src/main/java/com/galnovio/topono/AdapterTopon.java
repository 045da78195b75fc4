/*
 * Forwards the debug-log switch straight to ATSDK's global static setting.
 */
package com.galnovio.topono;

import com.anythink.core.api.ATSDK;

/**
 * Topon Service KIT
 */
public class AdapterTopon {

    public static void setNetworkLogDebug(boolean logDebug){
        ATSDK.setNetworkLogDebug(logDebug);
    }

}
