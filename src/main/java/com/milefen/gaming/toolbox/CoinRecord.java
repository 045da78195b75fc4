/*
 * Gson model for one coin record mapped from type, amount, desc and time. It has only getters, so
 * its values come from parsing.
 */
package com.milefen.gaming.toolbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 金币记录
 */
public class CoinRecord {
    @Expose
    @SerializedName("type")
    private int type;       // 记录类型

    @Expose
    @SerializedName("amount")
    private int amount;     // 变动数量

    @Expose
    @SerializedName("desc")
    private String description;     // 说明

    @Expose
    @SerializedName("time")
    private long time;      // 时间（毫秒）

    public int getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public long getTime() {
        return time;
    }
}
