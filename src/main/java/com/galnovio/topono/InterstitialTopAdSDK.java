/*
 * Wraps one ATInterstitial so that Galnovio interstitial adapter calls drive it. Load, show and
 * the readiness check each run the superclass hook first, then the matching ATInterstitial call.
 * setAdListener bridges the other way, turning each ATInterstitial callback into the matching
 * Galnovio listener call. Only the two-argument constructor creates the wrapped ad; with the
 * no-argument one the field stays null.
 */
package com.galnovio.topono;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.milefen.adsdk.GalnovioAdError;
import com.milefen.adsdk.GalnovioInterstitialAdListener;
import com.milefen.adsdk.adapter.GalnovioInterstitialAdAdapter;

public class InterstitialTopAdSDK extends GalnovioInterstitialAdAdapter {

    /**
     * Created once per adapter in the two-argument constructor and reused for every load and show.
     */
    private ATInterstitial interstitialAd;

    public InterstitialTopAdSDK(){
    }

    public InterstitialTopAdSDK(Context context, String placementid){
        super(context, placementid);
        interstitialAd = new ATInterstitial(context, placementid);
    }

    @Override
    public void loadInterstitialAd() {
        super.loadInterstitialAd();
        interstitialAd.load();
    }

    @Override
    public void showInterstitialAd(Activity activity) {
        super.showInterstitialAd(activity);
        interstitialAd.show(activity);
    }

    @Override
    public boolean interstitialIsReady() {
        // The superclass result is discarded; readiness comes only from the wrapped ad.
        super.interstitialIsReady();
        return interstitialAd.isAdReady();
    }

    @Override
    public void setAdListener(GalnovioInterstitialAdListener listener) {
        super.setAdListener(listener);

        // Each callback drops its ATAdInfo argument, because the Galnovio listener methods called
        // here take no ad details.
        interstitialAd.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                listener.onInterstitialAdLoaded();
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                // Keeps the numeric code and uses the error's toString text as the message.
                GalnovioAdError galnovioAdError = new GalnovioAdError(adError.getCode(), adError.toString());
                listener.onInterstitialAdLoadFail(galnovioAdError);
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                listener.onInterstitialAdClicked();
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                listener.onInterstitialAdShow();
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                listener.onInterstitialAdClose();
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
                listener.onInterstitialAdVideoStart();
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
                listener.onInterstitialAdVideoEnd();
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                GalnovioAdError galnovioAdError = new GalnovioAdError(adError.getCode(), adError.toString());
                // Video playback errors are converted the same way as load failures.
                listener.onInterstitialAdVideoError(galnovioAdError);
            }
        });
    }
}
