/*
 * Gson model for one leaderboard row mapped from uid, nickname and score; nickname is the only
 * field with a setter, so it is the only value callers can replace after parsing.
 */
package com.milefen.gaming.toolbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 排行榜中的一项
 */
public class CommonResponseDataRank {
    @Expose
    @SerializedName("uid")
    private int userId;     // 用户 ID

    @Expose
    @SerializedName("nickname")
    private String nickname;    // 昵称

    @Expose
    @SerializedName("score")
    private int score;      // 分数

    public int getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getScore() {
        return score;
    }
}
