package com.zalvono.sylib.syhttp3.exceptions;

import java.io.IOException;

/**
 * Thrown by {@link com.zalvono.sylib.syhttp3.SyHttpClient} calls when a server presents a
 * certificate that is not trusted and whose fingerprint is not the one stored for its host. The
 * caller may show the received fingerprint and, once the user accepts it, store it with
 * {@link com.zalvono.sylib.syhttp3.util.CertificateUtil#putFingerprint(String, String)} and retry.
 */
public class CertificateFingerprintException extends IOException {
    private final String mHostname;
    private final String mReceivedFingerprint;

    public CertificateFingerprintException(String hostname, String receivedFingerprint) {
        super("Certificate fingerprint of " + hostname + " is not trusted: " + receivedFingerprint);
        mHostname = hostname;
        mReceivedFingerprint = receivedFingerprint;
    }

    public String getHostname() {
        return mHostname;
    }

    public String getReceivedFingerprint() {
        return mReceivedFingerprint;
    }
}
