/*
 * Holds one decoded server reply: a numeric code, status text and message, plus whichever payload
 * the endpoint fills, either a ResponseData object, a list or a single integer. Gson fills the
 * fields by reflection, and the constructor is used only for replies built locally.
 */
package com.milefen.gaming.toolbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * API 响应
 * 
 */
public class ApiResponse<T> {
    @Expose
    @SerializedName("code")
    private int code;   // 响应码

    @Expose
    @SerializedName("status")
    private String status;  // 状态

    @Expose
    @SerializedName("msg")
    private String message; // 消息

    @Expose
    @SerializedName("data")
    private ResponseData<T> data;

    @Expose
    @SerializedName("intData")
    private Integer intData;

    @Expose
    @SerializedName("dataList")
    private List<T> dataList;

    public ApiResponse(int code, String status, String message) {
        this.code = code;
        this.status = status;
        this.message = message;
    }

    public ResponseData<T> getData() {
        return data;
    }

    public List<T> getDataList() {
        return dataList;
    }

    public Integer getIntData() {
        // A missing intData reads as -1, so callers cannot tell an absent value from a real -1.
        return this.intData != null ? intData : -1;
    }

    public String getMessage() {
        return this.message;
    }

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }
}
