/*
 * Error whose getCode returns the server code translated by ErrorCodeConvertor, while
 * getOriginalCode keeps the raw value.
 */
package com.zalvono.dsvideo.model.vo;

import com.zalvono.dsvideo.model.ErrorCodeConvertor;

public class ErrorCodeApi2Vo extends ErrorCodeVo {
    public int getOriginalCode(){
        return super.getCode();
    }

    @Override
    public  int getCode() {
        return ErrorCodeConvertor.getErrorCode(getOriginalCode());
    }
}
