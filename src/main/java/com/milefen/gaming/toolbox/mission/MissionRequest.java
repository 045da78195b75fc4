/*
 * Request body for mission calls: adds stage, time index and day to the common RequestParams
 * fields. Each field is serialized under its @SerializedName key, so timeIndex travels as ti.
 */
package com.milefen.gaming.toolbox.mission;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.milefen.gaming.toolbox.RequestParams;

public class MissionRequest extends RequestParams {

	@SerializedName("stage")
	@Expose
	private int stage;

	@SerializedName("ti")
	@Expose
	private int timeIndex;

	@SerializedName("day")
	@Expose
	private int day;


	public MissionRequest(Context context) {
		super(context);
	}

	public void setStage (int stage) {
		this.stage = stage;
	}

	public void setTimeIndex (int timeIndex) {
		this.timeIndex = timeIndex;
	}

}
