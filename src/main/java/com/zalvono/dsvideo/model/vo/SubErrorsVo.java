/*
 * Extends the error-code result with a list of sub-errors, of which getSubCode exposes only the
 * first.
 */
package com.zalvono.dsvideo.model.vo;

import java.util.List;

public class SubErrorsVo extends ErrorCodeVo{
    private List<SubError> errors;

    public SubError getSubCode(){
        if(errors != null){
            return errors.get(0);
        }
        return null;
    }

    public static class SubError{
        private int code;

        public int getCode(){
            return code;
        }
    }
}
