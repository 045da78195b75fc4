/*
 * Stub splash adapter whose constructor keeps none of its activity, container, placement id or
 * listener, so this class raises no listener callback; show and destory only write logs.
 */
package com.milefen.adsdk.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.milefen.adsdk.GalnovioSplashAdListener;

public class
GalnovioSplashAdapter {
    public GalnovioSplashAdapter(Activity activity, ViewGroup container, String placementId, GalnovioSplashAdListener listener) {

    }

    public void destory() {
        Log.i("GalnovioSDK", "destory: ");
    }

    public void show() {
        Log.i("GalnovioSDK", "show: ");
    }

}
