/*
 * Tracks gameplay and ad-placement counters and exposes them as named variables to QLExpress
 * expressions run through runExpression. Counters live in three places: per-launch fields on the
 * singleton, per-position maps held in placementStats, and a shared state-control map that is read
 * from and written back through LocalConfigManager. Daily counters in that shared map are keyed by
 * a yyyyMMdd prefix. Callers update counters with the inc, update and record methods. Each
 * runExpression call then rewrites the listed variables in expressContext before executing, so
 * expressions see current values.
 */
package com.milefen.gaming;

import android.content.Context;
import android.util.Log;

import com.ql.util.express.DefaultContext;
import com.ql.util.express.ExpressRunner;
import com.milefen.gaming.config.LocalConfigManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PlayStats {
    /**
     * Lazily created single instance. After the first call getInstance ignores its Context, and
     * the constructor does not keep it.
     */
    private static PlayStats instance;
    /**
     * Wall-clock millis stored by markLaunchTime. It is null until then, and getLaunchInterval
     * fills it on demand.
     */
    private Long launchTs;
    private Integer stageNo;
    private Integer stageLevelCount; //本局关卡进度
    private Integer reShownCount; //本局红包展示次数;
    private Integer giveupCount;    //本局红包放弃次数
    private Integer reTriggerCount; //本次启动后续触发次数
    private Integer reOpenCount;    //本次启动后续打开次数
    private Integer reGiveupCount;   //连续放弃次数
    private Integer serialOpenCount;  //连续打开次数
    private Integer serialGiveupCount; //连续放弃次数

    /**
     * Variable bindings shared by every expression run. A key put once, such as g_stage_no or
     * l_launch_ts, stays visible until it is overwritten.
     */
    DefaultContext<String, Object> expressContext;
    /**
     * Per-position counters keyed by placement name, with raw keys such as g_re_place_total_count
     * and l_interstitial_lst. These are not written to LocalConfigManager.
     */
    Map<String, Map> placementStats = new HashMap<>();

    private PlayStats(Context context) {
        expressContext = new DefaultContext<>();
    }

    public static synchronized PlayStats getInstance(Context context) {
        if (null == instance) {
            instance = new PlayStats(context);
        }
        return instance;
    }

    /**
     * A missing key reads as 0. Any other value is parsed from its toString, so a stored Integer,
     * Long or numeric string all work; for example a stored Long 5 gives 5.0. A non-numeric value
     * makes Double.valueOf throw NumberFormatException.
     */
    private Double readStat(String name, Map stats) {
        return (stats.get(name) == null) ? 0: Double.valueOf(stats.get(name).toString());
    }

    /**
     * Position-specific values are read for the given position; a position with no map yet reads
     * as zeros. Runs at the start of each runExpression, so values reflect counters at evaluation
     * time.
     */
    private void fillExpressContext(String position) {
        expressContext.put("g_days", getLaunchDays());
        expressContext.put("l_launch_ts_interval", getLaunchInterval());
        expressContext.put("g_re_place_total_count", getPlacementTotalCount(position));
        expressContext.put("d_re_place_today_count", getPlacementTodayCount(position));
        expressContext.put("s_re_trigger", getReTrigger());
        expressContext.put("s_re_open", getReOpen());
        expressContext.put("s_re_giveup", getReGiveupValue());
        expressContext.put("l_interstitial_lst", getInterstitialLast(position));
        expressContext.put("l_interstitial_lst_interval", getInterstitialInterval(position));
        expressContext.put("l_interstitial_triger", getInterstitialTrigger(position));
        expressContext.put("l_interstitial_lst_triger", getInterstitialLastTrigger(position));

        expressContext.put("g_re_total_count", getReTotalCount());
        expressContext.put("g_stage_count", getStageCount());
        expressContext.put("d_re_today_count", getTodayShowCount());
        expressContext.put("d_re_today_giveup_count", getTodayGiveupCount());
        expressContext.put("l_stage_count", getStageLevelCount());
        expressContext.put("l_re_giveup_count", getReGiveupCount());
        expressContext.put("l_re_shown", getReShownCount());
        expressContext.put("l_re_serial_open_count", getSerialOpenCount());
        expressContext.put("l_re_serial_giveup_count", getSerialGiveupCount());
        expressContext.put("g_atime", getLastLaunchTime());
    }

    /**
     * Returns the stored map, or a fresh empty map that is not registered. Writers therefore put
     * the map back into placementStats after changing it, and readers of an unknown position see
     * zeros.
     */
    private Map getPlacementStats(String position) {
        Map stats = placementStats.get(position);
        if (stats == null) {
            stats = new HashMap();
        }
        return stats;
    }

    /**
     * Eight-digit year-month-day prefix for daily keys, formatted in the device's default time
     * zone, so the day changes at local midnight.
     */
    private String todayKey() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
    }

    /**
     * Reads under today's date-prefixed key, so the count starts at 0 on a new day. This class
     * leaves earlier days' keys in the map.
     */
    public Integer getTodayShowCount() {
        return readStat(todayKey() + "d_re_today_count", LocalConfigManager.getInstance().getStateControl()).intValue();
    }

    /**
     * Unlike the daily show count, this key has no date prefix.
     */
    public Integer getPlacementTodayCount(String position) {
        return  readStat("d_re_place_today_count", getPlacementStats(position)).intValue();
    }

    /**
     * Creates a new ExpressRunner per call, refreshes the context for position, then executes
     * without expression caching or tracing. Any exception from parsing or evaluation returns def
     * instead.
     */
    public Object runExpression(String position, String expression, Object def) {
        ExpressRunner runner = new ExpressRunner();
        fillExpressContext(position);
        Object result;
        try {
            result = runner.execute(expression, expressContext, null, false, false);
        } catch (Exception e) {
            result = def;
        }
        return result;

    }

    /**
     * Publishes the previous stage number as g_stage_no before storing the new one; on the first
     * call that value is null.
     */
    public void setStageNo(Integer no) {
        expressContext.put("g_stage_no", getStageNo()); //上次关卡
        stageNo = no;
    }

    /**
     * Overwrites the running total in the shared state map and hands the map back to
     * LocalConfigManager; getReTotalCount reads it back through readStat.
     */
    public void setReTotalCount(Long count) {
        Map stats = LocalConfigManager.getInstance().getStateControl();
        stats.put("g_re_total_count", count);
        LocalConfigManager.getInstance().setStateControl(stats);
    }

    /**
     * reset zeroes the run of consecutive give-ups; otherwise it adds one, starting from 0 when
     * unset.
     */
    public void updateSerialGiveup(boolean reset) {
        serialGiveupCount = getSerialGiveupCount();
        if (reset) {
            serialGiveupCount = 0;
        } else {
            serialGiveupCount++;
        }
    }

    /**
     * reset writes 0, otherwise previous plus one, so 2 becomes 3. Putting the map back makes the
     * first update for a position create its entry.
     */
    public void updateInterstitialTrigger(boolean reset, String position) {
        Map stats = getPlacementStats(position);
        Integer lastTrigger = readStat("l_interstitial_lst_triger", stats).intValue();
        if (reset) {
            stats.put("l_interstitial_lst_triger", 0);
        } else {
            stats.put("l_interstitial_lst_triger", ++lastTrigger);
        }
        placementStats.put(position, stats);
    }

    public Integer getTodayGiveupCount() {
        return readStat(todayKey() + "d_re_today_giveup_count", LocalConfigManager.getInstance().getStateControl()).intValue();
    }

    public Integer getPlacementTotalCount(String position) {
        return readStat("g_re_place_total_count", getPlacementStats(position)).intValue();
    }

    public void updateSerialOpen(boolean reset) {
        serialOpenCount = getSerialOpenCount();
        if (reset) {
            serialOpenCount = 0;
        } else {
            serialOpenCount++;
        }
    }

    /**
     * Returns 0 when no act time is stored, which makes getLaunchDays count from the epoch day.
     */
    public Long getLastLaunchTime() {
        return (LocalConfigManager.getInstance().getActTime() == null) ? 0: LocalConfigManager.getInstance().getActTime();
    }

    /**
     * The cast expects a Long, which recordInterstitialLast stores. Returns 0 if the position has
     * never been recorded.
     */
    public Long getInterstitialLast(String position) {
        Long last = (Long)getPlacementStats(position).get("l_interstitial_lst");
        return (last == null) ? 0: last;
    }

    /**
     * Drives s_re_giveup. This is separate from giveupCount, which incGiveupCount raises and
     * getReGiveupCount returns.
     */
    public void updateGiveup(boolean reset) {
        reGiveupCount = reset ? 0 : getReGiveupValue() + 1;
    }

    /**
     * Counts calendar days between the stored act time and now. Both times are formatted to
     * yyyyMMdd and parsed back to local midnight, and the day difference is rounded up. For
     * example, act time yesterday at 23:00 with now at 01:00 gives 1, and the same day gives 0. If
     * parsing fails, the raw millisecond values are used instead.
     */
    public Integer getLaunchDays() {

        Long currentTS = System.currentTimeMillis();
        Long lastTS = getLastLaunchTime();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date launchDate = new Date(lastTS);
        Date currentDate = new Date(currentTS);
        String sLaunchTS = sdf.format(launchDate);
        String sCurrentTS = sdf.format(currentDate);
        try {
            lastTS = sdf.parse(sLaunchTS).getTime();
            currentTS = sdf.parse(sCurrentTS).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 1000*3600*24.0 is 86,400,000 ms per day; the 24.0 keeps the division in floating point.
        double d = (currentTS - lastTS) / (1000 * 3600 * 24.0);

        return (int) Math.ceil(d);
    }

    /**
     * Returns 0 when absent; the cast expects a Long.
     */
    public Long getInterstitialInterval(String position) {
        Long interval = (Long)getPlacementStats(position).get("l_interstitial_lst_interval");
        return (interval == null) ? 0: interval;
    }

    public void updateReOpen(boolean reset) {
        reOpenCount = reset ? 0 : getReOpen() + 1;
    }

    public Integer getReTotalCount() {
        return readStat("g_re_total_count", LocalConfigManager.getInstance().getStateControl()).intValue();
    }

    public Integer getInterstitialLastTrigger(String position) {
        return readStat("l_interstitial_lst_triger", getPlacementStats(position)).intValue();
    }

    public void updateReTrigger(boolean reset) {
        reTriggerCount = reset ? 0 : getReTrigger() + 1;
    }

    public Long getStageCount() {
        return readStat("g_stage_count", LocalConfigManager.getInstance().getStateControl()).longValue();
    }

    /**
     * Cumulative count raised by incInterstitialTrigger. Unlike l_interstitial_lst_triger, it is
     * never reset here.
     */
    public Long getInterstitialTrigger(String position) {
        return readStat("l_interstitial_triger", getPlacementStats(position)).longValue();
    }

    public Integer getStageNo() {
        return stageNo;
    }

    /**
     * The per-position count carries no date, so this class does not reset it at midnight.
     */
    public void incPlacementTodayCount(String position) {
        Map stats = getPlacementStats(position);
        Integer count = readStat("d_re_place_today_count", stats).intValue();
        stats.put("d_re_place_today_count", ++count);
        placementStats.put(position, stats);
    }

    /**
     * Time since markLaunchTime. If that was never called, logs an error and starts timing now, so
     * the first result is about 0.
     */
    public Long getLaunchInterval() {
        if (launchTs == null) {
            Log.e("GamingSDK","launchts is null, please init on Application's oncreate");
            launchTs = System.currentTimeMillis();
        }

        return System.currentTimeMillis() - launchTs;
    }

    public void incPlacementTotalCount(String position) {
        Map stats = getPlacementStats(position);
        Integer total = readStat("g_re_place_total_count", stats).intValue();
        stats.put("g_re_place_total_count", ++total);
        placementStats.put(position, stats);
    }

    /**
     * Returns the per-round give-up count from incGiveupCount, setting it to 0 when unset.
     */
    public Integer getReGiveupCount() {
        if (giveupCount == null) {
            giveupCount = 0;
        }

        return giveupCount;
    }

    /**
     * Stores now as a Long, the type getInterstitialLast casts to.
     */
    public void recordInterstitialLast(String position) {
        Map stats = getPlacementStats(position);
        stats.put("l_interstitial_lst", System.currentTimeMillis());
        placementStats.put(position, stats);
    }

    public void incInterstitialTrigger(String position) {
        Map stats = getPlacementStats(position);
        Long trigger = readStat("l_interstitial_triger", stats).longValue();
        stats.put("l_interstitial_triger", ++trigger);
        placementStats.put(position, stats);
    }

    public Integer getSerialGiveupCount() {
        if (serialGiveupCount == null) {
            serialGiveupCount = 0;
        }

        return serialGiveupCount;
    }

    public Integer getSerialOpenCount() {
        if (serialOpenCount == null) {
           serialOpenCount = 0;
        }

        return serialOpenCount;
    }

    public Integer getReShownCount() {
        if (reShownCount == null) {
            reShownCount = 0;
        }

        return reShownCount;
    }

    public Integer getStageLevelCount() {
        if (stageLevelCount == null) {
            stageLevelCount = 0;
        }

        return stageLevelCount;
    }

    /**
     * A null-safe read that, unlike the lazy getters above, leaves the field null.
     */
    public Integer getReGiveupValue() {
        return (reGiveupCount == null) ? 0 : reGiveupCount;
    }

    public Integer getReOpen() {
        return (reOpenCount == null) ? 0 : reOpenCount;
    }

    /**
     * Read, add one, write back under today's key. A stored 3 becomes 4, and the first show of a
     * day stores 1.
     */
    public void incTodayShowCount() {
        int count = getTodayShowCount();
        count++;
        Map stats = LocalConfigManager.getInstance().getStateControl();
        stats.put(todayKey() + "d_re_today_count", count);
        LocalConfigManager.getInstance().setStateControl(stats);
    }

    public void incTodayGiveupCount() {
        int count = getTodayGiveupCount();
        count++;
        Map stats = LocalConfigManager.getInstance().getStateControl();
        stats.put(todayKey() + "d_re_today_giveup_count", count);
        LocalConfigManager.getInstance().setStateControl(stats);
    }

    public Integer getReTrigger() {
        return (reTriggerCount == null) ? 0 : reTriggerCount;
    }

    public void refreshLaunchTime() {
        LocalConfigManager.getInstance().getActTime();
    }

    /**
     * Stored as a long, which getStageCount reads back as Long.
     */
    public void incStageCount() {
        long count = getStageCount();
        count++;
        Map stats = LocalConfigManager.getInstance().getStateControl();
        stats.put("g_stage_count", count);
        LocalConfigManager.getInstance().setStateControl(stats);
    }

    /**
     * Sets the start time used by getLaunchInterval and exposes it to expressions as l_launch_ts.
     */
    public void markLaunchTime() {
        launchTs = System.currentTimeMillis();
        expressContext.put("l_launch_ts", launchTs);
    }

    public void incGiveupCount() {
        if (null == giveupCount) {
            giveupCount = 0;
        }
        ++giveupCount;
    }

    public void incReShownCount() {
        if (null == reShownCount) {
            reShownCount = 0;
        }

        ++reShownCount;
    }

    public void incStageLevelCount() {
        if (null == stageLevelCount) {
            stageLevelCount = 0;
        }

        ++stageLevelCount;
    }


}
