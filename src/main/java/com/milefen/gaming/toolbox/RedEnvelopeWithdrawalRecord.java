/*
 * Gson model for one withdrawal with order id, amount in points, status code and request time in
 * milliseconds; it is read-only after parsing.
 */
package com.milefen.gaming.toolbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 提现记录
 */
public class RedEnvelopeWithdrawalRecord {
    @Expose
    @SerializedName("order_id")
    private String orderId;     // 订单号

    @Expose
    @SerializedName("amount")
    private int amount;     // 提现点数

    /**
     * Absent fields read as 0, so a missing status looks the same as status 0.
     */
    @Expose
    @SerializedName("status")
    private int status;     // 0: 处理中，1: 成功，2: 失败

    @Expose
    @SerializedName("time")
    private long time;      // 申请时间（毫秒）

    public String getOrderId() {
        return orderId;
    }

    public int getAmount() {
        return amount;
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }
}
