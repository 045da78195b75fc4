/*
 * Plugs the Oneway rewarded video into the Topon custom-adapter API in the same way as the
 * interstitial. It configures Oneway through OnewayInitManager, loads an OWRewardedAd for the
 * reward_id placement and relays its callbacks to the Topon load and impression listeners. The
 * isShow flag is set by show and cleared on close or on a reported player error, so it marks an ad
 * that is on screen.
 */
package com.galnovio.topono.onewayadapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter;

import java.util.Map;

import mobi.oneway.export.Ad.OWRewardedAd;
import mobi.oneway.export.AdListener.OWRewardedAdListener;
import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;

public class Rewardad extends CustomRewardVideoAdapter implements OWRewardedAdListener {
    Context mContext;
    Map<String, Object> mMap;
    private OWRewardedAd rewardedAd;
    private String placementId;
    boolean isShow;

    @Override
    public void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {

        OnewayInitManager.getInstance().initSDK(context, serverExtra);

        placementId = OnewayInitManager.valueForKey("reward_id", serverExtra);

        // Created only on the first load and then reused; the context must be an Activity for the
        // cast to succeed.
        if (rewardedAd == null)
            rewardedAd = new OWRewardedAd((Activity) context, placementId, this);

        if (OnewayInitManager.sdkIsInited()){
            mContext = context;
            mMap = serverExtra;
            rewardedAd.loadAd();
        }else {
            // Fails the load with code -1 when OnewayInitManager has not configured Oneway.
            mLoadListener.onAdLoadError("-1", "galnovio define error: not init");
        }
    }

    @Override
    public void show(Activity activity) {
        isShow = true;
        rewardedAd.show(activity);
    }

    @Override
    public void destory() {
        rewardedAd.destory();
    }

    @Override
    public String getNetworkPlacementId() {
        return placementId;
    }

    @Override
    public boolean isAdReady() {
        return rewardedAd.isReady();
    }

    @Override
    public void onAdReady() {
        mLoadListener.onAdCacheLoaded();
    }

    @Override
    public void onAdShow(String s) {
        mImpressionListener.onRewardedVideoAdPlayStart();
    }

    @Override
    public void onAdClick(String s) {
        mImpressionListener.onRewardedVideoAdPlayClicked();
    }

    @Override
    public void onAdClose(String s, OnewayAdCloseType onewayAdCloseType) {
        // onReward is sent only when the close type is COMPLETED, and then always before
        // onRewardedVideoAdClosed; any other close type closes the ad without a reward.
        if (onewayAdCloseType == OnewayAdCloseType.COMPLETED)
            mImpressionListener.onReward();
        mImpressionListener.onRewardedVideoAdClosed();
        isShow = false;

    }

    @Override
    public void onAdFinish(String s, OnewayAdCloseType onewayAdCloseType, String s1) {
        mImpressionListener.onRewardedVideoAdPlayEnd();
    }

    @Override
    public void onSdkError(OnewaySdkError onewaySdkError, String message) {
        Log.i("GalnovioSDK::", "errorcode: " + onewaySdkError + " onSdkError: " + message);
        // A player error while an ad is shown becomes a play failure and is otherwise ignored; any
        // other error fails the load. The code sent is the enum ordinal as a string.
        if (onewaySdkError == OnewaySdkError.VIDEO_PLAYER_ERROR) {
            if (isShow) {
                mImpressionListener.onRewardedVideoAdPlayFailed(onewaySdkError.ordinal() + "", message);
                isShow = false;
            }

        } else {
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
