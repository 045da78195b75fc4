/*
 * The initialize hook has an empty body, so calling it with any Context has no effect.
 */
package com.milefen.gaming.init;

import android.content.Context;

import com.milefen.gaming.utils.Logger;

public class AdapterConfigManager {

    private static final Logger logger = new Logger(AdapterConfigManager.class.getSimpleName());

    public void initialize(Context context) {
    }

}
