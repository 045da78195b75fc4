// Stand-in for the AnyThink/TopOn mediation SDK: a splash ad. loadAd answers on the main looper: loaded when ATSDK was
// initialized and the placement id is not empty, else no ad. show puts a solid blue view in the container, a placeholder
// for the network's creative, and reports the show, then on the next turn of the main looper takes the view away and
// reports the dismissal.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

public class ATSplashAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final ATSplashAdListener listener;
    private boolean ready;

    public ATSplashAd(Context context, String placementId, ATSplashAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void loadAd() {
        ATSDK.log("splash load: " + placementId);
        handler.post(() -> {
            AdError error = ATSDK.loadError(placementId);
            ready = error == null;
            if (error != null) {
                listener.onNoAdError(error);
            } else {
                listener.onAdLoaded();
            }
        });
    }

    public void show(Activity activity, ViewGroup container) {
        ATSDK.log("splash show: " + placementId);
        boolean canShow = ready && activity != null && !activity.isFinishing() && container != null;
        ready = false;
        handler.post(() -> {
            if (!canShow) {
                listener.onNoAdError(new AdError(AdError.NOT_READY, "no splash ad is ready to show"));
                return;
            }
            View adView = new View(container.getContext());
            adView.setBackgroundColor(Color.rgb(0x33, 0x67, 0xD6));
            container.addView(adView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ATAdInfo info = new ATAdInfo(placementId);
            listener.onAdShow(info);
            // Unlike a real splash ad, which stays until the user skips it or its countdown ends,
            // this one is dismissed on the very next turn of the main looper.
            handler.post(() -> {
                container.removeView(adView);
                listener.onAdDismiss(info);
            });
        });
    }
}
