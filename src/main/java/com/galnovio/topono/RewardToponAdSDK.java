/*
 * Wraps an ATRewardVideoAd behind the Galnovio reward adapter. Load, show and readiness run the
 * superclass hook and then the wrapped ad, and setNetworkLogDebug also flips the global ATSDK log
 * flag. setAdListener installs a listener that forwards every reward-video event, including
 * onReward, to the Galnovio listener without the ATAdInfo detail. Errors become a GalnovioAdError
 * built from the code and the short description.
 */
package com.galnovio.topono;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.milefen.adsdk.GalnovioAdError;
import com.milefen.adsdk.GalnovioRewardAdListener;
import com.milefen.adsdk.adapter.GalnovioRewardAdAdapter;

public class RewardToponAdSDK extends GalnovioRewardAdAdapter {

    /**
     * Set only by the two-argument constructor; it stays null when the no-argument constructor is
     * used.
     */
    private ATRewardVideoAd rewardVideoAd;

    public RewardToponAdSDK() {
    }

    public RewardToponAdSDK(Context context, String placementid) {
        super(context, placementid);
        // Reads context and mPlacementId after super(...) has run, so it relies on the superclass
        // constructor to have filled those fields.
        rewardVideoAd = new ATRewardVideoAd(this.context, mPlacementId);
    }

    @Override
    public void setNetworkLogDebug(boolean logDebug) {
        super.setNetworkLogDebug(logDebug);
        ATSDK.setNetworkLogDebug(logDebug);
    }


    @Override
    public void loadRewardAd() {
        super.loadRewardAd();
        rewardVideoAd.load();
    }

    @Override
    public void showRewardAd(Activity activity) {
        super.showRewardAd(activity);
        rewardVideoAd.show(activity);
    }

    @Override
    public boolean rewardAdIsReady() {
        super.rewardAdIsReady();
        // Readiness comes from the wrapped ad; the superclass return value is ignored.
        return rewardVideoAd.isAdReady();
    }

    @Override
    public void setAdListener(GalnovioRewardAdListener listener) {
        // Replaces any listener set earlier on the wrapped ad; the superclass setAdListener is not
        // called in this method.
        rewardVideoAd.setAdListener(new ATRewardVideoListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                listener.onRewardedVideoAdLoaded();
            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                // Uses getDesc for the message, unlike the interstitial and splash wrappers, which
                // use toString.
                GalnovioAdError galnovioAdError = new GalnovioAdError(adError.getCode(), adError.getDesc());
                listener.onRewardedVideoAdFailed(galnovioAdError);
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                listener.onRewardedVideoAdPlayStart();
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
                listener.onRewardedVideoAdPlayEnd();
            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                GalnovioAdError galnovioAdError = new GalnovioAdError(adError.getCode(), adError.getDesc());
                listener.onRewardedVideoAdPlayFailed(galnovioAdError);
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                listener.onRewardedVideoAdClosed();
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
                listener.onRewardedVideoAdPlayClicked();
            }

            @Override
            public void onReward(ATAdInfo atAdInfo) {
                listener.onReward();
            }
        });
    }
}
