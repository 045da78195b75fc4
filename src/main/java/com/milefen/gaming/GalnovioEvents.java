/*
 * Static event facade. init stores the Context and DataStore and starts UMConfigure and PlayStats.
 * Every public tracking method ends in track, which wraps the event name, an optional placement
 * and a value map in a PlacementEventReport and stores it. The level, player-level, guide, ad and
 * bonus methods first update PlayStats or LocalConfigManager counters. track checks the stored
 * DataStore, so calls made before init are dropped with a warning.
 */
package com.milefen.gaming;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;
import com.milefen.gaming.config.DataStore;
import com.milefen.gaming.config.LocalConfigManager;
import com.milefen.gaming.report.PlacementEventReport;
import com.milefen.gaming.report.PlacementEventReport.PlacementEvent;
import com.milefen.gaming.toolbox.CommonResponseDataProduct;
import com.milefen.gaming.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏事件：每个事件都作为 PlacementEventReport 存入事件库，由 EventSenderTask 上报。
 */
public class GalnovioEvents {
    private static Logger logger = new Logger(GalnovioEvents.class.getSimpleName());
    private static Context context;
    /**
     * Null until init; track uses this to drop any event sent before initialization.
     */
    private static DataStore dataStore;
    /**
     * Last level passed to onUpdatePlayerLevel, 0 until then, and held only in memory.
     */
    private static int currentGameLevel;

    public GalnovioEvents() {
    }

    /**
     * Stores context and dataStore before anything else; mode is only logged, and markLaunchTime
     * runs again on every init call.
     */
    public static void init(Context context, String umengAppKey, String channel, SdkMode mode, DataStore dataStore) {
        GalnovioEvents.context = context;
        GalnovioEvents.dataStore = dataStore;
        UMConfigure.init(context, umengAppKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null);
        PlayStats.getInstance(context).markLaunchTime();
        logger.debugLog("init with mode " + mode);
    }

    public static void setLoggable(boolean loggable) {
        UMConfigure.setLogEnabled(loggable);
    }

    public static int getCurrentGameLevel() {
        return currentGameLevel;
    }

    public static void onEvent(String name) {
        onEvent(name, null);
    }

    public static void onEvent(String name, Map map) {
        track(name, null, map);
    }

    /**
     * Built-in events use the enum's toString as the event name and carry no placement.
     */
    public static void sendInnerEvent(PlacementEvent event, Map map) {
        track(event.toString(), null, map);
    }

    public static void enterLaunchLoading() {
        sendInnerEvent(PlacementEvent.EnterLoading, null);
    }

    public static void enterGame() {
        sendInnerEvent(PlacementEvent.EnterGame, null);
    }

    /**
     * Each level event sends a one-entry map, so levelId "3" gives {level: "3"}.
     */
    public static void onLevelStart(String levelId) {
        sendInnerEvent(PlacementEvent.LevelStart, levelValues(levelId));
    }

    /**
     * Passing a level bumps both stage counters in PlayStats before LevelComplete is stored;
     * starting or failing a level leaves the counters alone.
     */
    public static void onLevelPassed(String levelId) {
        PlayStats.getInstance(context).incStageCount();
        PlayStats.getInstance(context).incStageLevelCount();
        sendInnerEvent(PlacementEvent.LevelComplete, levelValues(levelId));
    }

    public static void onLevelFailed(String levelId) {
        sendInnerEvent(PlacementEvent.LevelFail, levelValues(levelId));
    }

    public static void onLevelStartOcean(String levelId) {
        onLevelStart(levelId);
    }

    public static void onLevelPassedOcean(String levelId) {
        onLevelPassed(levelId);
    }

    public static void onLevelFailedOcean(String levelId) {
        onLevelFailed(levelId);
    }

    /**
     * Updates the in-memory level and the PlayStats stage number, then sends UserLevel with an int
     * value, so 5 gives {level: 5}.
     */
    public static void onUpdatePlayerLevel(int level) {
        currentGameLevel = level;
        PlayStats.getInstance(context).setStageNo(level);
        Map<String, Object> map = new HashMap<>();
        map.put("level", level);
        sendInnerEvent(PlacementEvent.UserLevel, map);
    }

