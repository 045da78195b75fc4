/*
 * Connects a game's calls to an ad SDK, analytics events, remote config and payment tools, and
 * reports results back through an AndroidListener and an optional GalnovioAdListener. A lazily
 * created shared instance holds the state. initSDK must run first, because the Context it stores
 * is what the ad objects, the Activity lookup and PayTools use. Ads follow a load-then-show
 * pattern. The public load methods mark a request as pending. The inner loaders create one ad
 * object and one listener each and start an SDK load. The listener callbacks then update the ready
 * and loading flags, forward each event to both listeners, and reload after a close or a play
 * error. Most AndroidListener callbacks are posted through a Handler on a saved Looper, falling
 * back to the main Looper.
 */
package com.galvarel.common;

import channel.platform.sdk.helper.ChannelHelper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.milefen.adsdk.GalnovioAdError;
import com.milefen.adsdk.GalnovioAdSDK;
import com.milefen.adsdk.GalnovioInterstitialAd;
import com.milefen.adsdk.GalnovioInterstitialAdListener;
import com.milefen.adsdk.GalnovioRewardAd;
import com.milefen.adsdk.GalnovioRewardAdListener;
import com.milefen.gaming.GameSDK;
import com.milefen.gaming.GalnovioConfig;
import com.milefen.gaming.GalnovioEvents;
import com.milefen.gaming.toolbox.GalnovioException;
import com.milefen.gaming.toolbox.payment.PayTools;
import com.milefen.gaming.utils.Logger;

import java.util.Map;

/**
 * The first argument of onCallbackAdToUnity is 1002 for interstitial events, 1003 for reward
 * events, 2001 for payment and 2002 for order checks. The second argument carries the result
 * chosen at each call site.
 */
public class GalnovioGamingSDKBridge {
    public static Logger logger = new Logger("GalnovioSDK");
    private final static String TAG = "GalnovioSDK";
    public static GalnovioGamingSDKBridge instance = null;
    /**
     * Looper that posted callbacks run on. It is taken from the calling thread in
     * showInterstitialAd, showVideo and loadVideoAd. Wherever a post is needed and it is still
     * null, the main Looper is used. Looper.myLooper() returns null on a thread without a Looper.
     */
    public static Looper mainLooper;
    public Context ctx;
    /**
     * Static, so the single ad object and its readiness are shared across instances. It is created
     * once by innerLoadInterstitialAd and reused for every later load.
     */
    public static GalnovioInterstitialAd interstitialAd;
    public GalnovioInterstitialAdListener interstitialListener;
    public static GalnovioRewardAd rewardAd;
    public GalnovioRewardAdListener rewardListener;
    /**
     * Receives the numeric callbacks. When it is null, most reporting paths skip their posts
     * entirely.
     */
    public AndroidListener androidListener;
    public String rewardPlacementId;
    public String interstitialPlacementId;
    public String splashPlacementId;
    /**
     * True from a play-start or show callback of either ad type until that ad's close callback.
     */
    public static boolean adIsShown = false;
    /**
     * Set when a caller asks through loadInterstitialAd. The next load result is reported to
     * listeners only while this is true, and then it is cleared. Background reloads leave it
     * false, so their results only update interstitialReady.
     */
    public boolean interstitialRequestPending;
    public boolean interstitialReady;
    /**
     * Keeps a second SDK load from starting while one is running. It is cleared by the loaded and
     * load-fail callbacks.
     */
    public boolean interstitialLoading;
    public boolean videoRequestPending;
    public boolean videoReady;
    public boolean videoLoading;
    /**
     * Set by onReward and read at close to report 1 if a reward fired before the close, or 0
     * otherwise.
     */
    public boolean videoRewarded;
    public boolean initialized = false;
    /**
     * Optional second receiver that gets typed callbacks alongside the numeric AndroidListener
     * ones.
     */
    public GalnovioAdListener adListener;

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static GalnovioGamingSDKBridge getInstance() {
        if (instance == null) {
            instance = new GalnovioGamingSDKBridge();
        }
        return instance;
    }

