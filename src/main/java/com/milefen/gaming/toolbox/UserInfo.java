/*
 * Gson model for a user's id, nickname, sex and avatar URL; getNickName and getHeadUrl return the
 * nickname and headImgUrl fields directly.
 */
package com.milefen.gaming.toolbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 用户信息（微信用户信息、推广人信息）
 * 字段名与 ResponseData 中的同名字段一致
 */
public class UserInfo {
    /**
     * Boxed Long, so a missing userId is null rather than 0.
     */
    @Expose
    @SerializedName("userId")
    private Long userId;    // 用户 ID

    @Expose
    @SerializedName("nickname")
    private String nickname;    // 昵称

    @Expose
    @SerializedName("sex")
    private int sex;    // 性别

    @Expose
    @SerializedName("headimgurl")
    private String headImgUrl;  // 头像地址

    public Long getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickname;
    }

    public int getSex() {
        return sex;
    }

    public String getHeadUrl() {
        return headImgUrl;
    }
}
