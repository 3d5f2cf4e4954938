package com.zalvono.dsvideo.exception;

import com.zalvono.dsvideo.ErrorCode;

import java.io.IOException;

/**
 * Extends IOException so API errors go through the same handlers as network failures; the numeric
 * code is kept for callers to branch on.
 */
public class WebApiException extends IOException {

    private final int mErrorCode;

    public WebApiException(int errCode) {

        super(ErrorCode.getErrStrWithCode(errCode));
        mErrorCode = errCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * The same code as getErrorCode, under the name the TV side reads it by.
     */
    public int getError() {
        return mErrorCode;
    }

    /**
     * The TV side's message for the code (net.ErrorCode), as its dialogs show it.
     */
    public String getErrorString() {
        return com.zalvono.dsvideo.net.ErrorCode.getErrStrWithCode(mErrorCode);
    }
}
