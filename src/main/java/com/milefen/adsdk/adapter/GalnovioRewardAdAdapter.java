/*
 * Stub reward-ad adapter holding a context and placement id. Loading, showing and the debug toggle
 * only write info logs, setAdListener and releaseAssets do nothing, and both rewardAdIsReady and
 * mustAllowPermission return false.
 */
package com.milefen.adsdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.milefen.adsdk.GalnovioRewardAdListener;

public class GalnovioRewardAdAdapter {

    public Context context;
    public String mPlacementId;

    /**
     * With this constructor, context and mPlacementId stay null.
     */
    public GalnovioRewardAdAdapter() {
    }

    public GalnovioRewardAdAdapter(Context context, String placementId) {
        this.context = context;
        mPlacementId = placementId;
    }

    public void setAdListener(GalnovioRewardAdListener listener) {

    }


    public void setNetworkLogDebug(boolean isDebug) {
        // The flag is only logged, not stored.
        Log.i("GalnovioSDK", "setNetworkLogDebug: " + isDebug);

    }

    public void loadRewardAd() {
        Log.i("GalnovioSDK", "loadRewardAd: ");
    }

    public boolean rewardAdIsReady() {
        return false;
    }

    public void showRewardAd(Activity activity) {
        Log.i("GalnovioSDK", "showRewardAd: ");
    }

    public boolean mustAllowPermission() {
        return false;
    }

    public void releaseAssets() {

    }
}
