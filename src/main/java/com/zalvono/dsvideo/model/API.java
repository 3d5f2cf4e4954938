package com.zalvono.dsvideo.model;

/**
 * An entry of the API table as the TV side's WebApi keeps it; the same fields as the phone side's.
 */
public class API extends com.zalvono.dsvideo.net.API {

    public API(int maxVersion, int minVersion, String path) {
        super(maxVersion, minVersion, path);
    }
}
