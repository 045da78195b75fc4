// Stand-in for the AnyThink/TopOn mediation SDK: an interstitial ad. load answers on the main looper: loaded when
// ATSDK was initialized and the placement id is not empty, else an AdError. show plays show, video start, video end and
// close in that order, or a video error when no ad is ready or the activity is gone.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

public class ATInterstitial {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private ATInterstitialListener listener;
    private boolean ready;

    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        ATSDK.log("interstitial load: " + placementId);
        handler.post(() -> {
            AdError error = ATSDK.loadError(placementId);
            ready = error == null;
            if (listener == null) {
                return;
            }
            if (error != null) {
                listener.onInterstitialAdLoadFail(error);
            } else {
                listener.onInterstitialAdLoaded();
            }
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity) {
        ATSDK.log("interstitial show: " + placementId);
        boolean canShow = ready && activity != null && !activity.isFinishing();
        ready = false;
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (!canShow) {
                listener.onInterstitialAdVideoError(new AdError(AdError.NOT_READY, "no interstitial ad is ready to show"));
                return;
            }
            ATAdInfo info = new ATAdInfo(placementId);
            listener.onInterstitialAdShow(info);
            listener.onInterstitialAdVideoStart(info);
            listener.onInterstitialAdVideoEnd(info);
            listener.onInterstitialAdClose(info);
        });
    }
}
