package com.zalvono.dsvideo.exception;

import java.io.IOException;

/**
 * The requested version lies outside the range the server offers for that API.
 */
public class ApiVersionNotSupportException extends IOException {
    public ApiVersionNotSupportException(String apiName, int version) {
        super("API version not supported: " + apiName + " v" + version);
    }
}
