package com.zalvono.sylib.syhttp3.requestBody;

import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Builds an application/x-www-form-urlencoded (UTF-8) request body from key-value pairs, in the
 * order they are added. A null value is sent as an empty one.
 */
public class SyFormEncodingBuilder {
    private final FormBody.Builder mBuilder = new FormBody.Builder();

    public SyFormEncodingBuilder addAll(List<BasicKeyValuePair> params) {
        for (BasicKeyValuePair param : params) {
            mBuilder.add(param.first, param.second == null ? "" : param.second);
        }
        return this;
    }

    public RequestBody build() {
        return mBuilder.build();
    }
}
