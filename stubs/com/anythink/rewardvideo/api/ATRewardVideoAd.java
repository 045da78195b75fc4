// Stand-in for the AnyThink/TopOn mediation SDK: a rewarded video ad. load answers on the main looper: loaded when
// ATSDK was initialized and the placement id is not empty, else an AdError. show plays play start, play end, reward and
// close in that order, or a play failure when no ad is ready or the activity is gone.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

public class ATRewardVideoAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private ATRewardVideoListener listener;
    private boolean ready;

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        ATSDK.log("rewarded video load: " + placementId);
        handler.post(() -> {
            AdError error = ATSDK.loadError(placementId);
            ready = error == null;
            if (listener == null) {
                return;
            }
            if (error != null) {
                listener.onRewardedVideoAdFailed(error);
            } else {
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity) {
        ATSDK.log("rewarded video show: " + placementId);
        boolean canShow = ready && activity != null && !activity.isFinishing();
        ready = false;
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            ATAdInfo info = new ATAdInfo(placementId);
            if (!canShow) {
                listener.onRewardedVideoAdPlayFailed(new AdError(AdError.NOT_READY, "no rewarded video is ready to show"), info);
                return;
            }
            listener.onRewardedVideoAdPlayStart(info);
            listener.onRewardedVideoAdPlayEnd(info);
            listener.onReward(info);
            listener.onRewardedVideoAdClosed(info);
        });
    }
}
