/*
 * Runs one HTTPS request over HttpsURLConnection, with the same call order as the plain HTTP
 * variant: openConnection, Builder headers, connect, then reading. Each connection gets its own
 * TLS setup, and SyDownloadManager.config.getVerifyCert() is read separately in
 * getTrustManagerArray, getHostnameVerifier and verifyCertificate. When it is true, the trust
 * manager built for userInputAddress and a SynoHostnameVerifier are installed, and
 * verifyCertificate runs an explicit check. When it is false, TrustAllCertsManager and a verifier
 * that accepts every hostname are used, and verifyCertificate does nothing. Cookies go through the
 * shared CookieManager singleton.
 */
package com.zalvono.sylibx.sydownloadmanager.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.zalvono.sylib.sycertificatemanager.helper.HttpsURLConnectionHelper;
import com.zalvono.sylib.sycertificatemanager.hostverifier.SynoHostnameVerifier;
import com.zalvono.sylib.sycertificatemanager.trustmanager.SynoTrustManager;
import com.zalvono.sylib.syhttp3.TrustAllCertsManager;
import com.zalvono.sylibx.sydownloadmanager.SyDownloadManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

/**
 * 處理 HTTPS 連線方式，需另外加入 {@link CookieManager} 和 {@link Builder} 設定 cookie 和 header
 *
 */
public class HttpsWebConnection implements WebConnection {
	private final Context context;
	private final String userInputAddress;
    /**
     * Empty or null means the connection was made without a tunnel; only verifyCertificate reads
     * it.
     */
    private final String quickConnectID;

	private HttpsURLConnection conn;
	private final CookieManager cookieMgr;
	/**
	 * Built once in the constructor and shared by every openConnection, both as the TLS trust
	 * manager and as an argument to the explicit certificate check.
	 */
	private final SynoTrustManager synoTrustManager;

	public HttpsWebConnection(Context context, String userInputAddress, String quickConnectID) {
		System.setProperty("http.keepAlive", "false");
		cookieMgr = CookieManager.getInstance(context);
		this.context = context.getApplicationContext();
		this.userInputAddress = userInputAddress;
		this.quickConnectID = quickConnectID;
		synoTrustManager = new SynoTrustManager(context, userInputAddress);
	}

	@Override
	public void setKeepAlive(boolean toKeepAlive) {
		System.setProperty("http.keepAlive", String.valueOf(toKeepAlive));
	}

	@Override
	public void openConnection(URL url, String httpMethodString) throws IOException {
		try {
			SSLContext sslcontext;
			// A new TLS context per call, so a change to the verify-cert setting applies from the
			// next openConnection.
			sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(null, getTrustManagerArray(), new java.security.SecureRandom());
			URL encodedURL = new URL(url.getProtocol(), url.getHost(), url.getPort(), Uri.encode(url.getFile(), "@#&=*+-_.,:!?()/~'%"));
			conn = (HttpsURLConnection)encodedURL.openConnection();
			// The socket factory and hostname verifier must be set before connect, or the
			// handshake would not use them.
			conn.setSSLSocketFactory(sslcontext.getSocketFactory());
			conn.setHostnameVerifier(getHostnameVerifier());
			cookieMgr.setCookies(conn); // Cookie 的 Path 是看 url 的 path，所以在 `conn` 開出來後馬上 set cookie
			if (   httpMethodString.equalsIgnoreCase("POST")
					|| httpMethodString.equalsIgnoreCase("PUT") ) {
				conn.setDoOutput(true);
			}
			conn.setDoInput(true);
			conn.setRequestMethod(httpMethodString);
			conn.setConnectTimeout(240000); // 4分鐘(240000ms)
			conn.setReadTimeout(240000); // 4分鐘(240000ms)
			conn.setUseCaches(false);
			// URLConnection keeps the default use-caches flag as a class-wide setting, so this
			// also turns caching off for connections opened later elsewhere.
			conn.setDefaultUseCaches(false);
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			// On failure the exception is only printed and conn keeps whatever it held before the
			// call, which is null on first use; add and connect do not check for null.
			e.printStackTrace();
		}
	}

	@Override
	public void verifyCertificate() throws SSLException, CertificateException {
	    // Reads conn, so it only makes sense after openConnection; when the setting is off, no
	    // check happens at all.
	    if (SyDownloadManager.config.getVerifyCert()) {
            HttpsURLConnectionHelper.verifyCertificate(
                    context,
                    // tunnel consideration：quickConnectID 非空代表此次向 server 連線有做過 tunnel
                    !TextUtils.isEmpty(quickConnectID),
                    quickConnectID,
                    conn,
                    synoTrustManager
            );
        }
	}

	@Override
	public void add(Builder argument) throws IOException {
		argument.write(conn);
	}

	@Override
	public void connect() throws IOException {
		conn.connect();
		// Saves this response's Set-Cookie headers into the shared store and its storage file, so
		// later requests to the same domain send them.
		cookieMgr.storeCookies(conn);
	}

	@Override
	public JsonReader getInputReader() throws IOException{
		if (conn == null) return null;
		return new JsonReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
	}

    @Override
    public InputStream getInputStream() throws IOException {
        if (conn == null) return null;
        return conn.getInputStream();
    }

    @Override
    public StringBuffer getInputStringBuffer() throws IOException {
        if (conn == null) return null;
        // readLine drops line terminators, so the returned text is every line joined with no
        // newlines between them.
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
        StringBuffer stringBuffer = null;

        try {
            StringBuffer readBuffer = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                readBuffer.append(line);
            }
            stringBuffer = readBuffer;
        } catch (OutOfMemoryError e) {
            // the response is too large to hold; null is returned
        } finally {
            br.close();
        }

        return stringBuffer;
    }

	@Override
	public HttpsURLConnection getURLConnection() {
		return conn;
	}

	@Override
	public void addRequestProperty(String field, String newValue) {
	    if (conn != null) {
            conn.addRequestProperty(field, newValue);
        }
	}

	@Override
	public void setRequestProperty(String field, String newValue) {
	    if (conn != null) {
            conn.setRequestProperty(field, newValue);
        }
	}

    @Override
    public int getContentLength() {
	    if (conn != null) {
            return conn.getContentLength();
        }
	    return -1;
    }

	@Override
	public int getRespCode() throws IOException {
		if (conn != null) {
			return conn.getResponseCode();
		}
		return -1;
	}

	@Override
	public void disconnect() {
		if (conn != null) {
			conn.disconnect();
		}
	}

	private TrustManager[] getTrustManagerArray() {
	    if (SyDownloadManager.config.getVerifyCert()) {
            return new TrustManager[] { synoTrustManager };
        }
        // With verification off, the shared TrustAllCertsManager instance is installed in place of
        // synoTrustManager.
        return new TrustManager[] { TrustAllCertsManager.getInstance() };
	}

	private HostnameVerifier getHostnameVerifier() {
        if (SyDownloadManager.config.getVerifyCert()) {
            return new SynoHostnameVerifier(context, userInputAddress);
        }

        // Returns true for every hostname and session, so no hostname check is made.
        return (hostname, session) -> true;
	}
}
