package com.zalvono.sylib.syhttp3;

import android.content.Context;

import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;
import com.zalvono.sylib.syhttp3.relay.RelayManager;
import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylib.syhttp3.util.CertificateUtil;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * An {@link OkHttpClient} configured through setters. Each change takes effect for the calls made
 * after it.
 *
 * <ul>
 * <li>Cookies go through the {@link CookieHandler} given to {@link #setCookieHandler}.</li>
 * <li>With certificate verification off every server certificate is accepted. With it on (the
 * default), a certificate is accepted when the system trusts it for the host, or when it is the
 * one whose fingerprint the user accepted for the host ({@link CertificateUtil}). Any other
 * certificate fails the call: with a {@link CertificateFingerprintException} (host and received
 * fingerprint, for the user to accept) when fingerprint verification is on, else with the TLS
 * error.</li>
 * <li>A request to a server id ({@link RelayUtil#isQuickConnectId(String)}) goes to the address
 * its relay record gives; without a record the id is looked up with {@link RelayManager}, and a
 * failed lookup fails the call with its {@link com.zalvono.sylib.syhttp3.relay.RelayException}.</li>
 * </ul>
 */
public class SyHttpClient extends OkHttpClient {
    private static final long DEFAULT_TIMEOUT_MILLIS = 10_000;

    private static volatile Context sContext;
    private static volatile boolean sUseHolePunch;

    private long mConnectTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    private long mReadTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    private boolean mVerifyCertificate = true;
    private boolean mVerifyCertificateFingerprint;
    private CookieHandler mCookieHandler;
    private OkHttpClient mClient;

    /**
     * The application context, used for the stored certificate fingerprints.
     */
    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Whether relay lookups may set up a hole-punched tunnel to a server. {@link RelayManager} only
     * uses the tunnel that the relay service reports and sets up none, so the choice is only kept.
     */
    public static void setUseHolePunch(boolean useHolePunch) {
        sUseHolePunch = useHolePunch;
    }

    public static boolean isUseHolePunch() {
        return sUseHolePunch;
    }

    public synchronized void setConnectTimeout(long timeout, TimeUnit unit) {
        mConnectTimeoutMillis = unit.toMillis(timeout);
        mClient = null;
    }

    public synchronized void setReadTimeout(long timeout, TimeUnit unit) {
        mReadTimeoutMillis = unit.toMillis(timeout);
        mClient = null;
    }

    public synchronized void setVerifyCertificate(boolean verifyCertificate) {
        mVerifyCertificate = verifyCertificate;
        mClient = null;
    }

    public synchronized void setVerifyCertificateFingerprint(boolean verifyCertificateFingerprint) {
        mVerifyCertificateFingerprint = verifyCertificateFingerprint;
        mClient = null;
    }

    public synchronized void setCookieHandler(CookieHandler cookieHandler) {
        mCookieHandler = cookieHandler;
        mClient = null;
    }

    @Override
    public Call newCall(Request request) {
        return getClient().newCall(request);
    }

    @Override
    public Builder newBuilder() {
        return getClient().newBuilder();
    }

    private synchronized OkHttpClient getClient() {
        if (mClient == null) {
            mClient = buildClient();
        }
        return mClient;
    }

    private OkHttpClient buildClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(mConnectTimeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(mReadTimeoutMillis, TimeUnit.MILLISECONDS)
                .addInterceptor(new SyInterceptor());
        if (mCookieHandler != null) {
            builder.cookieJar(new CookieHandlerJar(mCookieHandler));
        }

        X509TrustManager trustManager;
        HostnameVerifier hostnameVerifier;
        if (mVerifyCertificate) {
            trustManager = new FingerprintTrustManager(CertificateUtil.getSystemTrustManager(), mVerifyCertificateFingerprint);
            hostnameVerifier = new FingerprintHostnameVerifier();
        } else {
            trustManager = TrustAllCertsManager.getInstance();
            hostnameVerifier = (hostname, session) -> true;
        }
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        builder.hostnameVerifier(hostnameVerifier);
        return builder.build();
    }

    /**
     * Sends requests for a server id to its real address, and turns a certificate rejected for
     * its fingerprint into a {@link CertificateFingerprintException}.
     */
    private static final class SyInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl url = request.url();
            if (RelayUtil.isQuickConnectId(url.host())) {
                RelayRecordKey key = RelayRecordKey.getInstanceWithCorrectHttps(url.host(), url.isHttps());
                RelayRecord record = RelayUtil.getRelayRecord(key);
                if (record == null || record.getRealURL() == null) {
                    record = RelayManager.getInstance().fetchRealURL(key);
                    RelayUtil.setRelayRecord(record);
                }
                URL real = record.getRealURL();
                HttpUrl.Builder realUrl = url.newBuilder()
                        .scheme(real.getProtocol())
                        .host(real.getHost());
                if (real.getPort() != -1) {
                    realUrl.port(real.getPort());
                }
                request = request.newBuilder().url(realUrl.build()).build();
            }
            try {
                return chain.proceed(request);
            } catch (IOException e) {
                FingerprintRejectedException rejected = findRejection(e);
                if (rejected != null) {
                    CertificateFingerprintException cfe =
                            new CertificateFingerprintException(rejected.hostname, rejected.fingerprint);
                    cfe.initCause(e);
                    throw cfe;
                }
                throw e;
            }
        }

        private static FingerprintRejectedException findRejection(Throwable t) {
            for (int depth = 0; t != null && depth < 16; depth++, t = t.getCause()) {
                if (t instanceof FingerprintRejectedException) {
                    return (FingerprintRejectedException) t;
                }
                for (Throwable suppressed : t.getSuppressed()) {
                    FingerprintRejectedException found = findRejection(suppressed);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }

    /** A certificate that neither the system nor the user accepted, for the user to decide on. */
    private static final class FingerprintRejectedException extends CertificateException {
        final String hostname;
        final String fingerprint;

        FingerprintRejectedException(String hostname, String fingerprint, Throwable cause) {
            super("certificate of " + hostname + " is not trusted, fingerprint " + fingerprint, cause);
            this.hostname = hostname;
            this.fingerprint = fingerprint;
        }
    }

    /**
     * Accepts what the system trusts, or the certificate accepted by the user for the host being
     * connected to.
     */
    private static final class FingerprintTrustManager extends X509ExtendedTrustManager {
        private final X509TrustManager mSystem;
        private final boolean mVerifyFingerprint;

        FingerprintTrustManager(X509TrustManager system, boolean verifyFingerprint) {
            mSystem = system;
            mVerifyFingerprint = verifyFingerprint;
        }

        private void check(X509Certificate[] chain, String authType, String hostname) throws CertificateException {
            try {
                mSystem.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                if (hostname == null || chain == null || chain.length == 0) {
                    throw e;
                }
                if (CertificateUtil.isAcceptedCertificate(hostname, chain[0])) {
                    return;
                }
                if (mVerifyFingerprint) {
                    throw new FingerprintRejectedException(hostname, CertificateUtil.getFingerprint(chain[0]), e);
                }
                throw e;
            }
        }

        private static String peerHost(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSession session = ((SSLSocket) socket).getHandshakeSession();
                if (session != null && session.getPeerHost() != null) {
                    return session.getPeerHost();
                }
            }
            InetAddress address = socket == null ? null : socket.getInetAddress();
            return address == null ? null : address.getHostName();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            check(chain, authType, peerHost(socket));
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            check(chain, authType, engine == null ? null : engine.getPeerHost());
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType, null);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            mSystem.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            mSystem.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mSystem.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return mSystem.getAcceptedIssuers();
        }
    }

    /**
     * The usual host name check, except that the certificate the user accepted for a host is
     * good for that host whatever names it carries.
     */
    private static final class FingerprintHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            if (OkHostnameVerifier.INSTANCE.verify(hostname, session)) {
                return true;
            }
            try {
                java.security.cert.Certificate[] certificates = session.getPeerCertificates();
                return certificates.length > 0 && certificates[0] instanceof X509Certificate
                        && CertificateUtil.isAcceptedCertificate(hostname, (X509Certificate) certificates[0]);
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }
        }
    }

    /**
     * Passes cookies between OkHttp and a {@link CookieHandler}, as Set-Cookie and Cookie
     * headers.
     */
    private static final class CookieHandlerJar implements CookieJar {
        private final CookieHandler mCookieHandler;

        CookieHandlerJar(CookieHandler cookieHandler) {
            mCookieHandler = cookieHandler;
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            List<String> setCookies = new ArrayList<>();
            for (Cookie cookie : cookies) {
                setCookies.add(cookie.toString());
            }
            try {
                mCookieHandler.put(url.uri(), Collections.singletonMap("Set-Cookie", setCookies));
            } catch (IOException e) {
                // the cookies are not kept; the response itself is still good
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            Map<String, List<String>> headers;
            try {
                headers = mCookieHandler.get(url.uri(), Collections.<String, List<String>>emptyMap());
            } catch (IOException e) {
                return Collections.emptyList();
            }
            List<Cookie> cookies = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String key = entry.getKey();
                if (!"Cookie".equalsIgnoreCase(key) && !"Cookie2".equalsIgnoreCase(key)) {
                    continue;
                }
                for (String header : entry.getValue()) {
                    for (String pair : header.split(";")) {
                        String trimmed = pair.trim();
                        int eq = trimmed.indexOf('=');
                        if (eq <= 0 || trimmed.startsWith("$")) {
                            continue;
                        }
                        String name = trimmed.substring(0, eq).trim();
                        String value = trimmed.substring(eq + 1).trim();
                        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        try {
                            cookies.add(new Cookie.Builder().name(name).value(value).domain(url.host()).build());
                        } catch (IllegalArgumentException e) {
                            // a name or value OkHttp does not allow is left out
                        }
                    }
                }
            }
            return Collections.unmodifiableList(cookies);
        }
    }
}
