/*
 * Wraps OkHttp's MultipartBody.Builder: each method passes its arguments on and returns this for
 * chaining, and build() returns the finished body.
 */
package com.zalvono.sylib.syhttp3.requestBody;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Builds a multipart request body, part by part in the order they are added.
 */
public class SyMultipartBuilder {
    /** multipart/form-data */
    public static final MediaType FORM = MultipartBody.FORM;

    private final MultipartBody.Builder mBuilder = new MultipartBody.Builder();

    /**
     * OkHttp uses multipart/mixed unless a type is set here, and rejects any type whose main type
     * is not multipart; pass FORM for form uploads.
     */
    public SyMultipartBuilder type(MediaType type) {
        mBuilder.setType(type);
        return this;
    }

    public SyMultipartBuilder addPart(Headers headers, RequestBody body) {
        mBuilder.addPart(headers, body);
        return this;
    }

    public SyMultipartBuilder addFormDataPart(String name, String filename, RequestBody body) {
        mBuilder.addFormDataPart(name, filename, body);
        return this;
    }

    /**
     * OkHttp throws IllegalStateException here when no part was added.
     */
    public RequestBody build() {
        return mBuilder.build();
    }
}
