/*
 * Generic response envelope exposing a success flag and an error of type T.
 */
package com.zalvono.dsvideo.vos;

public class BaseVo2<T extends ErrorCodeVo2> {
    private boolean success;
    private T error;

    public boolean getSuccess() {
        return success;
    }

    public T getError() {
        return error;
    }
}
