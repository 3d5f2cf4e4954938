/*
 * Error body that exposes the first element of a JSON errors array as a typed sub-error with its
 * own code.
 */
package com.zalvono.dsvideo.vos;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class ErrorCodeVo extends ErrorCodeVo2 {

    private static final Type type = new TypeToken<List<SubError>>(){}.getType();

    /**
     * Returns null when errors is missing, is not an array, or is empty; otherwise it parses the
     * whole array again on every call and returns only element 0.
     */
    public SubError getSubCode() {
        if (errors != null) {
            List<SubError> subErrors = new Gson().fromJson(getErrorsArray(), type);
            if (subErrors == null || subErrors.isEmpty()) {
                return null;
            }
            return subErrors.get(0);
        }
        return null;
    }

    public static class SubError  {
        private int code;

        public int getCode() {
            return code;
        }
    }
}
