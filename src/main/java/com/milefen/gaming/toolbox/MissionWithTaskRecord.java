/*
 * Gson model for daily missions: a list of MissionConfig and a map from mission key to progress.
 * Both getters return a new empty collection when the field is absent, so they never return null,
 * but anything added to that empty result is not kept.
 */
package com.milefen.gaming.toolbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.milefen.gaming.toolbox.mission.MissionConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 每日任务
 */
public class MissionWithTaskRecord {
    @Expose
    @SerializedName("missions")
    private List<MissionConfig> missions;   // 任务列表

    @Expose
    @SerializedName("mission_map")
    private Map<String, Object> missionMap;     // 任务 key -> {stage, ti}

    public List<MissionConfig> getMissions() {
        return missions != null ? missions : new ArrayList<MissionConfig>();
    }

    public Map<String, Object> getMissionMap() {
        return missionMap != null ? missionMap : new HashMap<String, Object>();
    }
}
