/*
 * Interstitial ad facade that picks an adapter at construction and hands load, readiness and show
 * to it. chooseAdapter tries one adapter class name, then a second, instantiating each through
 * reflection with a (Context, String) constructor. setAdListener wraps the caller's listener in a
 * proxy that also reports clicks and impressions through GalnovioAdSDK.sendEvent, tagged with the
 * placement that show(activity, placement) stores.
 */
package com.milefen.adsdk;

import android.app.Activity;
import android.content.Context;

import com.milefen.adsdk.adapter.GalnovioInterstitialAdAdapter;

import java.lang.reflect.Constructor;

public class GalnovioInterstitialAd {
    // 当前的唯一广告ID
    public String unitId;
    public Context context;

    // Adapter工厂模式创建
    public GalnovioInterstitialAdAdapter adapter;
    /**
     * Null until the two-argument show runs; show(Activity) leaves it unchanged, so events after
     * that call carry the previous placement, or null.
     */
    public String placement;

    public GalnovioInterstitialAd (Context ctx, String adUnitId){
        unitId = adUnitId;
        context = ctx;
        adapter = chooseAdapter();
    }

    // Create class for impl common interface
    static public GalnovioInterstitialAdAdapter createAdapter(String clsName, Context ctx, String unitID){
        try {
            // Returns null on any failure, including a missing class, a missing (Context, String)
            // constructor, or a class that is not a GalnovioInterstitialAdAdapter
            // (ClassCastException).
            Class clsAdapter = Class.forName(clsName);
            Constructor constructor = clsAdapter.getConstructor(new Class[]{Context.class, String.class});
            return (GalnovioInterstitialAdAdapter)constructor.newInstance(ctx, unitID);
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    final public GalnovioInterstitialAdAdapter chooseAdapter(){
        // Order matters: the first class is used whenever it loads, and the second is tried only
        // when the first returns null. If both fail, adapter stays null and every delegating
        // method below throws NullPointerException.
        GalnovioInterstitialAdAdapter adapter = createAdapter("com.galnovio.topono.InterstitialTopAdSDK", context, unitId);
        if (adapter ==null){
           adapter = createAdapter("com.galnovio.ovhadapter.InterstitialOVHAdSDK", context, unitId);
        }

        return adapter;
    }

    public boolean isAdReady(){
        return adapter.interstitialIsReady();
    }

    public void load(){
        adapter.loadInterstitialAd();
    }

    public void setAdListener(GalnovioInterstitialAdListener listener){

        // The proxy captures listener; if it is null, each callback throws NullPointerException
        // when the adapter fires it.
        GalnovioInterstitialAdListener proxy = new GalnovioInterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded() {
                listener.onInterstitialAdLoaded();
            }

            @Override
            public void onInterstitialAdLoadFail(GalnovioAdError error) {
                listener.onInterstitialAdLoadFail(error);
            }

            @Override
            public void onInterstitialAdClicked() {
                listener.onInterstitialAdClicked();
                // The caller's callback runs first, so an exception thrown by it means the event
                // is never sent.
                GalnovioAdSDK.sendEvent("onInterstitialAdClicked", placement);
            }

            @Override
            public void onInterstitialAdShow() {
                listener.onInterstitialAdShow();
                GalnovioAdSDK.sendEvent("onInterstitialAdImpression", placement);
            }

            @Override
            public void onInterstitialAdClose() {
                listener.onInterstitialAdClose();
            }

            @Override
            public void onInterstitialAdVideoStart() {
                listener.onInterstitialAdVideoStart();
            }

            @Override
            public void onInterstitialAdVideoEnd() {
                listener.onInterstitialAdVideoEnd();
            }

            @Override
            public void onInterstitialAdVideoError(GalnovioAdError error) {
                listener.onInterstitialAdVideoError(error);
            }
        };
        // The adapter only ever holds the proxy, never the caller's listener directly.
        this.adapter.setAdListener(proxy);
    }

    public void show(Activity activity){
        adapter.showInterstitialAd(activity);
    }

    public void show(Activity activity, String placement){
        // Stored before showing, so click and impression events raised while the ad is on screen
        // carry this placement.
        this.placement = placement;
        adapter.showInterstitialAd(activity);
    }
}
