package com.zalvono.dsvideo.net;

/**
 * One entry of the server's API table: the version range it serves and the cgi path under
 * webapi/. Gson fills it from the JSON the info query returns.
 */
public class API {
    private int maxVersion;
    private int minVersion;
    private String path;

    public API(int maxVersion, int minVersion, String path) {
        this.maxVersion = maxVersion;
        this.minVersion = minVersion;
        this.path = path;
    }

    public int getMaxVersion() {
        return maxVersion;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public String getPath() {
        return path;
    }
}
