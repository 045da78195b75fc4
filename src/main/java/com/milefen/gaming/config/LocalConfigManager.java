/*
 * Holds the SDK's per-device state in one process-wide instance backed by the private
 * SharedPreferences file gamesdk.conf. init(Context) must run once before getInstance(), which
 * otherwise throws. init restores the last server response saved under resp_data, applies its
 * event endpoint, heartbeat interval, debug flag and ad-network configs, then records the SDK
 * version. handleConfigResponse later replaces that response, saves it and notifies the single
 * listener. Other members either keep values only in fields for the life of the process or read
 * and write preference keys, several of them Gson-encoded maps of scores and rankings that reset
 * when their stored date is not today.
 */
package com.milefen.gaming.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.milefen.gaming.GameSDK;
import com.milefen.gaming.SdkConfig;
import com.milefen.gaming.toolbox.MissionWithTaskRecord;
import com.milefen.gaming.toolbox.RankingConfig;
import com.milefen.gaming.toolbox.RedEnvelopeBuff;
import com.milefen.gaming.toolbox.RedEnvelopeConfig;
import com.milefen.gaming.toolbox.RedEnvelopeTools;
import com.milefen.gaming.toolbox.ResponseData;
import com.milefen.gaming.toolbox.achievement.AchievementModel;
import com.milefen.gaming.toolbox.mission.MissionConfig;
import com.milefen.gaming.toolbox.signin.SigninConfig;
import com.milefen.gaming.utils.CodeUtils;
import com.milefen.gaming.utils.CommonUtils;
import com.milefen.gaming.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local config manager.
 */
public class LocalConfigManager {
    private static Logger logger = new Logger(LocalConfigManager.class.getSimpleName());
    /**
     * Assigned by init; every preference-backed method dereferences it, so none of them works on
     * an instance before init has finished.
     */
    private SharedPreferences preferences = null;
    /**
     * The user id, name, access token and debug flag live only in fields and are not written to
     * preferences.
     */
    private Integer userId;
    private String userName;
    private String accessToken;
    private boolean debugMode = false;
    /**
     * Seconds between heartbeats; stays at 60 until a server response is applied.
     */
    private int heartbeatInterval = 60;
    private boolean loaded;
    /**
     * Null until a response is restored from resp_data or accepted by handleConfigResponse; while
     * null, getConfigMap yields an empty map.
     */
    private com.milefen.gaming.report.ServerResponse configResponse = null;
    public Map<String, Boolean> featureFlags = new HashMap<>();
    public Map<String, ResponseData> toolboxItems = new HashMap<>();
    public int levelId;
    public long lastSyncTime = 0;
    private String installChannel;
    private String installVersion;
    public Map<String, String> extras;
    private long installTime;
    private int accountBalance;
    private long sessionStartTime;
    private String payMessage;
    private List<RankingConfig> rewardItems;
    private RedEnvelopeConfig redEnvelopeConfig;
    private List<RedEnvelopeBuff> redEnvelopeBuffs;
    private List userGuideSteps;
    private long firstOpenTime;
    private int interAdTimes;
    private int rewardAdTimes;
    private int rewardedAdTimes;
    private long launchTimes;
    private long parentUserId;
    private String parentUserInfo;
    private Integer userRank;
    private Long actTime;
    private SigninConfig signinConfig;
    private String userLoginDate;
    private List<AchievementModel> achievements;
    private LocalConfigListener listener = null;
    public Map<String, RedEnvelopeTools> redEnvelopeTools = new HashMap<>();
    /**
     * Keyed by network id and rebuilt from scratch by each applyConfig call.
     */
    private Map<Integer, com.milefen.gaming.init.AdNetworkConfig> adNetworkConfigs;
    private Integer reUserId;

