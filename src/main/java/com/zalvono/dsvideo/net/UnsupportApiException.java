/*
 * An IOException whose message names the unsupported API, so callers that catch IOException also
 * catch it.
 */
package com.zalvono.dsvideo.net;

import java.io.IOException;

public class UnsupportApiException extends IOException {
    public UnsupportApiException(String api) {
        super("Unsupported API: " + api);
    }
}
