/*
 * Carries a mission's reporting position as two ints read from the JSON keys "stage" and "ti";
 * there are only getters, so the values are never changed after reading.
 */
package com.milefen.gaming.toolbox.mission;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 任务上报位置
 */
public class MissionStage {
    @Expose
    @SerializedName("stage")
    private int stage;

    @Expose
    @SerializedName("ti")
    private int timeIndex;

    public int getStage() {
        return stage;
    }

    public int getTimeIndex() {
        return timeIndex;
    }
}
