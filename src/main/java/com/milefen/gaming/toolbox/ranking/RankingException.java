/*
 * Exception whose message reads status(code): message, taken from an ApiResponse.
 */
package com.milefen.gaming.toolbox.ranking;

import com.milefen.gaming.toolbox.ApiResponse;

public class RankingException extends Exception {
    public RankingException(ApiResponse response) {
        super(String.format("%s(%s): %s", response.getStatus(), response.getCode(), response.getMessage()));
    }
}
