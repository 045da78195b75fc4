/*
 * Gson model for one achievement parsed from id, key and name; the id is a boxed Integer, so an
 * absent id reads as null rather than 0.
 */
package com.milefen.gaming.toolbox.achievement;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 成就
 */
public class AchievementModel {
    @Expose
    @SerializedName("id")
    private Integer achievementId;  // 成就 ID

    @Expose
    @SerializedName("key")
    private String achievementKey;  // 成就 key

    @Expose
    @SerializedName("name")
    private String name;    // 名称

    public Integer getAchievementId() {
        return achievementId;
    }

    public String getAchievementKey() {
        return achievementKey;
    }

    public String getName() {
        return name;
    }
}
