/*
 * Gson-mapped reward record whose claim window is measured from when the client received it.
 */
package com.milefen.gaming.toolbox.ranking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UnclaimedReward {

    /** 奖励 ID */
    @Expose
    @SerializedName("ucid")
    private long claimId;

    /** 奖励额度 */
    @Expose
    @SerializedName("amount")
    private int amount;

    /** 奖励的说明 */
    @Expose
    @SerializedName("desc")
    private String description;

    /** 奖励可领取的时长 */
    @Expose
    @SerializedName("time")
    private long time;

    /** 奖励被客户端收到的时间 */
    private long receivedAt;

    /** 获取领取 ID */
    public long getClaimId() {
        return claimId;
    }

    /** 获取奖励额度 */
    public int getAmount() {
        return amount;
    }

    /** 获取奖励的描述 */
    public String getDescription() {
        return description;
    }

    /** 获取奖励的结束时间 */
    public long getEndTimestamp() {
        // This is compared with System.currentTimeMillis, so time is in milliseconds; received at
        // 1000 with time 60000, the reward ends at 61000.
        return time + receivedAt;
    }

    /**
     * Stamped by RankingTools.setUnclaimedData; until then receivedAt is 0 and the end timestamp
     * equals time alone.
     */
    public void setReceivedAt(long receivedAt) {
        this.receivedAt = receivedAt;
    }
}
