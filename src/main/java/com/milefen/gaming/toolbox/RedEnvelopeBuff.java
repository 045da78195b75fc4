/*
 * A single red-envelope buff as read from JSON by Gson, with its key, display name and integer
 * value, read only through getters.
 */
package com.milefen.gaming.toolbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 红包 buff
 */
public class RedEnvelopeBuff {
    @Expose
    @SerializedName("key")
    private String key;     // buff key

    @Expose
    @SerializedName("name")
    private String name;    // 名称

    @Expose
    @SerializedName("value")
    private int value;      // 数值

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
