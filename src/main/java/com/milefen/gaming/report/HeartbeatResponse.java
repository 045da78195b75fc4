/*
 * Parsed form of a heartbeat reply. parse maps the JSON keys status, code, msg and data onto these
 * fields with a default Gson, and data becomes a ServerResponse whose debug flag, intervals, ad
 * lists and cloud config the other methods read.
 */
package com.milefen.gaming.report;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class HeartbeatResponse {
    @SerializedName("status")
    private String status;
    @SerializedName("code")
    private int code;
    @SerializedName("msg")
    private String message;
    @SerializedName("data")
    private ServerResponse data;

    /**
     * Gson returns null for null or empty input and throws JsonSyntaxException for malformed JSON.
     */
    public static HeartbeatResponse parse(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, HeartbeatResponse.class);
    }

    public ServerResponse getData() {
        return data;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Needs a data section; when the reply has none, data is null and this throws
     * NullPointerException.
     */
    public boolean isDebugMode() {
        return data.debugMode;
    }

    /**
     * Like isDebugMode, this needs data to be non-null.
     */
    @Override
    public String toString() {
        return "HeartbeatResponse{\n" +
                "  status=" + status + "\n" +
                "  statusCode=" + code + "\n" +
                "  message=" + message + "\n" +
                "  data { \n" +
                "    isDebugMode=" + data.debugMode + "\n" +
                "    heartbeatInterval=" + data.heartbeatInterval + "\n" +
                "    actTime=" + data.actTime + "\n" +
                "  }\n" +
                "  ad_networks {\n" +
                "    " + Arrays.toString(data.adNetworks) + "\n" +
                "  }\n" +
                "  ad_units {\n" +
                "    " + data.adUnits + "\n" +
                "  }\n" +
                "  cloud_config " + data.getCloudConfig() + "\n" +
                '}';
    }
}
