/*
 * Immutable snapshot of one ranked user that copies id, nickname and score out of a
 * CommonResponseDataRank when it is built.
 */
package com.milefen.gaming.toolbox.ranking;

import com.milefen.gaming.toolbox.CommonResponseDataRank;

/**
 * 排行榜用户信息
 */
public class RankingUserInfo {
    private final int userId;
    private final String nickname;
    private final int score;

    /**
     * Each value is read once here, so later reads never go back to the rank object; a null rank
     * throws NullPointerException.
     */
    public RankingUserInfo(CommonResponseDataRank rank) {
        this.userId = rank.getUserId();
        this.nickname = rank.getNickname();
        this.score = rank.getScore();
    }

    public int getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public int getScore() {
        return score;
    }
}
