/*
 * Activity that shows a full-screen splash ad. onCreate reads the placement id from the
 * "splash_placement_id" intent extra and builds a GalnovioSplashAd in the layout's container, with
 * itself as the listener, and the ad's callbacks drive the rest. A load shows the ad, an
 * impression or click is reported to GalnovioEvents, and a dismiss or load error closes the
 * activity. A missing or empty placement id closes it at once.
 */
package com.milefen.adsdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.milefen.adsdk.R;
import com.milefen.adsdk.GalnovioAdError;
import com.milefen.adsdk.GalnovioSplashAd;
import com.milefen.adsdk.GalnovioSplashAdListener;
import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.utils.Logger;

public class GalnovioLaunchActivity extends Activity implements GalnovioSplashAdListener {

    /**
     * Guards onAdDismiss so that finish() runs once, even when an error and a dismiss both arrive.
     */
    public boolean finished = false;
    public GalnovioSplashAd splashAd;
    public static Logger log = new Logger("GalnovioSDK");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galnovio_launch);

        FrameLayout container = (FrameLayout) this.findViewById(R.id.splash_ad_contain);
        String placementId = this.getIntent().getStringExtra("splash_placement_id");
        log.infoLog("splash placementid: " + placementId);
        // Null is tested first so length() is never called on null; length() <= 0 is the
        // empty-string case.
        if (placementId == null || placementId.length() <= 0) {
            log.infoLog("dismiss splashAd");
            onAdDismiss(); // not found placement id, finished
            return;
        }

        splashAd = new GalnovioSplashAd(this, container, placementId, this);
    }

    @Override
    public void onAdDismiss() {
        if (!finished) {
            finish();
            finished = true;
        }
    }

    @Override
    public void onAdLoaded() {
        splashAd.show();
        log.infoLog("onsplashLoaded: ");
    }

    @Override
    public void onNoAdError(GalnovioAdError galnovioAdError) {
        log.infoLog("onsplasherror: " + galnovioAdError);
        onAdDismiss();
    }

    @Override
    public void onAdShow() {
        log.infoLog("onAdShow: ");
        GalnovioEvents.onSplashAdImpression();
    }

    @Override
    public void onAdClick() {
        GalnovioEvents.onSplashAdClicked();

    }

    @Override
    public void onAdTick(long millisUntilFinished) {

    }
}
