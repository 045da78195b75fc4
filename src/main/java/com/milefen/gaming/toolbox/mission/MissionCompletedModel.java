/*
 * Holds one mission's completion count for today, read from the JSON keys "key" and "count"; there
 * are only getters, so the values are never changed after reading.
 */
package com.milefen.gaming.toolbox.mission;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 今日已完成的任务
 */
public class MissionCompletedModel {
    @Expose
    @SerializedName("key")
    private String missionKey;  // 任务 key

    @Expose
    @SerializedName("count")
    private int count;      // 今日完成次数

    public String getMissionKey() {
        return missionKey;
    }

    public int getCount() {
        return count;
    }
}
