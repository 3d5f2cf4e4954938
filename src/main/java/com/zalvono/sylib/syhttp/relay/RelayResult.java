/*
 * Holds a relay URL with an int connectivity value, both set once in the constructor; getRealURL
 * returns the same URL as getURL.
 */
package com.zalvono.sylib.syhttp.relay;

import java.net.URL;

public class RelayResult {
    private URL mUrl;
    private int mConnectivity;

    public RelayResult(URL url, int connectivity) {
        mUrl = url;
        mConnectivity = connectivity;
    }

    public URL getURL() {
        return mUrl;
    }

    public URL getRealURL() {
        return getURL();
    }

    public int getConnectivity() {
        return mConnectivity;
    }
}
