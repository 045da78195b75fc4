/*
 * A Gson model of heartbeat response data: SerializedName maps JSON keys such as "interval",
 * "atime" and "stime" onto fields. A key missing from the JSON leaves the field at its Java
 * default (0, false or null). Instances reach HeartbeatListener.onHeartbeatSuccess from
 * HeartbeatTask.
 */
package com.milefen.gaming.report;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import com.milefen.gaming.init.AdNetworkConfig;

import java.util.Arrays;
import java.util.Map;

public class ServerResponse {

    @SerializedName("interval")
    int heartbeatInterval;
    @SerializedName("debug")
    boolean debugMode;
    @SerializedName("atime")
    long actTime;
    @SerializedName("ad_networks")
    AdNetworkConfig[] adNetworks;
    @SerializedName("ad_units")
    Map<String, Object> adUnits;
    @SerializedName("cloud_config")
    Map<String, Object> cloudConfig;
    @SerializedName("endpoints")
    Map<String, String> endpoints;
    @SerializedName("stime")
    long serverTime;

    public AdNetworkConfig[] getAdNetworks() {
        return adNetworks;
    }

    public Map<String, Object> getAdUnits() {
        return adUnits;
    }

    public Map<String, Object> getCloudConfig() {
        return cloudConfig;
    }

    public Map<String, String> getEndpoints() {
        return endpoints;
    }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public long getActTime() {
        return actTime;
    }

    public long getServerTime() {
        return serverTime;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Uses a fresh, non-pretty Gson, so the output uses the serialized key names and matches the
     * server's field layout.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return "HeartbeatResponseData{" +
                "\n\t\theartbeatInterval=" + heartbeatInterval +
                "\n\t\t, isDebugMode=" + debugMode +
                "\n\t\t, actTime=" + actTime +
                "\n\t\t, adNetworkConfigs=" + Arrays.toString(adNetworks) +
                "\n\t\t, adUnits=" + adUnits +
                "\n\t\t, cloudConfig=" + cloudConfig +
                "\n\t\t, endpoints" + endpoints + '}';
    }
}
