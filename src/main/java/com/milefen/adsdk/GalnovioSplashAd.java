/*
 * Splash ad facade whose constructor picks and builds an adapter, handing it the activity,
 * container view, unit id and the caller's listener directly, without any proxy or event
 * reporting. The adapter is the first of two class names that loads through reflection with a
 * matching four-argument constructor; show and destory simply forward to it.
 */
package com.milefen.adsdk;

import android.app.Activity;
import android.view.ViewGroup;

import com.milefen.adsdk.adapter.GalnovioSplashAdapter;
import com.milefen.gaming.utils.Logger;

import java.lang.reflect.Constructor;

public class GalnovioSplashAd {
    public GalnovioSplashAdapter adapter;
    public static Logger LOG = new Logger("GalnovioSDK");

    public GalnovioSplashAd(Activity ctx, ViewGroup splashContainer, String adUnitId, GalnovioSplashAdListener adlistener){
        // 初始化adapter
        adapter = chooseAdapter(ctx, splashContainer, adUnitId, adlistener);
        LOG.infoLog("create splash adapter: " + adapter);
    }

    static public GalnovioSplashAdapter createAdapter(String clsName, Activity ctx, ViewGroup splashContainer, String adUnitId, GalnovioSplashAdListener adlistener){
        GalnovioSplashAdapter adapter=null;

        try {
            Class clsAdapter = Class.forName(clsName);
            // The lookup needs exactly these declared parameter types, so an adapter must declare
            // (Activity, ViewGroup, String, GalnovioSplashAdListener); any failure is printed and
            // yields null.
            Constructor constructor = clsAdapter.getConstructor(new Class[]{Activity.class, ViewGroup.class, String.class, GalnovioSplashAdListener.class});
            adapter = (GalnovioSplashAdapter)constructor.newInstance(ctx, splashContainer, adUnitId, adlistener);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return adapter;
    }

    final public GalnovioSplashAdapter chooseAdapter(Activity ctx, ViewGroup splashContainer, String adUnitId, GalnovioSplashAdListener adlistener){
        // The second class is tried only if the first yields null; if both fail, show and destory
        // throw NullPointerException.
        GalnovioSplashAdapter adapter = createAdapter("com.galnovio.topono.SplashToponAdSDK", ctx, splashContainer, adUnitId, adlistener);

        if (adapter ==null){
            adapter = createAdapter("com.galnovio.ovhadapter.SplashOVHAdSDK", ctx, splashContainer, adUnitId, adlistener);
        }

        return adapter;
    }

    public void show(){
        adapter.show();
    }

    public void destory(){
        adapter.destory();
    }
}
