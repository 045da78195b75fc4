/*
 * Rewarded ad facade that chooses an adapter at construction and forwards load, readiness and show
 * to it. The adapter comes from the first of two class names that can be instantiated through
 * reflection with a (Context, String) constructor. setAdListener installs a proxy that passes each
 * callback on to the caller and sends reward, click and impression events through
 * GalnovioAdSDK.sendEvent, labelled with the placement stored by show.
 */
package com.milefen.adsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.milefen.adsdk.adapter.GalnovioRewardAdAdapter;

import java.lang.reflect.Constructor;

public class GalnovioRewardAd {

    public Context context;
    // 当前的唯一广告ID
    public String unitId;

    // Adapter工厂模式创建
    public GalnovioRewardAdAdapter adapter;
    /**
     * Null until show runs, so events fired before the first show are sent with a null param.
     */
    public String placement;

    public GalnovioRewardAd(Context ctx, String adUnitId){
        context = ctx;
        unitId = adUnitId;
        adapter = chooseAdapter();
    }

    // Create class for impl common interface
    static public GalnovioRewardAdAdapter createAdapter(String clsName, Context ctx, String unitId){
        GalnovioRewardAdAdapter adapter=null;

        try {
            Class clsAdapter = Class.forName(clsName);
            Constructor constructor = clsAdapter.getConstructor(new Class[]{Context.class, String.class});
            adapter = (GalnovioRewardAdAdapter)constructor.newInstance(ctx, unitId);
        }catch (Exception e) {
            // Logs and returns null on any reflection or cast failure, which tells chooseAdapter
            // to try the next class.
            Log.i("GalnovioSDK::", "tryCreateObj: " + e);
            e.printStackTrace();
        }

        return adapter;
    }

    final public GalnovioRewardAdAdapter chooseAdapter(){
        GalnovioRewardAdAdapter adapter = createAdapter("com.galnovio.topono.RewardToponAdSDK", context, unitId);
        // The fallback runs only when the first class fails; if both return null, adapter stays
        // null and later calls throw NullPointerException.
        if (adapter ==null){
            adapter = createAdapter("com.galnovio.ovhadapter.RewardOVHAdSDK", context, unitId);
        }

        return adapter;
    }

    public boolean isAdReady(){
        // 提供给外部回调准备好的消息
        return adapter.rewardAdIsReady();
    }

    // 加载广告
    public void load(){
        adapter.loadRewardAd();
    }

    // 设置回调监听
    public void setAdListener(GalnovioRewardAdListener listener){

        // Logs null here if neither adapter class could be created.
        Log.i("GalnovioSDK::", "setAdListener: " + adapter);

        GalnovioRewardAdListener proxy = new GalnovioRewardAdListener() {
            @Override
            public void onReward() {
                listener.onReward();
                // Given reward
                // Event
                GalnovioAdSDK.sendEvent("onRewardedAdReward", placement);
            }

            @Override
            public void onRewardedVideoAdPlayClicked() {
                listener.onRewardedVideoAdPlayClicked();

                GalnovioAdSDK.sendEvent("onRewardedAdClicked", placement);
            }

            @Override
            public void onRewardedVideoAdPlayStart() {
                listener.onRewardedVideoAdPlayStart();

                // Play start is what gets reported as the impression event, whereas the
                // interstitial proxy reports it from onInterstitialAdShow.
                GalnovioAdSDK.sendEvent("onRewardedAdImpression", placement);
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Close, load, failure and play-end callbacks are only passed on; they send no
                // event.
                listener.onRewardedVideoAdClosed();
            }

            @Override
            public void onRewardedVideoAdFailed(GalnovioAdError error) {
                listener.onRewardedVideoAdFailed(error);
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                listener.onRewardedVideoAdLoaded();
            }

            @Override
            public void onRewardedVideoAdPlayEnd() {
                listener.onRewardedVideoAdPlayEnd();
            }

            @Override
            public void onRewardedVideoAdPlayFailed(GalnovioAdError error) {
                listener.onRewardedVideoAdPlayFailed(error);
            }
        };
        this.adapter.setAdListener(proxy);
    }

    public void show(android.app.Activity activity, String placement){
        // Set before showRewardAd, so callbacks raised during playback see the new placement.
        this.placement = placement;

        adapter.showRewardAd(activity);
    }
}
