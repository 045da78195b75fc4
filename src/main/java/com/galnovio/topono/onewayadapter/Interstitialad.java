/*
 * Plugs the Oneway interstitial into the Topon custom-adapter API. loadCustomNetworkAd initialises
 * Oneway through the shared OnewayInitManager, reads the placement under inter_id and loads an
 * OWInterstitialAd. This class receives that ad's callbacks and relays them to the Topon load and
 * impression listeners. The isShow flag is set by show and cleared on close or on a reported video
 * error; it decides whether a video player error counts as a playback failure.
 */
package com.galnovio.topono.onewayadapter;

import android.app.Activity;
import android.content.Context;

import com.anythink.interstitial.unitgroup.api.CustomInterstitialAdapter;

import java.util.Map;

import mobi.oneway.export.Ad.OWInterstitialAd;
import mobi.oneway.export.AdListener.OWInterstitialAdListener;
import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;

public class Interstitialad extends CustomInterstitialAdapter implements OWInterstitialAdListener {

    Context mContext;
    Map<String, Object> mMap;
    private OWInterstitialAd interstitialad;
    private String placementId;
    private boolean isShow;


    @Override
    public void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        OnewayInitManager.getInstance().initSDK(context, serverExtra);
        placementId = OnewayInitManager.valueForKey("inter_id", serverExtra);
        // The Oneway ad is created only on the first load and reused afterwards, keeping the
        // placement read at that point; the context must be an Activity or the cast throws.
        if (interstitialad == null)
            interstitialad = new OWInterstitialAd((Activity) context, placementId, this);

        if (OnewayInitManager.sdkIsInited()){
            mContext = context;
            mMap = serverExtra;
            interstitialad.loadAd();
        }else {
            // Reports a load error with code -1 when Oneway has not been configured, for example
            // because there was no active network.
            mLoadListener.onAdLoadError("-1", "galnovio define error: not init");
        }
    }

    @Override
    public void show(Activity activity) {
        isShow = true;
        interstitialad.show(activity);
    }

    @Override
    public void destory() {
        interstitialad.destory();
    }

    @Override
    public String getNetworkPlacementId() {
        return placementId;
    }

    @Override
    public boolean isAdReady() {
        return interstitialad.isReady();
    }

    @Override
    public void onAdReady() {
        if (mLoadListener != null)
            mLoadListener.onAdCacheLoaded();
    }

    @Override
    public void onAdShow(String s) {
        if (mImpressListener != null){
            mImpressListener.onInterstitialAdShow();
        }
    }

    @Override
    public void onAdClick(String s) {
        if (mImpressListener != null){
            mImpressListener.onInterstitialAdClicked();
        }
    }

    @Override
    public void onAdClose(String s, OnewayAdCloseType onewayAdCloseType) {
        if (mImpressListener != null){
            mImpressListener.onInterstitialAdClose();
        }
        isShow = false;
    }

    @Override
    public void onAdFinish(String s, OnewayAdCloseType onewayAdCloseType, String s1) {
        if (mImpressListener != null){
            mImpressListener.onInterstitialAdVideoEnd();
        }
    }

    @Override
    public void onSdkError(OnewaySdkError onewaySdkError, String message) {
        // Player errors reach the impression listener only while an ad is on screen and are
        // dropped otherwise; every other error is reported as a load failure. In both cases the
        // code is the enum ordinal as text.
        if (onewaySdkError == OnewaySdkError.VIDEO_PLAYER_ERROR){
            if (mImpressListener != null && isShow){
                mImpressListener.onInterstitialAdVideoError(onewaySdkError.ordinal() + "", message);
                isShow = false;
            }
        }else {
            if (mLoadListener != null)
                mLoadListener.onAdLoadError(onewaySdkError.ordinal() + "", message);
        }
    }

    @Override
    public String getNetworkName() {
        return "oneway-userdefine";
    }

    @Override
    public String getNetworkSDKVersion() {
        return "2.4.8";
    }
}
