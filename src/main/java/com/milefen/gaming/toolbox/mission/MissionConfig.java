/*
 * Describes one mission as read from the JSON keys "key", "name" and "count". The remaining count
 * can then be lowered locally through reduceCount.
 */
package com.milefen.gaming.toolbox.mission;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 任务配置
 */
public class MissionConfig {
    @Expose
    @SerializedName("key")
    private String missionKey;  // 任务 key

    @Expose
    @SerializedName("name")
    private String name;    // 任务名称

    @Expose
    @SerializedName("count")
    private int count;      // 今日剩余次数

    public String getMissionKey() {
        return missionKey;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    /**
     * Lowers the remaining count by one but stops at zero, so 1 becomes 0 and later calls leave it
     * at 0; a negative count is left unchanged.
     */
    public void reduceCount() {
        if (count > 0) {
            count--;
        }
    }
}
