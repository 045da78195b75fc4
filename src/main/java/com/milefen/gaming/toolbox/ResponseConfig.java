/*
 * Gson model for the conf block of the login response, grouping values, buffs, rankings,
 * achievements, extras, state control, activation time, sign-in and mission data. The collection
 * getters and getActTime turn a missing field into an empty value or 0. getSigninConfig and
 * getMissionTask return null when their field is absent, so callers must check those two.
 */
package com.milefen.gaming.toolbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.milefen.gaming.toolbox.achievement.AchievementModel;
import com.milefen.gaming.toolbox.signin.SigninConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录返回的配置（ResponseData 的 conf）
 */
public class ResponseConfig {
    @Expose
    @SerializedName("values")
    private Map<String, Object> values;     // 红包/公共配置值

    @Expose
    @SerializedName("red_envelope_buffs")
    private List<RedEnvelopeBuff> redEnvelopeBuffs;     // 红包 buff

    @Expose
    @SerializedName("rankings")
    private List<RankingConfig> rewardItems;    // 排行榜配置

    @Expose
    @SerializedName("achievements")
    private List<AchievementModel> achievements;    // 成就

    @Expose
    @SerializedName("extras")
    private Map<String, String> extras;     // 额外配置，如 inner.claim 表达式

    @Expose
    @SerializedName("state_control")
    private Map<String, Object> stateControl;   // 状态统计

    /**
     * Boxed Long so that an absent act_time stays null, which getActTime turns into 0L.
     */
    @Expose
    @SerializedName("act_time")
    private Long actTime;   // 激活时间

    @Expose
    @SerializedName("signin")
    private SigninConfig signinConfig;  // 签到配置

    @Expose
    @SerializedName("mission_task")
    private MissionWithTaskRecord missionTask;  // 每日任务

    /**
     * The empty fallbacks are new objects on each call, so a put on getValues() when values is
     * missing is lost.
     */
    public Map<String, Object> getValues() {
        return values != null ? values : new HashMap<String, Object>();
    }

    public List<RedEnvelopeBuff> getRedEnvelopeBuffs() {
        return redEnvelopeBuffs != null ? redEnvelopeBuffs : new ArrayList<RedEnvelopeBuff>();
    }

    public List<RankingConfig> getRewardItems() {
        return rewardItems != null ? rewardItems : new ArrayList<RankingConfig>();
    }

    public List<AchievementModel> getAchievements() {
        return achievements != null ? achievements : new ArrayList<AchievementModel>();
    }

    public Map<String, String> getExtras() {
        return extras != null ? extras : new HashMap<String, String>();
    }

    public Map<String, Object> getStateControl() {
        return stateControl != null ? stateControl : new HashMap<String, Object>();
    }

    public long getActTime() {
        return actTime != null ? actTime : 0L;
    }

    public SigninConfig getSigninConfig() {
        return signinConfig;
    }

    public MissionWithTaskRecord getMissionTask() {
        return missionTask;
    }
}
