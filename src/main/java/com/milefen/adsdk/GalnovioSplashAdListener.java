/*
 * Callbacks for a splash ad's load, show, click, dismissal and countdown ticks; onNoAdError
 * reports a failure.
 */
package com.milefen.adsdk;

public interface GalnovioSplashAdListener {
    void onNoAdError(GalnovioAdError error);

    void onAdLoaded();

    void onAdShow();

    void onAdClick();

    void onAdDismiss();

    void onAdTick(long millisUntilFinished);
}
