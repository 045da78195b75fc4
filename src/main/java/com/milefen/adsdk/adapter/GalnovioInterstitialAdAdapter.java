/*
 * Stub interstitial adapter that keeps a context and placement id but loads and shows nothing.
 * Each call only writes an info log under the GalnovioSDK tag, the listener passed to
 * setAdListener is not stored, and interstitialIsReady returns false on every call.
 */
package com.milefen.adsdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.milefen.adsdk.GalnovioInterstitialAdListener;

public class GalnovioInterstitialAdAdapter {

    public Context mContext;
    public String mPlacementId;

    public GalnovioInterstitialAdAdapter() {
    }

    /**
     * When the no-argument constructor is used instead, both fields stay null.
     */
    public GalnovioInterstitialAdAdapter(Context context, String placementID) {
        mContext = context;
        mPlacementId = placementID;
    }


    public void setAdListener(GalnovioInterstitialAdListener adListener) {
        Log.i("GalnovioSDK", "setAdListener: ");
    }

    public void loadInterstitialAd() {
        Log.i("GalnovioSDK", "loadInterstitialAd: ");
    }

    public void showInterstitialAd(Activity activity) {
        Log.i("GalnovioSDK", "showInterstitialAd: ");
    }

    public boolean interstitialIsReady() {
        Log.i("GalnovioSDK", "interstitialIsReady: ");
        return false;
    }

}
