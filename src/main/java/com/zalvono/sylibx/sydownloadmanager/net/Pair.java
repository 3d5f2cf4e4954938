package com.zalvono.sylibx.sydownloadmanager.net;

import java.io.Serializable;

/**
 * Two values, kept together; serializable, so {@link CookieManager} can write its stored cookie
 * (domain, cookie) with an object stream.
 */
public class Pair<F, S> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
