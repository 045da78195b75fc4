/*
 * Singleton built by initialize, which stamps the launch time and holds the Context and DataStore.
 * Each on* method stores one AppEventReport, and onLaunch also carries the launch timestamp.
 * activate checks and sets the activated flag through LocalConfigManager, so Activation is stored
 * at most once while that flag stays set.
 */
package com.milefen.gaming;

import android.content.Context;

import com.milefen.gaming.config.DataStore;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.report.AppEventReport;
import com.milefen.gaming.utils.Logger;

/**
 * 记录应用的生命周期事件（启动、前后台、激活等）
 */
public class LifecycleTracker {
    private static LifecycleTracker instance;
    private Logger logger = new Logger(LifecycleTracker.class.getSimpleName());
    private Context context;
    private DataStore dataStore;
    /**
     * Wall-clock milliseconds taken at construction and reused by every onLaunch call.
     */
    private long launchTs;

    private LifecycleTracker(Context context, DataStore dataStore) {
        this.context = context;
        this.dataStore = dataStore;
        this.launchTs = System.currentTimeMillis();
    }

    /**
     * Each call replaces the instance and so resets launchTs; getInstance returns null before the
     * first call.
     */
    public static synchronized void initialize(Context context, DataStore dataStore) {
        instance = new LifecycleTracker(context, dataStore);
    }

    public static LifecycleTracker getInstance() {
        return instance;
    }

    public static boolean isActivated() {
        return LocalConfigManager.getInstance().isActivated();
    }

    /**
     * 上报一次激活事件，只上报一次
     */
    public static synchronized void activate() {
        // Skips when not initialized or already activated; the method is synchronized so that two
        // callers can't both pass this check and store two Activation events.
        if (instance == null || isActivated()) {
            return;
        }
        instance.track(AppEventReport.AppEvent.Activation);
        LocalConfigManager.getInstance().setActivated(true);
    }

    public void onLaunch() {
        AppEventReport report = new AppEventReport(context, AppEventReport.AppEvent.Launch);
        report.setLaunchTs(launchTs);
        dataStore.storeEvent(report);
    }

    public void onForeground() {
        track(AppEventReport.AppEvent.Foreground);
    }

    public void onBackground() {
        track(AppEventReport.AppEvent.Background);
    }

    public void onBecomeActive() {
        track(AppEventReport.AppEvent.BecomeActive);
    }

    public void onResignActive() {
        track(AppEventReport.AppEvent.ResignActive);
    }

    public void onTerminate() {
        track(AppEventReport.AppEvent.Terminate);
    }

    private void track(AppEventReport.AppEvent event) {
        logger.debugLog("track " + event);
        dataStore.storeEvent(new AppEventReport(context, event));
    }
}
