/*
 * Mission reply type; its constructor lets MissionClient build local failure replies.
 */
package com.milefen.gaming.toolbox.mission;

import com.milefen.gaming.toolbox.ApiResponse;

public class MissionResponse extends ApiResponse {

	public MissionResponse(int code, String status, String message) {
		super(code, status, message);
	}
}
