/*
 * Runs one plain HTTP request over HttpURLConnection. Cookies from the shared CookieManager
 * singleton are attached when the connection opens, and Set-Cookie headers are saved right after
 * connect(). Callers must call openConnection first, then add any Builder header writers, then
 * connect, and only then read the response. The readers and getters return null or -1 until a
 * connection has been opened. Each openConnection replaces the held connection, so one instance
 * serves one request at a time.
 */
package com.zalvono.sylibx.sydownloadmanager.net;

import android.content.Context;
import android.net.Uri;

import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 處理 HTTP 連線方式，需另外加入 {@link CookieManager} 和 {@link Builder} 設定 cookie 和 header
 *
 */
public class HttpWebConnection implements WebConnection {
	private HttpURLConnection conn;
	private final CookieManager cookieMgr;

	public HttpWebConnection(Context context) {
		// The http.keepAlive property is JVM-wide, so this disables keep-alive for every
		// HttpURLConnection in the process until setKeepAlive changes it.
		System.setProperty("http.keepAlive", "false");
		cookieMgr = CookieManager.getInstance(context);
	}

	@Override
	public void setKeepAlive(boolean toKeepAlive) {
		System.setProperty("http.keepAlive", String.valueOf(toKeepAlive));
	}

	@Override
	public void openConnection(URL url, String httpMethodString) throws IOException {
		// Rebuilds the URL with its path and query percent-encoded, while the listed characters
		// stay literal; '%' is among them, so escapes already present are not encoded twice, while
		// a space in "/a b" becomes "/a%20b".
		URL encodedURL = new URL(url.getProtocol(), url.getHost(), url.getPort(), Uri.encode(url.getFile(), "@#&=*+-_.,:!?()/~'%"));
		conn = (HttpURLConnection)encodedURL.openConnection();
		// Cookies are chosen by the request path of this connection, and request properties can
		// only be set before connecting.
		cookieMgr.setCookies(conn);
		// Only POST and PUT turn on output, so only those methods can have a body written by a
		// Builder.
		if (   httpMethodString.equalsIgnoreCase("POST")
				|| httpMethodString.equalsIgnoreCase("PUT") ) {
			conn.setDoOutput(true);
		}
		conn.setRequestMethod(httpMethodString);
		conn.setConnectTimeout(240000);
		conn.setReadTimeout(240000);
	}

	@Override
	public void verifyCertificate() {
		// no implement. HTTP not need.
	}

	@Override
	public void add(Builder argument) throws IOException {
		argument.write(conn);
	}

	@Override
	public void connect() throws IOException {
		conn.connect();
		// Saves this response's Set-Cookie headers into the shared store and its storage file, so
		// the next openConnection for the same domain sends them back.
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
	public HttpURLConnection getURLConnection() {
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
	    // -1 is also what getContentLength reports when the length is unknown, so callers handle
	    // both cases the same way.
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
}
