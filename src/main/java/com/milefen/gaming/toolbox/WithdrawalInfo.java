/*
 * Gson model for one withdrawal tier: the points it needs and whether it can be taken now; absent
 * values read as 0 and false.
 */
package com.milefen.gaming.toolbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 可提现额度
 */
public class WithdrawalInfo {
    @Expose
    @SerializedName("amount")
    private int amount;     // 提现所需的点数

    @Expose
    @SerializedName("enabled")
    private boolean enabled;    // 当前是否可提现

    public int getAmount() {
        return amount;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