    /**
     * Copies the stored step list before appending, so the list returned by getUserGuideSteps is
     * not changed in place, then saves the new list; a repeated step is appended again.
     */
    public static void onUserGuideStep(String step) {
        List steps = new ArrayList(LocalConfigManager.getInstance().getUserGuideSteps());
        steps.add(step);
        LocalConfigManager.getInstance().setUserGuideSteps(steps);
        Map<String, Object> map = new HashMap<>();
        map.put("step", step);
        sendInnerEvent(PlacementEvent.UserGuideStep, map);
    }

    public static void onSplashAdImpression() {
        sendInnerEvent(PlacementEvent.AdSplashShown, null);
    }

    public static void onSplashAdClicked() {
        sendInnerEvent(PlacementEvent.AdSplashClick, null);
    }

    /**
     * Ad events pass the placement to track as its own field, not inside the value map;
     * impressions and rewards also bump LocalConfigManager counters, and clicks do not.
     */
    public static void onInterstitialAdImpression(String placement) {
        LocalConfigManager.getInstance().incrementInterAdTimes();
        track(PlacementEvent.AdInterstitialImp.toString(), placement, null);
    }

    public static void onInterstitialAdClicked(String placement) {
        track(PlacementEvent.AdInterstitialClicked.toString(), placement, null);
    }

    public static void onRewardedAdImpression(String placement) {
        LocalConfigManager.getInstance().incrementRewardAdTimes();
        track(PlacementEvent.AdRewardImp.toString(), placement, null);
    }

    public static void onRewardedAdClicked(String placement) {
        track(PlacementEvent.AdRewardClicked.toString(), placement, null);
    }

    public static void onRewardedAdReward(String placement) {
        LocalConfigManager.getInstance().incrementRewardedAdTimes();
        track(PlacementEvent.AdRewardAchieve.toString(), placement, null);
    }

    public static void bonusShown(String bid) {
        PlayStats.getInstance(context).incReShownCount();
        sendInnerEvent(PlacementEvent.BonusShown, bonusValues(bid));
    }

    /**
     * Before the event is stored, bumps the total and today give-up counts, then calls
     * updateGiveup(false), updateSerialGiveup(false) and updateSerialOpen(true).
     */
    public static void giveUpBonus(String bid) {
        PlayStats stats = PlayStats.getInstance(context);
        stats.incGiveupCount();
        stats.updateGiveup(false);
        stats.incTodayGiveupCount();
        stats.updateSerialGiveup(false);
        stats.updateSerialOpen(true);
        sendInnerEvent(PlacementEvent.GiveUpBonus, bonusValues(bid));
    }

    public static void onFirstBonusOpen() {
        sendInnerEvent(PlacementEvent.FirstBonusOpen, null);
    }

    /**
     * The purchase goes out as the custom event yl_user_buy with product_id and amount, so product
     * must not be null.
     */
    public static void userBuyEvent(CommonResponseDataProduct product) {
        Map<String, Object> map = new HashMap<>();
        map.put("product_id", product.getProductId());
        map.put("amount", product.getAmount());
        onEvent("yl_user_buy", map);
    }

    private static Map<String, Object> levelValues(String levelId) {
        Map<String, Object> map = new HashMap<>();
        map.put("level", levelId);
        return map;
    }

    private static Map<String, Object> bonusValues(String bid) {
        Map<String, Object> map = new HashMap<>();
        map.put("bid", bid);
        return map;
    }

    /**
     * Returns after logging when init has not run, so such events are not kept for later;
     * otherwise one report is built and stored per call.
     */
    private static void track(String name, String placement, Map map) {
        if (dataStore == null) {
            logger.warnLog("GalnovioEvents is not initialized, event dropped: " + name);
            return;
        }
        PlacementEventReport report = new PlacementEventReport(context, name, placement);
        if (map != null) {
            report.addValues(map);
        }
        dataStore.storeEvent(report);
    }
}
