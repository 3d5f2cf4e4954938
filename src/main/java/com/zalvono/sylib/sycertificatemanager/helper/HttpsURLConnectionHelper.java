package com.zalvono.sylib.sycertificatemanager.helper;

import android.content.Context;

import com.zalvono.sylib.sycertificatemanager.trustmanager.SynoTrustManager;
import com.zalvono.sylib.syhttp3.util.CertificateUtil;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Checks the certificate chain of an open HTTPS connection.
 */
public final class HttpsURLConnectionHelper {

    private HttpsURLConnectionHelper() {
    }

    /**
     * Passes when {@code trustManager} trusts the server's chain, or, for a connection made
     * through a tunnel, when the server certificate is the one the user accepted for
     * {@code quickConnectID}.
     *
     * @throws SSLException when the connection has no server certificates
     * @throws CertificateException when the chain is not trusted
     */
    public static void verifyCertificate(Context context, boolean isTunnel, String quickConnectID,
                                         HttpsURLConnection connection, SynoTrustManager trustManager)
            throws SSLException, CertificateException {
        Certificate[] certificates = connection.getServerCertificates();
        X509Certificate[] chain = new X509Certificate[certificates.length];
        for (int i = 0; i < certificates.length; i++) {
            if (!(certificates[i] instanceof X509Certificate)) {
                throw new CertificateException("not an X.509 certificate");
            }
            chain[i] = (X509Certificate) certificates[i];
        }
        if (chain.length == 0) {
            throw new CertificateException("no server certificate");
        }
        try {
            trustManager.checkServerTrusted(chain, "UNKNOWN");
        } catch (CertificateException e) {
            if (!isTunnel || !CertificateUtil.isAcceptedCertificate(context, quickConnectID, chain[0])) {
                throw e;
            }
        }
    }
}
