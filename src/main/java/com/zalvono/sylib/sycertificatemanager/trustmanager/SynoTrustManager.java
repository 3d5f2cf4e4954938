/*
 * Wraps the platform's default X509TrustManager. A server chain goes to it first, and only a chain
 * it rejects falls back to the fingerprint stored for the address fixed at construction. Client
 * checks and accepted issuers are passed straight to the platform manager.
 */
package com.zalvono.sylib.sycertificatemanager.trustmanager;

import android.content.Context;

import com.zalvono.sylib.syhttp3.util.CertificateUtil;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server certificate that the system trusts, or the one whose fingerprint the user
 * accepted for the address the user typed ({@link CertificateUtil}).
 */
public class SynoTrustManager implements X509TrustManager {
    private final Context mContext;
    private final String mUserInputAddress;
    private final X509TrustManager mSystem;

    public SynoTrustManager(Context context, String userInputAddress) {
        mContext = context.getApplicationContext();
        mUserInputAddress = userInputAddress;
        // The platform trust manager is fetched once per instance and reused for every check.
        mSystem = CertificateUtil.getSystemTrustManager();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mSystem.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            mSystem.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // A null or empty chain has no leaf certificate to compare, so the platform's
            // rejection stands.
            if (chain == null || chain.length == 0
                    || !CertificateUtil.isAcceptedCertificate(mContext, mUserInputAddress, chain[0])) {
                // Rethrows the platform's own exception, so the caller sees its reason for the
                // rejection.
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mSystem.getAcceptedIssuers();
    }
}
