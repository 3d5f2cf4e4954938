/*
 * Decides whether a TLS session may be used for a host name. OkHttp's standard name check runs
 * first, and only when it fails is the server's leaf certificate compared, through
 * CertificateUtil, with the one stored for the address fixed at construction; the hostname passed
 * to verify plays no part in that fallback.
 */
package com.zalvono.sylib.sycertificatemanager.hostverifier;

import android.content.Context;

import com.zalvono.sylib.syhttp3.util.CertificateUtil;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Accepts a host when the certificate names it, or when the certificate is the one the user
 * accepted for the address the user typed.
 */
public class SynoHostnameVerifier implements HostnameVerifier {
    private final Context mContext;
    private final String mUserInputAddress;

    public SynoHostnameVerifier(Context context, String userInputAddress) {
        // Keeps the application context rather than the one passed in, so a long-lived verifier
        // does not hold on to the caller's context.
        mContext = context.getApplicationContext();
        mUserInputAddress = userInputAddress;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (OkHostnameVerifier.INSTANCE.verify(hostname, session)) {
            return true;
        }
        try {
            // Throws SSLPeerUnverifiedException when the peer was not verified, which counts as a
            // rejection.
            Certificate[] certificates = session.getPeerCertificates();
            // Only the first (leaf) certificate is compared; an empty array or a non-X.509
            // certificate gives false without consulting the stored fingerprint.
            return certificates.length > 0 && certificates[0] instanceof X509Certificate
                    && CertificateUtil.isAcceptedCertificate(mContext, mUserInputAddress, (X509Certificate) certificates[0]);
        } catch (SSLPeerUnverifiedException e) {
            return false;
        }
    }
}