    /**
     * Switches event, general and ad-network logging together from one flag.
     */
    public static void setLogEnabled(boolean logEnabled) {
        GalnovioEvents.setLoggable(logEnabled);
        Logger.setLoggable(logEnabled);
        GalnovioAdSDK.setNetworkLogDebug(logEnabled);
    }

    /**
     * Unwraps ContextWrapper layers recursively until it finds an Activity. For example, a wrapper
     * whose base context is an Activity returns that Activity. A chain with no Activity ends at a
     * non-wrapper and yields null, which makes the show methods report a failure instead of
     * showing.
     */
    public Activity findActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            ContextWrapper ctxWrapper = (ContextWrapper) context;
            return findActivity(ctxWrapper.getBaseContext());
        }
        return null;
    }

    /**
     * Returns the listener set through setAndroidListener, or logs an error and returns null.
     * Callers check for null before each use.
     */
    public AndroidListener getAndroidListener() {
        if (this.androidListener != null)
            return this.androidListener;
        else
            Log.e(TAG, " please use GalvarelForAndroid.getInstance to get object");
        return null;
    }

    /**
     * 判断插页广告是否已经加载完成，未完成时开始加载
     *
     * @return 插页广告是否可以展示
     */
    public boolean interstitialIsReady() {
        // Returns the flag as it stood before any load starts, so a false answer also starts a
        // background load for the next check. Nothing loads until innerLoadInterstitialAd has run
        // once, because that is where the placement id is stored.
        boolean ready = interstitialReady;
        logger.infoLog("interstitialAdIsReady: " + ready);
        if (!ready && this.interstitialPlacementId != null) {
            innerLoadInterstitialAd(this.interstitialPlacementId);
        }
        return ready;
    }

    /**
     * Same pattern as interstitialIsReady for the reward ad. A false answer starts a load with the
     * placement id saved by the first innerLoadVideoAd.
     */
    public boolean videoIsReady() {
        boolean ready = videoReady;
        logger.infoLog("rewardVideoIsAdReady: " + ready);
        if (!ready && rewardPlacementId != null) {
            innerLoadVideoAd(rewardPlacementId);
        }
        return ready;
    }

    public void setAdListener(GalnovioAdListener adListener) {
        logger.infoLog("setAdListener: " + this);
        this.adListener = adListener;
    }

    public void setAndroidListener(AndroidListener androidListener) {
        this.androidListener = androidListener;
    }

    public void setSplashPlacementId(String splashPlacementId) {
        this.splashPlacementId = splashPlacementId;
    }

    public void initSDK(Context context, String appId, String appKey) {
        // Succeeds only once. A null context returns before initialized is set, so a later call
        // can still initialize. Any call made before this one works with a null ctx.
        if (initialized) return;
        logger.infoLog("initSDK: adsdk");
        if (context == null) {
            logger.errorLog("initSDK: context is null");
            return;
        }
        this.ctx = context;
        GalnovioAdSDK.init(context, appId, appKey);
        initialized = true;
    }

    /**
     * 读取远程配置
     *
     * @param key          key值
     * @param defaultValue 默认值
     * @return String类型的返回值
     */
    public String getCloudConfig(String key, String defaultValue) {
        return GalnovioConfig.getString(key, defaultValue);
    }

    /**
     * 调用插页
     */
    public void showInterstitialAd() {
        showInterstitialAd(null);
    }

    /**
     * @param adPosKey ad pos key
     */
    public void showInterstitialAd(String adPosKey) {
        // Looks up the Activity and records this thread's Looper before branching, so the
        // callbacks posted later run on the caller's thread when it has a Looper.
        Activity activity = findActivity(this.ctx);
        mainLooper = Looper.myLooper();
        // With no ad object yet, it reports 1002 with result 5, and the optional listener gets an
        // error with code -1. No load is started here.
        if (interstitialAd == null) {
            logger.infoLog("showInterstitialAd: no ad was loaded");
            callbackToUnity(1002, 5, "");
            if (adListener != null) {
                adListener.onInterstitialAdVideoError(new GalnovioAdError("-1", "inter is not ready"));
            }
        } else if (activity != null) {
            logger.infoLog("showInterstitialAd");
            // When the ad object exists but isn't ready, or no Activity is found, the failure goes
            // through the listener's own error callback with a null error. That callback posts
            // result 5, clears readiness and triggers a reload.
            if (interstitialAd.isAdReady()) {
                interstitialAd.show(activity, adPosKey);
            } else {
                interstitialListener.onInterstitialAdVideoError(null);
                logger.infoLog("showInterstitialAd: ad is not ready");
            }
        } else {
            interstitialListener.onInterstitialAdVideoError(null);
            logger.infoLog("showInterstitialAd: activity is null");
        }
    }

    /**
     * 调用视频广告
     */
    public void showVideo(String adPosKey) {
        // Mirrors showInterstitialAd, except that the Looper is recorded only after an ad object
        // exists and an Activity was found. The not-ready report here carries a message, while the
        // interstitial one sends an empty string.
        Activity activity = findActivity(this.ctx);
        if (rewardAd == null) {
            Log.e(TAG, "showVideo: no reward ad was loaded");
            callbackToUnity(1003, 5, "reward ad is not ready");
            if (adListener != null) {
                adListener.onRewardedVideoAdPlayFailed(new GalnovioAdError("-1", "reward ad is not ready"));
            }
        } else if (activity != null) {
            mainLooper = Looper.myLooper();
            if (rewardAd.isAdReady()) {
                logger.infoLog("showRewardVideo: " + adPosKey);
                rewardAd.show(activity, adPosKey);
            } else {
                // A null error goes through the play-failed path, which reports 1003 with result 5
                // and the not-ready message. Because the error is null, it skips the close
                // handling and the reload that comes with it.
                rewardListener.onRewardedVideoAdPlayFailed(null);
                Log.e(TAG, "showVideo: reward ad is not ready");
            }
        } else {
            rewardListener.onRewardedVideoAdPlayFailed(null);
            Log.e(TAG, "showVideo: activity is null");
        }
    }

    /**
     * 触发自定义事件
     *
     * @param event 自定义事件
     */
    public void event(String event) {
        logger.infoLog("event: " + event);
        GalnovioEvents.onEvent(event);
    }

    /**
     * 触发自定义事件
     *
     * @param event   事件的名字
     * @param jsonStr 事件的自定义参数，json格式数据
     */
    public void eventMap(String event, String jsonStr) {
        logger.infoLog("eventMap: " + event + " jsonStr: " + jsonStr);
        // Parses the JSON object into a raw Map with Gson's defaults, so numeric values arrive as
        // Double and nested objects arrive as maps.
        Gson gson = new Gson();
        Map map = gson.fromJson(jsonStr, Map.class);
        GalnovioEvents.onEvent(event, map);
    }

    /**
     * 游戏进入界面 loading 时调用
     */
    public void onEnterLaunchLoading() {
        logger.infoLog("onEnterLaunchLoading");
        GalnovioEvents.enterLaunchLoading();
    }

    /**
     * 游戏显示界面时调用
     */
    public void onEnterGame() {
        logger.infoLog("onEnterGame");
        GalnovioEvents.enterGame();
    }

    /**
     * 游戏开始某关卡时调用
     *
     * @param chapterId 关卡id
     */
    public void startLevel(String chapterId) {
        logger.infoLog("startLevel: " + chapterId);
        // The Ocean calls used by startLevel, finishLevel and failLevel are separate
        // GalnovioEvents methods from the plain ones used by startGameLevel, finishGameLevel and
        // failGameLevel. Both sets write the same log text.
        GalnovioEvents.onLevelStartOcean(chapterId);
    }

    /**
     * 游戏完成某关卡时调用
     *
     * @param chapterId 关卡id
     */
    public void finishLevel(String chapterId) {
        logger.infoLog("finishLevel: " + chapterId);
        GalnovioEvents.onLevelPassedOcean(chapterId);
    }

    /**
     * 游戏失败某关卡时调用
     *
     * @param chapterId 关卡id
     */
    public void failLevel(String chapterId) {
        logger.infoLog("failLevel: " + chapterId);
        GalnovioEvents.onLevelFailedOcean(chapterId);
    }

    /**
     * 游戏开始某关卡时调用
     *
     * @param chapterId 关卡id
     */
    public void startGameLevel(String chapterId) {
        logger.infoLog("startLevel: " + chapterId);
        GalnovioEvents.onLevelStart(chapterId);
    }

    /**
     * 游戏完成某关卡时调用
     *
     * @param chapterId 关卡id
     */
    public void finishGameLevel(String chapterId) {
        logger.infoLog("finishLevel: " + chapterId);
        GalnovioEvents.onLevelPassed(chapterId);
    }

    /**
     * 游戏失败某关卡时调用
     *
     * @param chapterId 关卡id
     */
    public void failGameLevel(String chapterId) {
        logger.infoLog("failLevel: " + chapterId);
        GalnovioEvents.onLevelFailed(chapterId);
    }

    /**
     * 游戏等级更新事件
     *
     * @param level 游戏等级
     */
    public void setUserLevel(int level) {
        logger.infoLog("setUserLevel: " + level);
        GalnovioEvents.onUpdatePlayerLevel(level);
    }



    /**
     * 用户指引
     *
     * @param step 指引步骤
     */
    public void onUserGuideStep(String step) {
        logger.infoLog("onUserGuideStep" + step);
        GalnovioEvents.onUserGuideStep(step);
    }

    public void checkOrder() {
        // Runs PayTools' checkMissOrder and reports through 2002. A success reports the status
        // from onSuccess as the result, with the pay message attached only when that status is 1.
        // A failure sends -1 with an empty message. Both paths do nothing when no AndroidListener
        // is set.
        PayTools.getInstance(ctx).checkMissOrder(new PayTools.CheckNativeOrderListener() {
            @Override
            public void onSuccess(int i) {
                if (getAndroidListener() != null) {
                    String message = "";
                    if (i == 1) {
                        message = PayTools.getInstance(ctx).getPayMessage();
                    }
                    getAndroidListener().onCallbackAdToUnity(2002, i, message);
                }
            }

            @Override
            public void onFailure(GalnovioException e) {
                if (getAndroidListener() != null) {
                    getAndroidListener().onCallbackAdToUnity(2002, -1, "");
                }
            }
        });
    }

    public void enterHomeScene() {
        // Throws NullPointerException when ChannelHelper has no instance; otherwise it only logs
        // the call name. The methods below, up to exitGame, follow the same pattern.
        if (ChannelHelper.getInstance() == null) {
            throw new NullPointerException();
        }
        Log.i("GalnovioSDK:", "enterHomeScene");
    }

    public void exitHomeScene() {
        if (ChannelHelper.getInstance() == null) {
            throw new NullPointerException();
        }
        Log.i("GalnovioSDK:", "exitHomeScene");
    }

    public void requstAuth() {
        if (ChannelHelper.getInstance() == null) {
            throw new NullPointerException();
        }
        Log.i("GalnovioSDK:", "requestAuth");
    }

    public void goGameCenter() {
        if (ChannelHelper.getInstance() == null) {
            throw new NullPointerException();
        }
        Log.i("GalnovioSDK:", "goPlatformCenter");
    }

    public void exitGame() {
        if (ChannelHelper.getInstance() == null) {
            throw new NullPointerException();
        }
        Log.i("GalnovioSDK:", "exitGame");
    }

    public void closeSplashAd(boolean close) {
        logger.infoLog("closeSplashAd: " + close);
        GameSDK.shouldCloseSplashAd(close);
    }

    public void payNow(int key, String userInfo) {
        logger.infoLog("productid: " + key);
        // Starts a native purchase for the product key and reports through 2001. A success
        // forwards the SDK's errcode with the current pay message. A failure sends -1, or -2 when
        // the exception message equals the cancellation text.
        PayTools.getInstance(ctx).nativePay(key, userInfo, new PayTools.NativePayListener() {
            @Override
            public void onPayFailure(GalnovioException exception) {
                logger.infoLog("onPayFailure" + exception);
                if (getAndroidListener() != null) {
                    int errcode = -1;
                    // Compares the exact message text, so any other wording of a cancellation
                    // falls back to -1.
                    if (exception.getMessage().equals("已取消支付")) {
                        errcode = -2;
                    }
                    String message = PayTools.getInstance(ctx).getPayMessage();
                    // Only the failure path replaces a null pay message with an empty string; the
                    // success path passes the message as returned.
                    if (message == null) message = "";
                    Log.i(TAG, "onPayFailure: " + message);
                    getAndroidListener().onCallbackAdToUnity(2001, errcode, message);
                }
            }

            @Override
            public void onPaySuccess(int errcode, String s) {
                Log.i(TAG, "onPaySuccess: ");
                if (getAndroidListener() != null) {
                    String message = PayTools.getInstance(ctx).getPayMessage();
                    getAndroidListener().onCallbackAdToUnity(2001, errcode, message);
                }
            }
        });
    }

    public void loadInterstitialAd(String placementId) {
        logger.infoLog("loadInterstitialAd");
        // A repeated request while one is pending is rejected at once with result -1 and an error,
        // not queued. The original request still gets its own result later.
        if (interstitialRequestPending) {
            String message = "interAd is loading";
            logger.infoLog("onInterstitialAdLoadFail: " + message);
            if (getAndroidListener() != null) {
                callbackToUnity(1002, -1, message);
            }
            if (adListener != null) {
                adListener.onInterstitialAdLoadFail(new GalnovioAdError("-1", message));
            }
            return;
        }
        // An ad that is already loaded is reported as loaded right away, without calling the SDK.
        if (interstitialAd != null && interstitialReady) {
            if (getAndroidListener() != null) {
                logger.infoLog("onInterstitialAdLoaded");
                callbackToUnity(1002, 3, "");
            }
            if (adListener != null) {
                adListener.onInterstitialAdLoaded();
            }
        } else {
            // Pending is set before the inner load so the load callbacks know to report. For
            // example, a call is made, the ad loads, onInterstitialAdLoaded sees pending as true,
            // sends 1002 with result 3 and clears the flag.
            interstitialRequestPending = true;
            innerLoadInterstitialAd(placementId);
        }
    }

    public void loadVideoAd(String placementId) {
        logger.infoLog("loadVideoAd");
        // Records the caller's Looper here, which loadInterstitialAd does not do.
        mainLooper = Looper.myLooper();
        if (videoRequestPending) {
            if (getAndroidListener() != null) {
                String message = "rewardAd is loading";
                logger.infoLog("onRewardedVideoAdFailed: " + message);
                callbackToUnity(1003, -1, message);
            }
            if (adListener != null) {
                adListener.onRewardedVideoAdFailed(new GalnovioAdError("-1", "rewardAd is loading"));
            }
            return;
        }

        if (rewardAd != null && videoReady) {
            if (getAndroidListener() != null) {
                logger.infoLog("onRewardedVideoAdLoaded");
                callbackToUnity(1003, 3, "");
            }
            if (adListener != null) {
                adListener.onRewardedVideoAdLoaded();
            }
            return;
        }
        videoRequestPending = true;
        innerLoadVideoAd(placementId);
    }

    public void innerLoadVideoAd(final String placementId) {
        logger.infoLog("innerLoadVideoAd: " + placementId + " ctx: " + this.ctx);
        // The ad object and listener are built on the first call only and reused afterwards. A
        // different placementId passed later is therefore ignored, and the first one stays in
        // rewardPlacementId.
        if (rewardAd == null) {
            this.rewardPlacementId = placementId;
            logger.infoLog("addRewardVideoListener");
            rewardAd = new GalnovioRewardAd(this.ctx, placementId);
            rewardListener = new GalnovioRewardAdListener() {
                @Override
                public void onReward() {
                    logger.infoLog("onReward");
                    // Only records the reward; the result code goes out when the ad closes.
                    videoRewarded = true;
                    if (adListener != null) {
                        adListener.onReward();
                    }
                }

                @Override
                public void onRewardedVideoAdPlayFailed(final GalnovioAdError galnovioAdError) {
                    String message;
                    if (galnovioAdError == null) {
                        message = "reward ad is not ready";
                    } else {
                        message = galnovioAdError.toString();
                    }
                    logger.infoLog("onRewardedVideoAdPlayFailed: " + message);
                    // With an AndroidListener, the 1003 result 5 report is posted to the saved
                    // Looper. For a non-null SDK error, the posted task then runs the close
                    // handling, which reports the reward result and reloads.
                    if (getAndroidListener() != null) {
                        if (mainLooper == null) {
                            mainLooper = Looper.getMainLooper();
                        }
                        Handler handler = new Handler(mainLooper);
                        final String finalMessage = message;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getAndroidListener() != null) {
                                    videoReady = false;
                                    getAndroidListener().onCallbackAdToUnity(1003, 5, finalMessage);
                                    if (galnovioAdError != null){
                                        onRewardedVideoAdClosed();
                                    }
                                }
                            }
                        });
                    }
                    // For the optional listener, the error is rebuilt with code -1 when none was
                    // given. The close handling runs directly here only when no AndroidListener
                    // exists, so the posted path and this path don't both run it.
                    if (adListener != null) {
                        videoReady = false;
                        adListener.onRewardedVideoAdPlayFailed(new GalnovioAdError(galnovioAdError == null ? "-1" : galnovioAdError.getCode(), message));
                        if (galnovioAdError != null && androidListener == null) {
                            this.onRewardedVideoAdClosed();
                        }

                    }
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    logger.infoLog("onRewardedVideoAdLoaded");
                    videoReady = true;
                    videoLoading = false;
                    // Listeners hear about the load only when a caller asked for it through
                    // loadVideoAd. Background reloads after a close only set videoReady.
                    if (videoRequestPending) {
                        if (getAndroidListener() != null) {
                            callbackToUnity(1003, 3, "");
                        }
                        if (adListener != null) {
                            adListener.onRewardedVideoAdLoaded();
                        }
                        videoRequestPending = false;
                    }
                }

                @Override
                public void onRewardedVideoAdPlayStart() {
                    adIsShown = true;
                    logger.infoLog("onRewardedVideoAdPlayStart");
                    if (getAndroidListener() != null) {
                        callbackToUnity(1003, 4, "");
                    }
                    if (adListener != null) {
                        adListener.onRewardedVideoAdPlayStart();
                    }
                }

                @Override
                public void onRewardedVideoAdPlayEnd() {
                    logger.infoLog("onRewardedVideoAdPlayEnd");
                }

                @Override
                public void onRewardedVideoAdPlayClicked() {
                    logger.infoLog("onRewardedVideoAdPlayClicked");
                    if (getAndroidListener() != null) {
                        callbackToUnity(1003, 2, "");
                    }
                    if (adListener != null) {
                        adListener.onRewardedVideoAdPlayClicked();
                    }
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    adIsShown = false;
                    logger.infoLog("onRewardedVideoAdClosed");
                    // The reward state is captured before videoRewarded is reset below, because
                    // the posted task runs later and would otherwise read the cleared flag.
                    final int rewardResult = videoRewarded ? 1 : 0;
                    if (mainLooper == null) {
                        mainLooper = Looper.getMainLooper();
                    }
                    Handler handler = new Handler(mainLooper);
                    // The posted task clears readiness, sends 1003 with 1 or 0, and reloads. When
                    // both listeners are set, innerLoadVideoAd is called on both paths. The direct
                    // call runs first and sets videoLoading, so the posted call is a no-op if that
                    // load is still running.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoReady = false;
                            logger.infoLog("in handler");
                            if (getAndroidListener() != null) {
                                getAndroidListener().onCallbackAdToUnity(1003, rewardResult, "");
                                //load ad again
                                innerLoadVideoAd(rewardPlacementId);
                            }
                        }
                    });
                    videoRewarded = false;
                    if (adListener != null) {
                        logger.infoLog("in ad listener");
                        videoReady = false;
                        adListener.onRewardedVideoAdClosed();
                        innerLoadVideoAd(rewardPlacementId);
                    }
                }

                @Override
                public void onRewardedVideoAdFailed(final GalnovioAdError galnovioAdError) {
                    String msg;
                    if (galnovioAdError == null) {
                        msg = "reward ad is loading";
                    } else {
                        msg = galnovioAdError.toString();
                    }
                    logger.infoLog("onRewardedVideoAdFailed" + msg);
                    videoLoading = false;
                    // Only a load a caller asked for reports failure, with -1. The null-error
                    // message is used when the SDK passes no error.
                    if (videoRequestPending) {
                        videoRequestPending = false;
                        if (getAndroidListener() != null) {
                            callbackToUnity(1003, -1, msg);
                        }
                        if (adListener != null) {
                            adListener.onRewardedVideoAdFailed(galnovioAdError);
                        }
                    }
                }
            };
            rewardAd.setAdListener(rewardListener);
        }
        // Starts no second load while one is running; the loaded or failed callback clears the
        // flag.
        if (videoLoading) {
            logger.infoLog("innerLoadVideoAd ad is loading");
        } else {
            videoLoading = true;
            rewardAd.load();
        }
    }

    /**
     * Same structure as innerLoadVideoAd: the first call fixes the ad object, the listener and the
     * placement id.
     */
    public void innerLoadInterstitialAd(final String placementId) {
        logger.infoLog("innerLoadInterstitialAd");
        if (interstitialAd == null) {
            this.interstitialPlacementId = placementId;
            interstitialAd = new GalnovioInterstitialAd(this.ctx, placementId);
            logger.infoLog("AddInterstitialAdListener");
            interstitialListener = new GalnovioInterstitialAdListener() {
                @Override
                public void onInterstitialAdClose() {
                    adIsShown = false;
                    logger.infoLog("onInterstitialAdClose");
                    // Readiness is cleared right away. The posted task sends 1002 with result 1
                    // and reloads. The optional-listener path reloads as well, and
                    // interstitialLoading keeps the two loads from overlapping.
                    interstitialReady = false;
                    if (mainLooper == null) {
                        mainLooper = Looper.getMainLooper();
                    }
                    Handler handler = new Handler(mainLooper);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getAndroidListener() != null) {
                                getAndroidListener().onCallbackAdToUnity(1002, 1, "");
                                //load ad again
                                innerLoadInterstitialAd(interstitialPlacementId);
                            }
                        }
                    });
                    if (adListener != null) {
                        adListener.onInterstitialAdClose();
                        innerLoadInterstitialAd(interstitialPlacementId);
                    } else {
                        logger.infoLog("madlistener is null");
                    }
                }

                @Override
                public void onInterstitialAdLoaded() {
                    logger.infoLog("onInterstitialAdLoaded");
                    interstitialLoading = false;
                    interstitialReady = true;
                    // Loaded results reach listeners only for a pending loadInterstitialAd
                    // request.
                    if (interstitialRequestPending) {
                        if (getAndroidListener() != null) {
                            callbackToUnity(1002, 3, "");
                        }
                        if (adListener != null) {
                            adListener.onInterstitialAdLoaded();
                        }
                        interstitialRequestPending = false;
                    }
                }

                @Override
                public void onInterstitialAdLoadFail(GalnovioAdError galnovioAdError) {
                    String message = galnovioAdError.toString();
                    logger.infoLog("onInterstitialAdLoadFail: " + message);
                    interstitialLoading = false;
                    if (interstitialRequestPending) {
                        interstitialRequestPending = false;
                        if (getAndroidListener() != null) {
                            // Unlike the reward path, the AndroidListener gets an empty message
                            // here rather than the error text.
                            callbackToUnity(1002, -1, "");
                        }
                        if (adListener != null) {
                            adListener.onInterstitialAdLoadFail(galnovioAdError);
                        }
                    }
                }

                @Override
                public void onInterstitialAdShow() {
                    adIsShown = true;
                    logger.infoLog("onInterstitialAdShow");
                    // callbackToUnity checks for an AndroidListener itself, so no outer check is
                    // needed here.
                    callbackToUnity(1002, 4, "");
                    if (adListener != null) {
                        adListener.onInterstitialAdShow();
                    }
                }

                @Override
                public void onInterstitialAdClicked() {
                    logger.infoLog("onInterstitialAdClicked");
                    if (getAndroidListener() != null) {
                        callbackToUnity(1002, 2, "");
                    }
                    if (adListener != null) {
                        adListener.onInterstitialAdClicked();
                    }
                }

                @Override
                public void onInterstitialAdVideoError(final GalnovioAdError error) {
                    // Handles both SDK play errors and the null error passed by
                    // showInterstitialAd. Either way, result 5 is posted and a reload follows.
                    // When the error is null, the listener gets code -1 with a not-ready message.
                    interstitialReady = false;
                    String message = error != null ? error.toString() : null;
                    logger.infoLog("onInterstitialAdVideoError" + message);
                    if (mainLooper == null) {
                        mainLooper = Looper.getMainLooper();
                    }
                    Handler handler = new Handler(mainLooper);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getAndroidListener() != null) {
                                getAndroidListener().onCallbackAdToUnity(1002, 5, "");
                                //load ad again
                                innerLoadInterstitialAd(interstitialPlacementId);
                            }
                        }
                    });
                    if (adListener != null) {
                        logger.infoLog("adlistener in");
                        adListener.onInterstitialAdVideoError(new GalnovioAdError(error == null ? "-1" : error.getCode(), error == null ? "inter is not ready" : error.getErrMsg()));
                        innerLoadInterstitialAd(interstitialPlacementId);
                    }
                }

                @Override
                public void onInterstitialAdVideoStart() {
                    logger.infoLog("onInterstitialAdVideoStart");
                }

                @Override
                public void onInterstitialAdVideoEnd() {
                    logger.infoLog("onInterstitialAdVideoEnd");
                }
            };
            interstitialAd.setAdListener(interstitialListener);
        }

        if (interstitialLoading) {
            logger.infoLog("innerLoadInterstitialAd ad is loading");
        } else {
            interstitialLoading = true;
            interstitialAd.load();
        }
    }

    /**
     * Posts the callback to the saved Looper, or to the main Looper if none was recorded, so it
     * runs later from that Looper's queue rather than inside the current call. Nothing is posted
     * when no AndroidListener is set, and the listener is fetched again when the task runs.
     */
    public final void callbackToUnity(final int adTypeId, final int adResultId, final String message) {
        if (getAndroidListener() != null) {
            if (mainLooper == null) {
                mainLooper = Looper.getMainLooper();
            }
            Handler handler = new Handler(mainLooper);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getAndroidListener().onCallbackAdToUnity(adTypeId, adResultId, message);
                }
            });
        }

    }

    public boolean canShowInterstitial() {
        return canShowInterstitial(null);
    }

    /**
     * Asks GameSDK directly and does not consult interstitialReady. The no-argument form passes a
     * null placement id.
     */
    public boolean canShowInterstitial(String placementId) {
        boolean ready = GameSDK.canShowInterstitial(placementId);
        logger.infoLog("canShowInterstitial: " + ready);
        return ready;
    }

    public String getSplashPlacementId() {
        return this.splashPlacementId;
    }
}
