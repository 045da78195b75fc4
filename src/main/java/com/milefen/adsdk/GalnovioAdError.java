/*
 * Holds an error code and message that the ad listeners receive in their failure callbacks; both
 * fields are public, so they can be read directly or through the getters.
 */
package com.milefen.adsdk;

public class GalnovioAdError {

    public String code;
    public String errMsg;

    public GalnovioAdError(String code, String errMsg) {
        this.code = code;
        this.errMsg = errMsg;
    }

    public String getCode() {
        return code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    @Override
    public String toString() {
        // The labels read mCode and mErrMsg rather than the field names, and only the message is
        // wrapped in quotes.
        return "AdError{" +
                "mCode=" + code +
                ", mErrMsg='" + errMsg + '\'' +
                '}';
    }
}
