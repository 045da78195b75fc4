/*
 * Extends the common request parameters with a task id, a stage and a red envelope id, serialized
 * as ti, stage and re_id.
 */
package com.milefen.gaming.toolbox.achievement;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.milefen.gaming.toolbox.RequestParams;

public class AchievementRequest extends RequestParams {

  @SerializedName("ti")
  @Expose
  private int taskId;

  @SerializedName("stage")
  @Expose
  private int stage;

  /**
   * There is no setter, so requests built here send 0.
   */
  @SerializedName("re_id")
  @Expose
  private int redEnvelopeId;

  public AchievementRequest(Context context) {
    super(context);
  }

  public void setTaskId(int taskId) {
    this.taskId = taskId;
  }

  public void setStage(int stage) {
    this.stage = stage;
  }
}
