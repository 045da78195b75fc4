// Stand-in for the AnyThink/TopOn mediation SDK: how a custom interstitial adapter reports a show to the mediation.
package com.anythink.interstitial.unitgroup.api;

public interface CustomInterstitialEventListener {

    void onInterstitialAdShow();

    void onInterstitialAdClicked();

    void onInterstitialAdClose();

    void onInterstitialAdVideoEnd();

    void onInterstitialAdVideoError(String code, String message);
}
