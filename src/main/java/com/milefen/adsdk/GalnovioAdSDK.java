/*
 * Static entry point that starts whichever ad network libraries are present, locating them by
 * class name through reflection so that an absent library is skipped. init stores the context in
 * appContext, and getValueFromKey later reads manifest meta-data through it, so init must run
 * before getValueFromKey or initAdOvhSDK. sendEvent forwards ad events to an event class, calling
 * a method chosen by name, again through reflection.
 */
package com.milefen.adsdk;

import ads.internal.channel.support.ChannelHelper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 做个代理类，根据不用渠道使用不用的SDK
 */
public class GalnovioAdSDK {


    /**
     * Set by init; while it is still null, getValueFromKey throws inside its try block and returns
     * the empty string.
     */
    public static Context appContext;

    /**
     * 根据渠道初始化对应的SDK
     * @param application
     * @param appId
     * @param appKey
     */
    public static void init(Context application, String appId, String appKey){
        // 保存AppContext
        appContext = application;

        try{
            // 加载TopON SDK
            Class atsdk = Class.forName("com.anythink.core.api.ATSDK");
            Method initMethod = atsdk.getMethod("init",  Context.class, String.class, String.class);
            initMethod.invoke(null, application, appId, appKey);
        }catch (Exception e){
            // A ClassNotFoundException means the library is absent and is ignored silently; any
            // other failure, such as a missing init method, is printed.
            if (e.getClass() != ClassNotFoundException.class){
                e.printStackTrace();
            }
        }

        // Runs after the reflective init whatever its outcome; a null ChannelHelper instance makes
        // init throw NullPointerException to its caller.
        if (ChannelHelper.getInstance() == null) {
            throw new NullPointerException();
        }
        Log.i("GalnovioSDK:", "initOVH");
    }

    // MileFen SDK
    public static void sendEvent(String methodName, String param){
        try {
            // Each call looks up the class and the method by name, builds a fresh instance through
            // its no-argument constructor and passes param; for example,
            // sendEvent("onRewardedAdClicked", "level1") calls onRewardedAdClicked("level1") on a
            // new object. Any failure is printed, not rethrown.
            Class galnovioEvents = Class.forName("com.milefen.gaming.GalnovioEvents");
            Method m = galnovioEvents.getMethod(methodName, String.class);
            Object obj = galnovioEvents.getConstructor().newInstance();
            m.invoke(obj, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Read keys in Android Manifest xml
    public static String getValueFromKey(String key){
        String value = "";

        try{
            ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            // Returns "" when the key is absent; a null metaData bundle or an unknown package
            // throws, and the catch leaves value as "".
            value = appInfo.metaData.getString(key, "");
        }catch (Exception e){
            e.printStackTrace();
        }

        return value;
    }

    static public void initAdOvhSDK(Context appContext){

        try{
            // 加载OPPO SDK
            Class ovh = Class.forName("com.galnovio.ovhadapter.AdapterOVH");
            Method initMethod = ovh.getMethod("initSDK",  Context.class, String.class);
            // The app id comes from manifest meta-data through the static appContext, not this
            // parameter (which shadows it), so init must already have set the static field.
            initMethod.invoke(null, appContext, getValueFromKey("GALNOVIO_OPPO_APPID"));
        }catch (Exception e){
            if (e.getClass() != ClassNotFoundException.class){
                Log.e("GalnovioSDK", "initAdOvhSDK: ", e);
            }
        }
    }

    static public void setNetworkLogDebug(boolean debug){

        try{
            // 加载TopON
            Class topon = Class.forName("com.galnovio.topono.AdapterTopon");
            Method setDebugMethod = topon.getMethod("setNetworkLogDebug",  boolean.class);
            // Unlike the other loaders, this one prints a missing class as well.
            setDebugMethod.invoke(null, debug);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
