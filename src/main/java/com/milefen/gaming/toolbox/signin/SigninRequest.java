/*
 * Sign-in request parameters built from a Context by RequestParams, plus three Gson-exposed int
 * fields serialized under the names "ti", "day" and "stage".
 */
package com.milefen.gaming.toolbox.signin;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.milefen.gaming.toolbox.RequestParams;

public class SigninRequest extends RequestParams {

    public SigninRequest(Context context) {
        super(context);
    }

    @SerializedName("ti")
    @Expose
    private int time;

    @SerializedName("day")
    @Expose
    private int day;

    @SerializedName("stage")
    @Expose
    private int stage;
}
