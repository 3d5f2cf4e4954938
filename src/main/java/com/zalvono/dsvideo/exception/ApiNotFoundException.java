package com.zalvono.dsvideo.exception;

import java.io.IOException;

/**
 * The server's API table holds no entry under the requested name.
 */
public class ApiNotFoundException extends IOException {
    public ApiNotFoundException(String apiName) {
        super("API not found: " + apiName);
    }
}
