/*
 * Static entry point that sets up the game SDK from AndroidManifest meta-data and then runs
 * app-wide services. initialize must run on the main thread and reads the app key and channel. The
 * private singleton's init then reads the Umeng and WeChat keys and picks the final channel. It
 * sets up config storage, analytics, error reporting, lifecycle tracking and activity callbacks,
 * starts the heartbeat thread and the OAID lookup, and only then sets the flag that GalnovioConfig
 * checks. Static setters register listeners for foreground and background changes and for server
 * timestamps.
 */
package com.milefen.gaming;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.net.shoot.sharetracesdk.ShareTrace;

import com.bytedance.hume.readapk.HumeSDK;
import com.umeng.commonsdk.statistics.common.DeviceConfig;
import com.milefen.gaming.init.AdapterConfigManager;
import com.milefen.gaming.config.DataStore;
import com.milefen.gaming.config.ErrorReporter;
import com.milefen.gaming.config.HeartbeatTask;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.config.SdkClient;
import com.milefen.gaming.config.SessionTracker;
import com.milefen.gaming.config.UserIdProvider;
import com.milefen.gaming.report.ServerResponse;
import com.milefen.gaming.oaid.OaidHelper;
import com.milefen.gaming.utils.AppUtils;
import com.milefen.gaming.utils.DeviceUtils;
import com.milefen.gaming.utils.Logger;

import java.util.List;

/**
 * Main class for initializing GAME SDK. <br />
 * This is a non-instantiable static class.
 *
 */
public class GameSDK {
    private GameSDK() {
    }

    /**
     * Set only at the end of a successful init. Any earlier return leaves it false, so a later
     * initialize call runs the whole sequence again.
     */
    private static boolean initialized = false;
    /**
     * Assigned in initialize before the meta-data checks, so it is non-null even when
     * initialization later fails.
     */
    private static Context appContext;

