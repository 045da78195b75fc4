/*
 * Checked exception that carries a numeric error code, which starts as
 * ErrorMessages.UNKNOWN_ERROR; only the integer constructor, or wrapping another
 * GalnovioException, replaces it.
 */
package com.milefen.gaming.toolbox;

/**
 * 通用异常
 * 
 */
public class GalnovioException extends Exception {
    private Integer errorCode = ErrorMessages.UNKNOWN_ERROR;

    public GalnovioException(ApiResponse response) {
        // The message reads "status(code): msg", but the server code is not copied into errorCode.
        super(String.format("%s(%s): %s", response.getStatus(), response.getCode(), response.getMessage()));
    }

    public GalnovioException(Exception e) {
        super(e);

        if (e instanceof GalnovioException) {
            setErrorCode(((GalnovioException)e).getErrorCode());
        }
    }

    public GalnovioException(Integer errorCode) {
        super(ErrorMessages.getInstance().getMessage(errorCode));
        setErrorCode(errorCode);
    }

    public GalnovioException(String message) {
        super(message);
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        // Null is ignored, so errorCode never goes back to null.
        if (errorCode != null) {
            this.errorCode = errorCode;
        }
    }
}