    /**
     * Returns the current response's cloud config, or a new empty map on each call when there is
     * none. Like getInstance, it throws before init.
     */
    public static Map<String, Object> getConfigMap() {

        if (getInstance().configResponse != null && getInstance().configResponse.getCloudConfig() != null) {
            return getInstance().configResponse.getCloudConfig();
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Set once by init and never cleared, so any later init call is ignored.
     */
    private static LocalConfigManager instance;

    /**
     * The context is not kept; init attaches the preferences right after construction.
     */
    private LocalConfigManager(Context context) {
    }

    /**
     * Throws instead of creating an instance, using one message when the SDK reports itself
     * uninitialized and another when only this manager is missing.
     */
    public static LocalConfigManager getInstance() {

        if (instance == null) {
            if (!GameSDK.isInitialized()) {
                throw new IllegalStateException(
                        String.format("%s has not been successfully initialized", "Galnovio SDK"));

            } else {
                throw new IllegalStateException(
                        "LocalConfigManager has not been initialized, please call init() first.");
            }
        }
        return instance;
    }

    /**
     * Logs every stored preference entry, but only when the logger allows it. It reads the static
     * instance, so it must run after the preferences are attached.
     */
    private static void dumpLocalConfig() {
        if (logger.isLoggable()) {
            logger.infoLog("================Local persistent config================");
            for (Map.Entry<String, ?> e : instance.preferences.getAll().entrySet()) {
                logger.infoLog(String.format("%s: %s", e.getKey(), e.getValue()));
            }
            logger.infoLog("========================================================");
        }
    }

    public static void init(Context context) {

        // A repeat call only logs a warning, even with a different Context, and leaves the
        // existing preferences and state as they were.
        if (instance != null) {
            Log.w("GalnovioSDK", LocalConfigManager.class.getSimpleName() + " already initialized");
            return;

        } else {
            instance = new LocalConfigManager(context);
        }


        instance.preferences = context.getSharedPreferences("gamesdk.conf", Context.MODE_PRIVATE);
        // On a first run resp_data is absent, Gson returns null for the null string, and
        // applyConfig is skipped.
        instance.configResponse = new Gson().fromJson(instance.preferences.getString("resp_data", null),
                com.milefen.gaming.report.ServerResponse.class);

        if (instance.configResponse != null) {
            instance.applyConfig(instance.configResponse);
        }

        // getSdkVersion defaults to 0, so a fresh install also logs a change from 0 to 87 and
        // stores 87.
        if (87 != instance.getSdkVersion()) {
            logger.infoLog(String.format("SDK version changed from %d to %d",
                    instance.getSdkVersion(), 87));
            instance.setSdkVersion(87);
        }

        dumpLocalConfig();
    }

    /**
     * Apply config in heartbeat response.
     *
     * @param response The heartbeat response.
     */
    private void applyConfig(com.milefen.gaming.report.ServerResponse response) {

        // Only the "event" entry of the endpoint map is persisted, under the key "event"; other
        // entries are ignored.
        if (response.getEndpoints() != null && response.getEndpoints() instanceof Map &&
                response.getEndpoints().get("event") != null) {
            String event = response.getEndpoints().get("event");
            preferences.edit().putString("event", event).apply();
        }

        // Each applied response overwrites both values unconditionally, replacing the defaults of
        // 60 seconds and false.
        heartbeatInterval = response.getHeartbeatInterval();
        debugMode = response.isDebugMode();

        // A new map on each call, so networks missing from the newer response disappear. A null
        // network list leaves the map empty.
        adNetworkConfigs = new HashMap<>();

        if (response.getAdNetworks() != null) {
            for (com.milefen.gaming.init.AdNetworkConfig item : response.getAdNetworks()) {
                // If two entries share network id 3, the first one is kept and the second is only
                // logged.
                if (adNetworkConfigs.keySet().contains(item.getNetworkId())) {
                    logger.warnLog("duplicate ad network config: " + item);
                } else {
                    adNetworkConfigs.put(item.getNetworkId(), item);
                }
            }
        }
    }

    public static void setListener(LocalConfigListener listener) {
        // Only one listener is kept; each call replaces the previous one.
        getInstance().listener = listener;
    }

    public int getRewardAdTimes() {
        // Read from preferences on every call, so the result includes increments made by
        // incrementRewardAdTimes.
        return preferences.getInt("reward_ad_times", 0);
    }

    public int getRewardedAdTimes() {
        return preferences.getInt("rewarded_ad_times", 0);
    }

    /**
     * Get current sdk version.
     *
     * @return sdk version.
     */
    public int getSdkVersion() {
        // Holds the version recorded by init; 0 means none has been stored yet.
        return preferences.getInt("svc", 0);
    }

    /**
     * Get user name.
     *
     * @return user name.
     */
    public String getUserName() {
        return userName;
    }

    public SigninConfig getSigninConfig() {
        // While no config has been set, each call returns a new default object, so changes made to
        // it are not kept.
        if (signinConfig == null) {
            return new SigninConfig();
        } else {
            return signinConfig;
        }
    }

    public Map getStateControl() {

        String featureStateControl = preferences.getString("state_control", "{}");
        // Stored as JSON text. Gson decodes it as a generic Map, with JSON numbers coming back as
        // Double.
        return new Gson().fromJson(featureStateControl, Map.class);
    }

    /**
     * Formats the current time in the device's default time zone as a zero-padded year-month-day
     * string. The daily score and ranking maps compare against it, so they roll over at local
     * midnight.
     */
    public String getTodayDate() {

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    /**
     * Galnovio access token.
     *
     * @return Access token.
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Get user id.
     *
     * @return The user id.
     */
    public Integer getUserId() {
        return userId;
    }

    /**
     * Get user activation status.
     *
     * @return Is user activated.
     */
    public boolean isActivated() {
        return preferences.getBoolean("is_activation", false);
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean shouldCloseSplash() {

        return preferences.getBoolean("should_close_splash", false);
    }

    /**
     * Some modules such as Toolbox need a session start time record to judge the now time in one day.
     */
    public void recordSessionStart() {
        // Kept only in memory; getSessionStartTime falls back to the first open time when this has
        // not been called.
        sessionStartTime = System.currentTimeMillis();
    }

    /**
     * Galnovio Ad inter ad open times record.
     */
    public void incrementInterAdTimes() {
        // Re-reads the stored count so the field and the preference agree, then stores count plus
        // one, e.g. a stored 4 becomes 5.
        interAdTimes = getInterAdTimes();
        preferences.edit().putInt("inter_ad_times", ++interAdTimes).apply();
    }

    public void incrementLaunchTimes() {

        long lt = getLaunchTimes();
        preferences.edit().putLong("launch_times", ++lt).apply();
        launchTimes = lt;
    }

    public void incrementLevelId() {
        // getLevelId defaults to 1, so the first increment stores 2.
        levelId = getLevelId();
        preferences.edit().putInt("level_id", ++levelId).apply();
    }

    /**
     * Galnovio Ad reward ad open times record.
     */
    public void incrementRewardAdTimes() {
        rewardAdTimes = getRewardAdTimes();
        preferences.edit().putInt("reward_ad_times", ++rewardAdTimes).apply();
    }

    public void incrementRewardedAdTimes() {
        rewardedAdTimes = getRewardedAdTimes();
        preferences.edit().putInt("rewarded_ad_times", ++rewardedAdTimes).apply();
    }

    public int getHistoryRanking(String key) {

        String kMap = preferences.getString("history_ranking", "{}");
        Map map = new Gson().fromJson(kMap, Map.class);

        // saveHistoryRanking stores values as strings, so they are parsed back here; -1 means the
        // key has no ranking.
        if (map.containsKey(key)) {
            return Integer.parseInt((String) map.get(key));
        }
        return -1;
    }

    public List<AchievementModel> getAchievements() {
        // The empty list returned here is not stored in the field.
        if (achievements == null) {
            return new ArrayList<>();
        }
        return achievements;
    }

    public void setAccountBalance(int accountBalance) {
        this.accountBalance = accountBalance;
    }

    public void saveHistoryRanking(int score, String key) {

        // Runs the read, change and write of the whole JSON map under the instance lock, in step
        // with the other synchronized methods.
        synchronized (this) {
            String kMap = preferences.getString("history_ranking", "{}");
            Map map = new Gson().fromJson(kMap, Map.class);

            // The value is overwritten unconditionally, unlike saveHistoryScore, and is stored as
            // a string, e.g. 12 becomes "12".
            map.put(key, "" + score);
            String jsonMap = new Gson().toJson(map);

            preferences.edit().putString("history_ranking", jsonMap).apply();
        }
    }

    public void setInstallTime(long installTime) {
        // Write-once: it stores only while no install time is recorded. The field stays 0, so the
        // next getInstallTime reloads the new value from preferences.
        if (getInstallTime() == 0) {
            preferences.edit().putLong("install_time", installTime).apply();
        }

    }

    public void handleConfigResponse(com.milefen.gaming.report.HeartbeatResponse response) {
        CommonUtils.checkNotNull(response);

        synchronized (this) {

            // Only code 0 with non-null data is accepted; anything else leaves the current config,
            // the stored response and the listener untouched.
            if (response != null && response.getCode() == 0) {

                configResponse = response.getData();

                if (configResponse != null) {

                    // 如果服务器返回了有效的活动时间，就更新缓存里的活动时间
                    if (configResponse.getActTime() > 0) {
                        LocalConfigManager.getInstance().setActTime(configResponse.getActTime());
                    }

                    // The response is applied, then saved as resp_data so the next init restores
                    // it, and the listener is called last while the lock is still held.
                    applyConfig(configResponse);
                    preferences.edit().putString("resp_data", configResponse.toJson()).apply();
                    logger.debugLog("Conf updated: " + preferences.getAll());
                    dumpLocalConfig();

                    if (listener != null) {
                        listener.onLocalConfigUpdated();
                    }
                }
            }
        }
    }

    public void setRedEnvelopeConfig(RedEnvelopeConfig config) {
        redEnvelopeConfig = config;
    }

    /**
     * Stores at most one mission record per day. A non-null task is written only when the stored
     * date is missing or not today, and later calls on the same day change nothing. The record is
     * nested as a JSON string inside the stored map.
     */
    public void saveMissionTask(MissionWithTaskRecord task) {

        String mission = preferences.getString("mission_task", "{}");
        Gson gson = new Gson();
        Map map = gson.fromJson(mission, Map.class);

        String date = (String) map.get("today");

        if (date == null || !getTodayDate().equals(date)) {

            if (task != null) {
                map.clear();
                map.put("today", getTodayDate());

                map.put("mission_task", gson.toJson(task, MissionWithTaskRecord.class));
                String strData = gson.toJson(map, Map.class);
                preferences.edit().putString("mission_task", strData).apply();
            }
        }
    }

    public void setSigninConfig(SigninConfig signinConfig) {
        this.signinConfig = signinConfig;
    }

    public void setReUserId(Integer reUserId) {
        synchronized (this) {
            this.reUserId = reUserId;

            Log.d("LocalConfigManager", "setTurntRecord: " + preferences.getInt("re_user_id", 0));
            // Saves the id under re_user_id; getReUserId treats 0 as unset and reloads from here.
            preferences.edit().putInt("re_user_id", reUserId).apply();
        }
    }

    public void setActTime(Long actTime) {
        synchronized (this) {
            this.actTime = actTime;
            preferences.edit().putLong("act_time", actTime).apply();
        }
    }

    public void setAchievements(List<AchievementModel> achievements) {
        // Only ArrayList instances are kept; any other list type is ignored and the previous list
        // stays.
        if (achievements instanceof ArrayList) {
            this.achievements = achievements;
        }
    }

    public void setStateControl(Map map) {

        String jsonMap = new Gson().toJson(map);
        preferences.edit().putString("state_control", jsonMap).apply();
    }

    public void setActivated(boolean activated) {
        preferences.edit().putBoolean("is_activation", activated).apply();
    }

    /**
     * Returns the stored best score for the key, or 0. When history_score is still empty, it seeds
     * the key with "{}" so later parses find a map.
     */
    public int getHistoryScore(String key) {

        String kMap = preferences.getString("history_score", "");

        if (kMap.length() > 0) {
            Map map = new Gson().fromJson(kMap, Map.class);
            if (map.containsKey(key)) {
                return Integer.parseInt((String) map.get(key));
            }
        } else {

            Map map = new HashMap();
            String jsonMap = new Gson().toJson(map);
            preferences.edit().putString("history_score", jsonMap).apply();
        }

        return 0;
    }

    public Long getActTime() {
        // A null or 0 field re-reads act_time on each call, so a stored 0 is never cached.
        if (actTime == null || actTime == 0L) {
            actTime = preferences.getLong("act_time", 0L);
        }
        return actTime;
    }

    public void setSdkVersion(int version) {
        synchronized (this) {
            preferences.edit().putInt("svc", version).apply();
        }
    }

    public void saveHistoryScore(int score, String key) {

        synchronized (this) {

            // This call also seeds "{}" when nothing is stored, so the parse below always finds a
            // map. With "40" stored for the key, a score of 35 is ignored and 50 replaces it.
            int ttScore = getHistoryScore(key);

            if (score > ttScore) {
                String kMap = preferences.getString("history_score", "");
                Map map = new Gson().fromJson(kMap, Map.class);

                map.put(key, "" + score);
                String jsonMap = new Gson().toJson(map);
                preferences.edit().putString("history_score", jsonMap).apply();
            }
        }
    }

    public void setFirstOpenTime(long time) {
        // Write-once: only the first non-zero time is stored, in both the field and
        // first_open_time.
        if (getFirstOpenTime() == 0) {
            firstOpenTime = time;
            preferences.edit().putLong("first_open_time", time).apply();
        }
    }

    // 用户信息相关
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setUserLoginDate(Long time) {
        // Reduces epoch milliseconds to a local zero-padded year-month-day string, kept in the
        // field and in user_login_date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(time);
        String dateStr = dateFormat.format(date);
        preferences.edit().putString("user_login_date", dateStr).apply();

        userLoginDate = dateStr;
    }

    public void setRedEnvelopeBuffs(List<RedEnvelopeBuff> buffs) {
        redEnvelopeBuffs = buffs;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public int getTodayRanking(String key) {

        String kMap = preferences.getString("today_ranking", "{}");
        Map map = new Gson().fromJson(kMap, Map.class);

        String date = (String) map.get("today");

        // Reading also resets: when the stored date is not today, the map is cleared to only
        // today's date and saved, so older rankings read as -1.
        if (date == null || !getTodayDate().equals(date)) {

            map.clear();
            map.put("today", getTodayDate());
            String jsonMap = new Gson().toJson(map);
            preferences.edit().putString("today_ranking", jsonMap).apply();
        }

        if (map.containsKey(key)) {
            return Integer.parseInt((String) map.get(key));
        }
        return -1;
    }

    public long getSessionStartTime() {
        if (sessionStartTime == 0) {
            // It's possible that the sessionStartTime member is not initialized.
            // In this case, we just give a default value to avoid illegal state.
            sessionStartTime = getFirstOpenTime();
        }

        return sessionStartTime;
    }

    public void saveTodayRanking(int score, String key) {

        synchronized (this) {
            String kMap = preferences.getString("today_ranking", "{}");
            Map map = new Gson().fromJson(kMap, Map.class);

            String date = (String) map.get("today");

            // On a new day the old entries are dropped before the key is written, so the map only
            // ever holds today's rankings.
            if (date == null || !getTodayDate().equals(date)) {

                map.clear();
                map.put("today", getTodayDate());
            }

            map.put(key, "" + score);
            String jsonMap = new Gson().toJson(map);
            preferences.edit().putString("today_ranking", jsonMap).apply();
        }
    }

    public void setParentUserId(long parentUserId) {
        // The value is written to preferences and to the field; getParentUserId reloads from
        // preferences only while the field is 0.
        preferences.edit().putLong("parent_user_id", parentUserId).apply();
        this.parentUserId = parentUserId;
    }

    public void setUserGuideSteps(List userGuideSteps) {
        this.userGuideSteps = userGuideSteps;
        // Stored as a JSON array under user_guide_step; getUserGuideSteps re-parses it on every
        // call.
        String jsonUserGuide = new Gson().toJson(userGuideSteps, List.class);
        preferences.edit().putString("user_guide_step", jsonUserGuide).apply();
    }

    public void setShouldCloseSplash(boolean shouldCloseSplash) {
        preferences.edit().putBoolean("should_close_splash", shouldCloseSplash).apply();
    }

    public int getAccountBalance() {
        return accountBalance;
    }

    /**
     * Returns today's score for the key, or 0. When nothing is stored, or the stored map is dated
     * another day, it saves a fresh map holding only today's date, dropping the earlier scores.
     */
    public int getTodayScore(String key) {

        String scoreMap = preferences.getString("today_score", "");

        String today = getTodayDate();
        Gson gson = new Gson();
        String jsonMap;

        if (scoreMap.length() > 0) {

            Map map = gson.fromJson(scoreMap, Map.class);
            String date = (String) map.get("today");

            if (date.equals(today)) {
                if (map.containsKey(key)) {
                    return Integer.parseInt((String) map.get(key));
                } else {
                    return 0;
                }
            } else {
                // reset today
                map.clear();
                map.put("today", today);
                jsonMap = gson.toJson(map);
            }
        } else {
            Map map = new HashMap();
            map.put("today", today);
            jsonMap = gson.toJson(map);
        }

        preferences.edit().putString("today_score", jsonMap).apply();
        return 0;
    }

    public void saveTodayScore(int score, String key) {

        synchronized (this) {

            // Runs first so the stored map is dated today before the comparison. Yesterday's 90 is
            // dropped, so a score of 10 today is saved.
            int ttScore = getTodayScore(key);

            if (score > ttScore) {
                String kMap = preferences.getString("today_score", "");
                Map map = new Gson().fromJson(kMap, Map.class);

                map.put(key, "" + score);
                String jsonMap = new Gson().toJson(map);
                preferences.edit().putString("today_score", jsonMap).apply();
            }
        }
    }

    public void setRewardItems(List<RankingConfig> rewardItems) {
        this.rewardItems = rewardItems;
    }

    public List<RedEnvelopeBuff> getRedEnvelopeBuffs() {
        return redEnvelopeBuffs;
    }

    /**
     * Decrements only the first mission whose key matches, then rewrites the stored record.
     * Nothing changes when no record is stored.
     */
    public void reduceMissionCount(String key) {

        MissionWithTaskRecord record = getMissionTask();

        if (record == null) {
            return;
        }

        List<MissionConfig> missions = record.getMissions();

        for (int i = 0; i < missions.size(); i++) {
            MissionConfig config = missions.get(i);
            if (config.getMissionKey().equals(key)) {
                config.reduceCount();
                break;
            }
        }

        String mission = preferences.getString("mission_task", "{}");

        Gson gson = new Gson();
        Map map = gson.fromJson(mission, Map.class);

        String date = (String) map.get("today");

        if (record != null) {
            map.clear();
            // The stored date is kept rather than replaced with today, so saveMissionTask still
            // treats the record as belonging to that day.
            map.put("today", date);

            map.put("mission_task", gson.toJson(record, MissionWithTaskRecord.class));
            String strData = gson.toJson(map, Map.class);
            preferences.edit().putString("mission_task", strData).apply();
        }
    }

    /**
     * Heartbeat interval.
     * The unit of this interval is second.
     *
     * @return The heartbeat interval.
     */
    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    /**
     * Update installation channel.
     * This will be ignored if there's already a channel value set.
     *
     * @param channel The channel.
     */
    public void setInstallChannel(String channel) {
        if (CodeUtils.isEmpty(getInstallChannel())) {
            preferences.edit().putString("install_channel", channel).apply();
        }
    }

    public String getReportUrl() {
        // Builds the URL from SdkConfig.eventUrl plus /v1/report; the "event" endpoint saved by
        // applyConfig is not used here.
        return SdkConfig.eventUrl + "/v1/report";
    }

    /**
     * Update installation version.
     * This will be ignored if there's already a version value set.
     *
     * @param version The version.
     */
    public void setInstallVersion(String version) {
        if (CodeUtils.isEmpty(getInstallVersion())) {
            preferences.edit().putString("install_version", version).apply();
        }
    }

    public List getUserGuideSteps() {
        Gson gson = new Gson();
        String jsonUserGuide = preferences.getString("user_guide_step", "[]");
        // Replaces the field with what is stored on each call; when the key is missing, this gives
        // an empty list.
        userGuideSteps = gson.fromJson(jsonUserGuide, List.class);
        return userGuideSteps;
    }

    public void setMhtOrderNo(String mhtOrderNo) {

        synchronized (this) {
            preferences.edit().putString("mhtOrderNo", mhtOrderNo).apply();
        }
    }

    /**
     * Get install channel.
     *
     * @return The install channel.
     */
    public String getInstallChannel() {
        // Cached lazily in the field; returns "" when nothing is stored.
        if (CodeUtils.isEmpty(installChannel)) {
            installChannel = preferences.getString("install_channel", "");
        }

        return installChannel;
    }

    public void setDeviceOaid(String oaid) {

        // Empty or null values are ignored, so a previously stored OAID is kept.
        if (!TextUtils.isEmpty(oaid)) {
            preferences.edit().putString("device_oaid", oaid).apply();
        }
    }

    public long getInstallTime() {

        if (installTime == 0) {
            installTime = preferences.getLong("install_time", 0);
        }
        return installTime;
    }

    public void setParentUserInfo(String parentUserInfo) {
        preferences.edit().putString("parent_user_info", parentUserInfo).apply();
        this.parentUserInfo = parentUserInfo;
    }

    /**
     * Get install version.
     *
     * @return The install version.
     */
    public String getInstallVersion() {
        if (CodeUtils.isEmpty(installVersion)) {
            installVersion = preferences.getString("install_version", "");
        }

        return installVersion;
    }

    public void setPayMessage(String payMessage) {
        this.payMessage = payMessage;
        // A null message removes the key, so getPayMessage falls back to its null default.
        SharedPreferences.Editor editor = (payMessage == null) ? preferences.edit().remove("pay_message") : preferences.edit().putString("pay_message", payMessage);
        editor.apply();
    }

    public int getInterAdTimes() {
        return preferences.getInt("inter_ad_times", 0);
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public long getLaunchTimes() {
        // Always re-read from preferences, refreshing the field.
        launchTimes = preferences.getLong("launch_times", 0);
        return launchTimes;
    }

    public long getFirstOpenTime() {
        if (firstOpenTime == 0) {
            firstOpenTime = preferences.getLong("first_open_time", 0);
        }
        return firstOpenTime;
    }

    public int getLevelId() {
        // The level defaults to 1 when nothing is stored, and the field is refreshed on each call.
        levelId = preferences.getInt("level_id", 1);
        return levelId;
    }

    public String getUserLoginDate() {
        if (CodeUtils.isEmpty(userLoginDate)) {
            userLoginDate = preferences.getString("user_login_date", "");
        }
        return userLoginDate;
    }

    public MissionWithTaskRecord getMissionTask() {

        Gson gson = new Gson();
        String mission = preferences.getString("mission_task", "{}");
        Map map = gson.fromJson(mission, Map.class);

        // Returns null when no record is stored. Otherwise the inner JSON string is decoded a
        // second time into the record type.
        if (map.containsKey("mission_task")) {
            return gson.fromJson((String) (map.get("mission_task")), MissionWithTaskRecord.class);
        }
        return null;
    }

    public String getMhtOrderNo() {
        return preferences.getString("mhtOrderNo", "");
    }

    public String getDeviceOaid() {
        return preferences.getString("device_oaid", null);
    }

    public long getParentUserId() {
        if (parentUserId == 0) {
            parentUserId = preferences.getLong("parent_user_id", 0);
        }
        return parentUserId;
    }

    @Override
    public String toString() {
        // Includes only the debug flag, the heartbeat interval and the current response.
        StringBuilder builder = new StringBuilder();
        builder.append("\nLocalConfigManager{ \n");
        builder.append("\tisDebugMode: ").append(isDebugMode()).append("\n");
        builder.append("\theartbeatInterval(sec.): ").append(getHeartbeatInterval()).append("\n");
        builder.append("\theartbeatResponseData: ").append(configResponse).append("\n");
        builder.append("}");
        return builder.toString();
    }

    public String getParentUserInfo() {
        if (CodeUtils.isEmpty(parentUserInfo)) {
            parentUserInfo = preferences.getString("parent_user_info", "");
        }
        return parentUserInfo;
    }

    public String getPayMessage() {
        // The field is returned only when it holds an empty string; otherwise the stored message
        // is read, or null if there is none.
        if (payMessage != null && payMessage.isEmpty()) {
            return payMessage;
        }

        return preferences.getString("pay_message", null);
    }

    public Integer getUserRank() {
        return userRank;
    }

    public List<RankingConfig> getRewardItems() {
        // The empty list returned here is not stored in the field.
        if (rewardItems == null) {
            return new ArrayList<>();
        }
        return rewardItems;
    }

    public RedEnvelopeConfig getRedEnvelopeConfig() {
        return redEnvelopeConfig;
    }

    public Integer getReUserId() {
        // A null or 0 field reloads from re_user_id, which defaults to 0.
        if (reUserId == null || reUserId == 0) {

            reUserId = preferences.getInt("re_user_id", 0);
        }

        return reUserId;
    }

    /**
     * A listener interface.
     */
    public interface LocalConfigListener {
        /**
         * This method will be called when the local config is updated.
         */
        void onLocalConfigUpdated();
    }


}
