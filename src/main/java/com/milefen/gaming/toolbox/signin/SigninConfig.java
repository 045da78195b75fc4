/*
 * Holds the sign-in state read from JSON: the multiplier, whether signing is allowed today, the
 * days already signed and the per-day rewards. setAllowSign and updateCount change this copy
 * directly, without reading the JSON again.
 */
package com.milefen.gaming.toolbox.signin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 签到配置
 */
public class SigninConfig {
    @Expose
    @SerializedName("multiple")
    private int multiple;   // 倍数，大于 1 时可翻倍

    @Expose
    @SerializedName("allow_sign")
    private boolean allowSign;  // 今日是否可签到

    @Expose
    @SerializedName("count")
    private int count;      // 已签到天数

    @Expose
    @SerializedName("rewards")
    private List<Integer> configList;   // 每天的签到奖励

    public int getMultiple() {
        return multiple;
    }

    public boolean allowSign() {
        return allowSign;
    }

    public void setAllowSign(boolean allowSign) {
        this.allowSign = allowSign;
    }

    public int getCount() {
        return count;
    }

    /**
     * Adds one day with no upper bound, so a count of 7 becomes 8 whatever the size of the rewards
     * list.
     */
    public void updateCount() {
        count++;
    }

    /**
     * When "rewards" was absent or null, returns a new empty list so callers can iterate without a
     * null check. Otherwise it returns the stored list itself, so edits to it change this config.
     */
    public List<Integer> getConfigList() {
        return configList != null ? configList : new ArrayList<Integer>();
    }
}