    /**
     * Tracks app visibility in two ways. A started-activity counter drives LifecycleTracker's
     * become-active and resign-active events and the app listener. An ActivityManager foreground
     * check drives session start and end and the foreground and background events.
     */
    private static class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // nop
        }

        @Override
        public void onActivityStarted(Activity activity) {

            // Only the 0 to 1 change counts. With A started (1) and B started (2), then A stopped
            // (1), no event fires. The app listener is told on every such change, while
            // onBecomeActive also needs isInBack, which starts true.
            if (++activityStartCount == 1) {
                if (isInBack) {
                    isInBack = false;
                    LifecycleTracker.getInstance().onBecomeActive();
                    Log.i("GalnovioSDK", "onActivityStarted: ");
                }

                if (appListener != null) {
                    appListener.inForeground();
                }
            }
        }


        @Override
        public void onActivityResumed(Activity activity) {
            // mLastStopIsForeground starts false, so the first resume always starts a session.
            // Later resumes start one only when the last pause or stop found the process outside
            // the foreground.
            if (!mLastStopIsForeground) {
                SessionTracker.getInstance().startSession(mApp.getApplicationContext());
                LifecycleTracker.getInstance().onForeground();
            }

            // onLaunch fires once per callbacks object, and init registers one such object a
            // single time.
            if (mIsFirstRun) {
                LifecycleTracker.getInstance().onLaunch();
                mIsFirstRun = false;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Sampled at pause so that the next resume knows whether the app left the foreground
            // in between.
            mLastStopIsForeground = isAppOnForeground(activity.getApplicationContext());
        }

        @Override
        public void onActivityStopped(Activity activity) {

            // The counter is back at 0 once every started activity has stopped. isInBack then lets
            // the next start report onBecomeActive.
            if (--activityStartCount == 0) {
                isInBack = true;
                LifecycleTracker.getInstance().onResignActive();
                if (appListener != null) {
                    appListener.inBackground();
                }
            }

            // Sampled again at stop. When no foreground process of this package remains, the
            // session ends and onBackground fires, whatever the counter says.
            mLastStopIsForeground = isAppOnForeground(activity.getApplicationContext());

            if (!mLastStopIsForeground) {
                SessionTracker.getInstance().endSession();
                LifecycleTracker.getInstance().onBackground();
            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // nop
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // the last screen closed, not one of several nor a rotation
            if (activityStartCount == 0 && !activity.isChangingConfigurations()) {
                LifecycleTracker.getInstance().onTerminate();
            }
        }

        ActivityLifecycleCallbacks(Application application) {
            this.mApp = application;
        }

        private Application mApp;
        private String launchDate;
        private boolean mLastStopIsForeground = false;
        private boolean mIsFirstRun = true;
        private int activityStartCount = 0;
        private boolean isInBack = true;

        /**
         * Returns true when a running process whose name starts with the package name has
         * IMPORTANCE_FOREGROUND, so a secondary process such as "pkg:remote" also counts. A null
         * process list, or any Throwable (passed to ErrorReporter), yields false.
         */
        private boolean isAppOnForeground(Context context) {
            try {

                ActivityManager activityManager
                        = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                List<ActivityManager.RunningAppProcessInfo> appProcesses
                        = activityManager.getRunningAppProcesses();
                if (appProcesses == null) {
                    return false;
                }
                final String packageName = AppUtils.getPackageName(context);
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.importance
                            == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && appProcess.processName.startsWith(packageName)) {
                        return true;
                    }
                }

            } catch (Throwable t) {
                ErrorReporter.reportError(t, "isAppOnForeground");
            }
            return false;
        }
    }

    private static Logger logger = new Logger(GameSDK.class.getSimpleName());
    private Application app;
    private Handler mainHandler;
    private static boolean debuggable;
    private static boolean loggable;
    private boolean useCoin;
    /**
     * volatile, so a write from any thread is visible to callers of isFirstHeartBeatSuccess on
     * other threads.
     */
    private static volatile boolean firstHeartbeatSucceeded;
    private static boolean ignoreHume;
    private HeartbeatTask heartbeatTask;
    private DataStore dataStore;
    private AdapterConfigManager adapterConfigManager;
    private String appKey;
    private String channel;
    private String umengAppKey;
    private String wechatAppId;
    /**
     * The setters for these static listeners do not check initialization, so the listeners can be
     * registered before initialize; they are read when the callbacks fire.
     */
    private static ServerTimestampListerner timestampListener;
    private static GalnovioAppListener appListener;


    /**
     * Global check with no position; unlike the overload, it records nothing in PlayStats.
     */
    public static boolean canShowInterstitial() {
        return getInstance().interstitialState.canShowGlobal();
    }


    public static boolean canShowInterstitial(String pos) {
        // The decision comes first. The trigger is then always counted, the last-shown record is
        // updated only when showing is allowed, and the outcome is recorded for this position.
        boolean ret = GameSDK.getInstance().interstitialState.canShow(pos);
        PlayStats.getInstance(appContext).incInterstitialTrigger(pos);
        if (ret) {
            PlayStats.getInstance(appContext).recordInterstitialLast(pos);
        }
        PlayStats.getInstance(appContext).updateInterstitialTrigger(ret, pos);
        return ret;
    }


    private InterstitialFrequencyController interstitialState = new InterstitialFrequencyController();
    private SdkClient client;


    public static void configShareTrace(Application application) {
        ShareTrace.init(application);
    }


    public static String getAppKey() {
        return getInstance().appKey;
    }

    public static String getAppName() {
        return AppUtils.getAppName(getMainContext());
    }

    public static String getChannel() {
        GameSDK instance = getInstance();
        if (instance != null) {
            // channel holds the value chosen in init rather than the raw meta-data, and stays null
            // until init succeeds.
            return instance.channel;
        }
        return "";
    }

    public static Context getMainContext() {
        // app is set in init, so this returns null before a successful initialization.
        return getInstance().app;
    }

    public static void initialize(Application application) {
        initialize(application, null);
    }

    public static void initialize(Application application, InitializeListener listener) {

        Log.i("GalnovioSDK", "start init");
        try {
            // A call from any other thread is refused with an error log and no exception.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                Log.e("GalnovioSDK", String.format("%s can only be initialized on the main thread.", "Galnovio SDK"));
                return;
            }


            DeviceUtils.init(application);

            GameSDK.appContext = application.getApplicationContext();

            PackageManager pm = application.getPackageManager();
            // GET_META_DATA is needed for appInfo.metaData to be filled; without it the bundle is
            // null.
            ApplicationInfo appInfo = pm.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = appInfo.metaData;
            if (meta == null) {
                Log.e("GalnovioSDK", "<meta-data> not found in <application> in AndroidManifest.xml");
                return;
            }

            String appKey = meta.getString("GALNOVIO_APPKEY");
            String channel = meta.getString("GALNOVIO_CHANNEL");
            // 如果配置了 UMENG_CHANNEL，则使用它作为渠道
            String umengChannel = meta.getString("UMENG_CHANNEL");

            debuggable = (meta.getBoolean("GALNOVIO_DEBUGABLE", false));
            loggable = (meta.getBoolean("GALNOVIO_LOGGABLE", false));
            // Bundle.getBoolean without a default yields false when the key is absent.
            ignoreHume = meta.getBoolean("GALNOVIO_IGNORE_HUME");
            // A non-empty UMENG_CHANNEL replaces GALNOVIO_CHANNEL: values "a" and "b" give "b",
            // and "a" with an empty Umeng value gives "a".
            channel = TextUtils.isEmpty(umengChannel) ? channel : umengChannel;

            if (TextUtils.isEmpty(appKey)) {
                Log.e("GalnovioSDK", String.format("<meta-data android:name=\"%s\" ... > not found in <application> or value is empty. Please check your AndroidManifest.xml", "GALNOVIO_APPKEY"));
                return;
            }

            if (TextUtils.isEmpty(channel)) {
                Log.e("GalnovioSDK", String.format("<meta-data android:name=\"%s\" ... > not found in <application> or value is empty. Please check your AndroidManifest.xml", "GALNOVIO_CHANNEL"));
                return;
            }
            assert appKey != null;
            assert channel != null;
            // Anything thrown inside, including NameNotFoundException from the package lookup, is
            // caught below and only logged.
            startInit(application, appKey, channel, listener);
        } catch (Throwable t) {
            Log.e("GalnovioSDK", "Fail to initialize Game SDK", t);
            logger.printStackTrace(t);
        }

        Log.i("GalnovioSDK", "complete init");

    }

    /**
     * 是否设置了关闭开屏广告
     *
     * @return true则关闭，否则不关闭
     */
    public static boolean isCloseSplashAd() {
        return LocalConfigManager.getInstance().shouldCloseSplash();
    }


    public static boolean isDebugable() {
        return debuggable;
    }

    public static boolean isFirstHeartBeatSuccess() {
        return firstHeartbeatSucceeded;
    }

    public static boolean isInitialized() {
        return GameSDK.initialized;
    }

    public static boolean isLoggable() {
        return GameSDK.loggable;
    }

    public static boolean isUseCoin() {
        return getInstance().useCoin;
    }

    //判断是否是debug apk
    public static boolean isdebugApk() {
        boolean debugable = false;
        try {
            // FLAG_DEBUGGABLE reflects the manifest's debuggable attribute. Before initialize,
            // appContext is null, and the resulting exception leaves the answer false.
            debugable = (GameSDK.appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            //ignore;
        }
        Log.i("GalnovioSDK", "debug: " + debugable);
        return debugable;
    }


    public static void onRequestPermissions(int requestCode, String[] permissions, int[] results) {
        Log.i("GalnovioSDK", "onRequestPermissions: " + requestCode + " version: " + Build.VERSION.SDK_INT);
        // Activation here covers API 26 to 28 only. On API 29 and above, the OAID callback in init
        // activates the tracker, and below 26 neither path does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // 8.0 以上
                if (!LifecycleTracker.isActivated()) {
                    LifecycleTracker.activate();
                }

            }


        }
    }


    public static void setAppListener(GalnovioAppListener listener) {
        appListener = listener;
    }


    public static void setTimestampListerner(ServerTimestampListerner listener) {
        timestampListener = listener;
    }

    public static void setUseCoin(boolean useCoin) {
        // useCoin lives on the singleton and defaults to false.
        getInstance().useCoin = useCoin;
    }

    /**
     * Stores the flag that isCloseSplashAd reads back through LocalConfigManager.
     */
    public static void shouldCloseSplashAd(boolean shouldCloseSplashAd) {
        LocalConfigManager.getInstance().setShouldCloseSplash(shouldCloseSplashAd);
    }

    static boolean isInitializedFlag() {
        return initialized;
    }

    private synchronized void init(Application application, String appKey, String channel, final InitializeListener listener) {
        // synchronized together with this check means a second initialize call only logs a
        // warning.
        if (initialized) {
            Log.w("GalnovioSDK", String.format("%s already initialized with APP_KEY '%s'", "Galnovio SDK", appKey));
            return;
        }

        // checkManifestMeta also fills umengAppKey and wechatAppId, which GalnovioEvents.init and
        // GalnovioShare.init read further down, so it runs first.
        if (!checkManifestMeta(application)) {
            Log.e("GalnovioSDK", "!!!!!!!!!!!!!!!!!!!!!!");
            Log.e("GalnovioSDK", String.format("%s init failed.", "Galnovio SDK"));
            Log.e("GalnovioSDK", "!!!!!!!!!!!!!!!!!!!!!!");
            return;
        }

        mainHandler = new Handler(application.getMainLooper());
        this.app = application;
        this.appKey = appKey;

        final String humeChannel = HumeSDK.getChannel(application);

        // Unless GALNOVIO_IGNORE_HUME is true, a non-empty Hume channel wins over both manifest
        // channels. Manifest "a", Umeng "b" and Hume "c" give "c"; with the flag set, the result
        // stays "b".
        if (!ignoreHume && humeChannel.length() > 0) {
            channel = humeChannel;
        }

        this.channel = channel;
        Log.i("GalnovioSDK", String.format("%s initialize with APP_KEY '%s' '%s'; SDK version is %s", "Galnovio SDK", appKey, channel, "2.6.2"));
        LocalConfigManager.init(app.getApplicationContext());
        LocalConfigManager.getInstance().setInstallTime(System.currentTimeMillis());
        LocalConfigManager.getInstance().setFirstOpenTime(System.currentTimeMillis());
        LocalConfigManager.getInstance().incrementLaunchTimes();

        client = new SdkClient(app.getApplicationContext());
        dataStore = new DataStore(client);
        Log.i("GalnovioSDK", String.format("did: %s, yluid: %s", UserIdProvider.getInstance().getUid(application), LocalConfigManager.getInstance().getReUserId()));
        GalnovioEvents.init(app.getApplicationContext(), umengAppKey, channel, SdkMode.Production, dataStore);
        Log.d("Test", "DeviceConfigEx.getDeviceIdForGeneral: " + DeviceConfig.getDeviceIdForGeneral(app));
        LocalConfigManager.getInstance().setAccessToken(umengAppKey);
        LocalConfigManager.getInstance().setInstallVersion(AppUtils.getVersionName(appContext));
        LocalConfigManager.getInstance().setInstallChannel(channel);

        LocalConfigManager.setListener(new LocalConfigManager.LocalConfigListener() {
            @Override
            public void onLocalConfigUpdated() {
            }

            private boolean mAdaptersInitialized = false;

            private void initAdapterConfigurations() {
                if (!mAdaptersInitialized) {
                    logger.debugLog("initialize adapters");
                    try {
                        adapterConfigManager.initialize(app.getApplicationContext());
                    } catch (Exception e) {
                        Log.e("GalnovioSDK", "fatal! Fail to init adapters");
                    }
                    mAdaptersInitialized = true;
                } else {
                    logger.debugLog("adapter config manager already initialized ");
                }
            }
        });
        ErrorReporter.configure(app.getApplicationContext(), dataStore);

        // The tracker is set up before the activity callbacks are registered, because those
        // callbacks call LifecycleTracker.getInstance().
        LifecycleTracker.initialize(app.getApplicationContext(), dataStore);

        app.registerActivityLifecycleCallbacks(new GameSDK.ActivityLifecycleCallbacks(app));
        heartbeatTask = new HeartbeatTask(app.getApplicationContext(), client, dataStore);

        // Both callbacks post to the main thread through mainHandler before calling the caller's
        // listeners; the success flag itself is set directly on the calling thread.
        heartbeatTask.setListener(new HeartbeatTask.HeartbeatListener() {
            private static void notifyTimestamp(ServerResponse response) {
                timestampListener.onGetServerTimestamp(response.getServerTime());
            }

            @Override
            public void onFirstHeartbeatSuccess() {
                if (listener != null) {
                    mainHandler.post(listener::onFinished);
                }
                firstHeartbeatSucceeded = true;

            }

            @Override
            public void onHeartbeatSuccess(final ServerResponse response) {
                if (timestampListener != null) {
                    mainHandler.post(() -> notifyTimestamp(response));
                }
                firstHeartbeatSucceeded = true;
            }

        });

        // The heartbeat runs on its own thread, so init returns without waiting for it.
        new Thread(heartbeatTask).start();

        OaidHelper.fetchOaid(application, new OaidHelper.OaidCallback() {
            @Override
            public void OnGetOaid(String oaid) {
                // The OAID is stored on every API level, before the version check.
                LocalConfigManager.getInstance().setDeviceOaid(oaid);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    return;
                }
                if (!LifecycleTracker.isActivated()) {
                    LifecycleTracker.activate();
                }
            }
        });

        GalnovioShare.init(application, wechatAppId);
        GameSDK.initialized = true;
    }

    /**
     * Returns false with an error log when meta-data is missing or UMENG_APPKEY or UMENG_CHANNEL
     * is empty; WECHAT_APPID is read but not required. A manifest without UMENG_CHANNEL therefore
     * passes initialize's own checks but fails here.
     */
    private boolean checkManifestMeta(Application application) {
        try {
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta == null) {
                Log.e("GalnovioSDK", "<meta-data> not found in <application> in AndroidManifest.xml");
                return false;
            }
            this.umengAppKey = meta.getString("UMENG_APPKEY");
            String channel = meta.getString("UMENG_CHANNEL");
            this.wechatAppId = meta.getString("WECHAT_APPID");
            if (TextUtils.isEmpty(this.umengAppKey)) {
                Log.e("GalnovioSDK", String.format("<meta-data android:name=\"%s\" ... > not found in <application> or value is empty. Please check your AndroidManifest.xml", "UMENG_APPKEY"));
                return false;
            } else if (TextUtils.isEmpty(channel)) {
                Log.e("GalnovioSDK", String.format("<meta-data android:name=\"%s\" ... > not found in <application> or value is empty. Please check your AndroidManifest.xml", "UMENG_CHANNEL"));
                return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("GalnovioSDK", "fail to check umeng meta-data", e);
            return false;
        }
    }

    private static void startInit(Application application, String appKey, String channel, final InitializeListener listener) {
        getInstance().init(application, appKey, channel, listener);
    }

    /**
     * Created eagerly when the class loads and never reassigned, so getInstance always returns
     * this object.
     */
    private static GameSDK instance = new GameSDK();

    private static GameSDK getInstance() {
        return instance;
    }

    /**
     * onFinished is posted to the main thread through mainHandler.
     */
    public interface InitializeListener {
        /**
         * 此方法会在第一次心跳成功后调用
         */
        void onFinished();
    }

    public interface ServerTimestampListerner {
        void onGetServerTimestamp(long timestamp);
    }

    /**
     * inForeground and inBackground fire when the count of started activities goes from 0 to 1 and
     * from 1 to 0.
     */
    public interface GalnovioAppListener {
        void inForeground();

        void inBackground();
    }
}
