/*
 * Describes the reward for one band of ranking places, read from the JSON keys "start_rank",
 * "end_rank", "amount" and "desc" and exposed only through getters.
 */
package com.milefen.gaming.toolbox.ranking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 排行榜名次奖励
 */
public class RankingRewardInfo {
    /**
     * Together with endRank, bounds the places that share this amount and description.
     */
    @Expose
    @SerializedName("start_rank")
    private int startRank;  // 起始名次

    @Expose
    @SerializedName("end_rank")
    private int endRank;    // 结束名次

    @Expose
    @SerializedName("amount")
    private int amount;     // 奖励额度

    @Expose
    @SerializedName("desc")
    private String description;     // 奖励说明

    public int getStartRank() {
        return startRank;
    }

    public int getEndRank() {
        return endRank;
    }

    public int getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }
}
