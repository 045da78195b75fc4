/*
 * Native ad view wrapper whose methods do nothing; isAdReady always returns false, so a caller
 * waiting for readiness never shows an ad.
 */
package com.milefen.adsdk;

import android.content.Context;

public class GalnovioNativeAdView {

    public GalnovioNativeAdView(Context context, String unitID,GalnovioNativeAdViewListener listener) {

    }

    public void loadNativeAd(int width, int height){

    }

    public boolean isAdReady(){
        return false;
    }

    public void showNativeAd(){

    }

    public void destory(){

    }
}
