/*
 * Offers one shared trust manager whose check methods return without looking at the chain, so it
 * never rejects a handshake.
 */
package com.zalvono.sylib.syhttp3;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts every server certificate. Used when certificate verification is turned off.
 */
public class TrustAllCertsManager implements X509TrustManager {
    private static final TrustAllCertsManager sInstance = new TrustAllCertsManager();

    public static TrustAllCertsManager getInstance() {
        return sInstance;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A new empty array on each call, so no issuer is named to the peer.
        return new X509Certificate[0];
    }
}
