/*
 * Gson model for one ad_networks entry, with only network_id mapped; because of @Expose, it is
 * read only when Gson is set to honor that annotation.
 */
package com.milefen.gaming.init;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 心跳下发的广告网络配置（ad_networks 中的一项）
 */
public class AdNetworkConfig {
    @Expose
    @SerializedName("network_id")
    private Integer networkId;

    public Integer getNetworkId() {
        return networkId;
    }

    @Override
    public String toString() {
        return "AdNetworkConfig{networkId=" + networkId + '}';
    }
}
