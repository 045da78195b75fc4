/*
 * Gson model for one ranking with a key, a type, a reward index and the reward list taken from
 * "rewards".
 */
package com.milefen.gaming.toolbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.milefen.gaming.toolbox.ranking.RankingRewardInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜配置
 */
public class RankingConfig {
    @Expose
    @SerializedName("key")
    private String key;     // 排行榜 key

    @Expose
    @SerializedName("type")
    private int type;       // 1: 历史榜，其他: 日榜

    /**
     * A plain int, so an absent reward_index reads as 0.
     */
    @Expose
    @SerializedName("reward_index")
    private int rewardIndex;    // 奖励序号

    @Expose
    @SerializedName("rewards")
    private List<RankingRewardInfo> rewardInfoList;     // 奖励列表

    public String getKey() {
        return key;
    }

    public int getType() {
        return type;
    }

    public int getRewardIndex() {
        return rewardIndex;
    }

    /**
     * A missing list gives a new empty list on each call instead of null, so changes made to it
     * are not kept.
     */
    public List<RankingRewardInfo> getRewardInfoList() {
        return rewardInfoList != null ? rewardInfoList : new ArrayList<RankingRewardInfo>();
    }
}
