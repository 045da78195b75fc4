/*
 * Splash-ad activity that also reports to a static SplashActivityListener and closes itself on a
 * timer. onCreate publishes itself in the static instance, reads the placement id extra, creates
 * the GalnovioSplashAd and posts a 10000 ms main-thread check that dismisses the activity if no ad
 * has been shown yet. Load, error and dismiss callbacks are forwarded to the listener before the
 * local handling, so setListener has to be called before this activity starts.
 */
package com.milefen.adsdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.milefen.adsdk.R;
import com.milefen.adsdk.GalnovioAdError;
import com.milefen.adsdk.GalnovioSplashAd;
import com.milefen.adsdk.GalnovioSplashAdListener;
import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.utils.Logger;

public class GalnovioSplashActivity extends Activity implements GalnovioSplashAdListener {

    public boolean finished = false;
    /**
     * Set by onAdShow and by onAdDismiss. The delayed check dismisses only while this is still
     * false, so after either event the timer does nothing.
     */
    public boolean adShown = false;
    public GalnovioSplashAd splashAd;
    public static Logger log = new Logger("GalnovioSDK");
    /**
     * Points at the live activity. onDestroy clears it only if it still refers to this object, so
     * a newer instance created before the old one is destroyed is not wiped.
     */
    public static GalnovioSplashActivity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_galnovio_splash);
        GalnovioSplashActivity.instance = this;
        FrameLayout container = (FrameLayout) this.findViewById(R.id.splash_ad_contain);
        String placementId = this.getIntent().getStringExtra("splash_placement_id");
        log.infoLog("splash placementid: " + placementId);
        if (placementId == null || placementId.length() <= 0) {
            log.infoLog("dismiss splashAd");
            onAdDismiss(); // not found placement id, finished
            return;
        }

        splashAd = new GalnovioSplashAd(GalnovioSplashActivity.instance, container, placementId, this);
        log.infoLog("create splashAd: " + splashAd);
         new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
             @Override
             public void run() {
                 if (!adShown) {
                     log.infoLog("after 15s dismiss splashAd ");
                     onAdDismiss();

                 }
             }
         }, 10000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onAdDismiss() {
        // This runs on every call, before the finished guard, so the listener hears each dismiss
        // even after finish() has already run.
        listener.onActivityDismiss();
        if (!finished) {
            finish();
            finished = true;
            adShown = true;
        }
    }

    @Override
    public void onAdLoaded() {
        splashAd.show();
        listener.onActivityShowAd();
        log.infoLog("onsplashLoaded: ");
    }

    @Override
    public void onNoAdError(GalnovioAdError galnovioAdError) {
        listener.onActivityNoAdError(galnovioAdError);
        log.infoLog("onsplasherror: " + galnovioAdError);
        onAdDismiss();
    }

    @Override
    public void onAdShow() {
        log.infoLog("onAdShow: ");
        adShown = true;
        GalnovioEvents.onSplashAdImpression();
    }

    @Override
    public void onAdClick() {
        GalnovioEvents.onSplashAdClicked();

    }

    @Override
    public void onAdTick(long millisUntilFinished) {

    }


    public static SplashActivityListener listener;

    public static void setListener(SplashActivityListener listener) {
        GalnovioSplashActivity.listener = listener;
    }

    public static interface SplashActivityListener {
        void onActivityDismiss();

        void onActivityNoAdError(GalnovioAdError galnovioAdError);

        void onActivityShowAd();
    }

}
