// Stand-in for the AnyThink/TopOn mediation SDK: the base of a custom network's rewarded video adapter. The mediation
// (here: whoever plays its part) loads through internalLoad and shows through internalShow, which hand the adapter the
// listeners it reports to (mLoadListener, mImpressionListener).
package com.anythink.rewardvideo.unitgroup.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATCustomLoadListener;

import java.util.Map;

public abstract class CustomRewardVideoAdapter {

    protected ATCustomLoadListener mLoadListener;
    protected CustomRewardedVideoEventListener mImpressionListener;

    public abstract void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra);

    public abstract void show(Activity activity);

    public abstract boolean isAdReady();

    public abstract void destory();

    public abstract String getNetworkPlacementId();

    public abstract String getNetworkName();

    public abstract String getNetworkSDKVersion();

    public void internalLoad(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra,
                             ATCustomLoadListener loadListener) {
        mLoadListener = loadListener;
        loadCustomNetworkAd(context, serverExtra, localExtra);
    }

    public void internalShow(Activity activity, CustomRewardedVideoEventListener impressionListener) {
        mImpressionListener = impressionListener;
        show(activity);
    }
}
