/*
 * Error body with a numeric code and an errors element whose JSON shape can vary; each accessor
 * checks that shape before converting and returns null when it does not match.
 */
package com.zalvono.dsvideo.vos;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.zalvono.dsvideo.net.video.VS2ErrorCode;

import java.util.ArrayList;
import java.util.List;

public class ErrorCodeVo2 {
    protected int code;
    /**
     * Kept as a raw JsonElement because it may arrive as either an array or an object.
     */
    @SerializedName("errors")
    protected JsonElement errors;

    /**
     * Passes the raw code through VS2ErrorCode instead of returning it directly.
     */
    public int getCode(){
        return VS2ErrorCode.getCompatibleErrorCode(code);
    }

    public JsonArray getErrorsArray() {
        return errors != null && errors.isJsonArray() ? errors.getAsJsonArray() : null;
    }

    public JsonObject getErrorsObject() {
        return errors != null && errors.isJsonObject() ? errors.getAsJsonObject() : null;
    }

    public AmeError getErrorsAmeError() {
        return errors != null && errors.isJsonObject() ? new Gson().fromJson(errors, AmeError.class) : null;
    }

    public static class AmeError {
        @SerializedName("need_codecs")
        List<String> needCodecs;

        public List<String> getNeedCodecs() {
            // An absent list yields a new empty list, so callers never get null here.
            return needCodecs == null ? new ArrayList<>() : needCodecs;
        }
    }
}
