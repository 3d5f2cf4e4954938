package com.zalvono.sylib.syhttp3.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvono.sylib.syhttp3.SyHttpClient;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Certificate fingerprints the user accepted, one per host name, kept in the shared preferences of
 * the context given to {@link SyHttpClient#setContext}. A fingerprint is the SHA-256 digest of the
 * DER-encoded certificate, as lower-case hex.
 */
public final class CertificateUtil {
    private static final String PREF_NAME = "syhttp_certificate_fingerprints";

    private CertificateUtil() {
    }

    /**
     * Stores {@code fingerprint} as the accepted one for {@code hostname}, replacing any earlier
     * one.
     */
    public static void putFingerprint(String hostname, String fingerprint) {
        getPreferences().edit().putString(normalize(hostname), fingerprint).apply();
    }

    /** True when {@code certificate} is the one accepted for {@code hostname}. */
    public static boolean isAcceptedCertificate(String hostname, X509Certificate certificate) {
        Context context = SyHttpClient.getContext();
        return context != null && isAcceptedCertificate(context, hostname, certificate);
    }

    /** Same as {@link #isAcceptedCertificate(String, X509Certificate)}, for a given context. */
    public static boolean isAcceptedCertificate(Context context, String hostname, X509Certificate certificate) {
        if (hostname == null || certificate == null) {
            return false;
        }
        String stored = getPreferences(context).getString(normalize(hostname), null);
        return stored != null && stored.equalsIgnoreCase(getFingerprint(certificate));
    }

    /** The fingerprint of {@code certificate}. */
    public static String getFingerprint(X509Certificate certificate) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The platform's default trust manager (the system's certificate authorities). */
    public static X509TrustManager getSystemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no X509TrustManager");
    }

    private static String normalize(String hostname) {
        return hostname.toLowerCase(Locale.US);
    }

    private static SharedPreferences getPreferences() {
        Context context = SyHttpClient.getContext();
        if (context == null) {
            throw new IllegalStateException("SyHttpClient.setContext() has not been called");
        }
        return getPreferences(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
