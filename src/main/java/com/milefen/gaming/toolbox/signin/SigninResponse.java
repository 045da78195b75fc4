/*
 * Sign-in result that adds nothing and passes code, status and message to ApiResponse.
 */
package com.milefen.gaming.toolbox.signin;

import com.milefen.gaming.toolbox.ApiResponse;

public class SigninResponse extends ApiResponse {

    public SigninResponse(int code, String status, String message) {
        super(code, status, message);
    }

}
