/*
 * Callbacks for a rewarded ad's load, playback, click and close and for the granting of the
 * reward; failures carry a GalnovioAdError.
 */
package com.milefen.adsdk;

public interface GalnovioRewardAdListener {

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdFailed(GalnovioAdError error);

    void onRewardedVideoAdPlayStart();

    void onRewardedVideoAdPlayEnd();

    void onRewardedVideoAdPlayFailed(GalnovioAdError error);

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdPlayClicked();

    void onReward();
}
