/*
 * Error payload holding a single integer code, zero when unset.
 */
package com.zalvono.dsvideo.model.vo;

public class ErrorCodeVo {
    private int code;

    public int getCode() {
        return code;
    }
}
