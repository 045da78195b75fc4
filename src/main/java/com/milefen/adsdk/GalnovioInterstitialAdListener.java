/*
 * Callbacks a caller implements to follow an interstitial's load, display, click, close and video
 * playback; the failure callbacks receive a GalnovioAdError.
 */
package com.milefen.adsdk;

public interface GalnovioInterstitialAdListener {

    void onInterstitialAdLoaded();

    void onInterstitialAdLoadFail(GalnovioAdError error);

    void onInterstitialAdClicked();

    void onInterstitialAdShow();

    void onInterstitialAdClose();

    void onInterstitialAdVideoStart();
    void onInterstitialAdVideoEnd();
    void onInterstitialAdVideoError(GalnovioAdError error);
}
