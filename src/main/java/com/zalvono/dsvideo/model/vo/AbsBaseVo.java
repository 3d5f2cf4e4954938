package com.zalvono.dsvideo.model.vo;

/**
 * Response envelope with a success flag, a payload of type T and an error of type E, none of which
 * this class sets itself.
 */
public abstract class AbsBaseVo <T, E extends ErrorCodeVo> {
    private T data;
    private boolean success;
    private E error;

    public T getData() {
        return data;
    }

    public boolean getSuccess() {
        return success;
    }

    public E getError() {
        return error;
    }
}
