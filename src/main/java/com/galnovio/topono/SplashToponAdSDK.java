/*
 * Builds a Topon splash ad and starts loading it as soon as the adapter is constructed, then shows
 * it into the stored activity and container when show() is called. The adapter itself is the
 * ATSplashAd listener, so every load, no-ad, show, click and dismiss event passes through it on
 * the way to the Galnovio splash listener.
 */
package com.galnovio.topono;

import android.app.Activity;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdListener;
import com.milefen.adsdk.GalnovioAdError;
import com.milefen.adsdk.GalnovioSplashAdListener;
import com.milefen.adsdk.adapter.GalnovioSplashAdapter;

public class SplashToponAdSDK extends GalnovioSplashAdapter implements ATSplashAdListener {

    private Activity mActivity;
    private ViewGroup mViewGroup;
    private ATSplashAd splashAd;
    GalnovioSplashAdListener mListener;
    public SplashToponAdSDK(Activity activity, ViewGroup viewGroup, String placementid, GalnovioSplashAdListener l) {
        super(activity, viewGroup, placementid, l);
        mActivity = activity;
        mViewGroup = viewGroup;
        // 初始化Splash广告对象
        splashAd = new ATSplashAd(activity, placementid, this);
        // 加载Splash广告数据
        splashAd.loadAd();
        // Stored after loadAd has been started; the callbacks below read this field to reach the
        // caller's listener.
        mListener = l;
    }

    @Override
    public void destory() {
        super.destory();
    }

    @Override
    public void show(){
        super.show();
        // Shows into the activity and view group captured by the constructor.
        splashAd.show(mActivity, mViewGroup);
    }

    @Override
    public void onAdLoaded() {
        mListener.onAdLoaded();
    }

    @Override
    public void onNoAdError(AdError adError) {
        // Keeps the code and uses toString for the message.
        GalnovioAdError galnovioAdError = new GalnovioAdError(adError.getCode(), adError.toString());
        mListener.onNoAdError(galnovioAdError);
    }

    @Override
    public void onAdShow(ATAdInfo atAdInfo) {
        mListener.onAdShow();
    }

    @Override
    public void onAdClick(ATAdInfo atAdInfo) {
        mListener.onAdClick();
    }

    @Override
    public void onAdDismiss(ATAdInfo atAdInfo) {
        mListener.onAdDismiss();
    }
}
