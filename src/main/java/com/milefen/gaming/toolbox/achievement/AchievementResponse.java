/*
 * ApiResponse subtype for achievement calls; it adds only a pass-through constructor.
 */
package com.milefen.gaming.toolbox.achievement;

import com.milefen.gaming.toolbox.ApiResponse;

public class AchievementResponse extends ApiResponse {

  public AchievementResponse(int code, String status, String message) {
    super(code, status, message);
  }

}
