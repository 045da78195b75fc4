/*
 * Callbacks the game implements to follow interstitial and rewarded video ads through load, show
 * or start, click and close, plus the reward itself; each failure carries a GalnovioAdError.
 */
package com.galvarel.common;

import com.milefen.adsdk.GalnovioAdError;

/**
 * Unity 侧实现的插屏、激励视频广告回调
 */
public interface GalnovioAdListener {
    void onInterstitialAdLoaded();

    void onInterstitialAdLoadFail(GalnovioAdError error);

    void onInterstitialAdShow();

    void onInterstitialAdClicked();

    void onInterstitialAdClose();

    void onInterstitialAdVideoError(GalnovioAdError error);

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdFailed(GalnovioAdError error);

    void onRewardedVideoAdPlayStart();

    void onRewardedVideoAdPlayClicked();

    void onRewardedVideoAdPlayFailed(GalnovioAdError error);

    void onRewardedVideoAdClosed();

    void onReward();
}
