/*
 * Declares the operations of a request-and-response connection: open with a method, set headers,
 * add a request body, connect, then read the code, length, stream or parsed JSON. It also holds
 * constants shared by the body builders; MultipartBuilder uses PROP_CONNECTION, KEEP_ALIVE,
 * PROP_CONTENT_TYPE and MULTIPART_BOUNDARY to set its headers.
 */
package com.zalvono.sylibx.sydownloadmanager.net;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

public interface WebConnection {
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String SET = "SET";

    public static final String CLOSE = "close";
    public static final String KEEP_ALIVE = "Keep-Alive";
    public static final String PROP_CONNECTION = "Connection";
    /**
     * This is the name of the JDK system property that switches persistent HTTP connections on or
     * off, unlike PROP_CONNECTION, which is a request header.
     */
    public static final String PROP_KEEP_ALIVE = "http.keepAlive";
    public static final String PROP_CONTENT_TYPE = "Content-Type";
    /**
     * The boundary is appended directly after "boundary=" with no space or quotes.
     */
    public static final String MULTIPART_BOUNDARY = "multipart/form-data;boundary=";
    public static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    public static final int CONN_TIMEOUT = 240000;
    public static final int READ_TIMEOUT = 240000;

    public abstract URLConnection getURLConnection();

    public abstract void openConnection(URL url, String method) throws IOException;

    public abstract void verifyCertificate() throws SSLException, CertificateException;

    public abstract JsonReader getInputReader() throws IOException;

    public abstract void connect() throws IOException;

    public abstract void disconnect();

    public abstract StringBuffer getInputStringBuffer() throws IOException;

    /**
     * The Builder's write(URLConnection) puts the request body on the connection, so it must run
     * after openConnection and before any response is read.
     */
    public abstract void add(Builder output) throws IOException;

    public abstract void addRequestProperty(String field, String newValue);

    public abstract void setRequestProperty(String field, String value);

    public abstract void setKeepAlive(boolean flag);

    public abstract int getRespCode() throws IOException;

    public abstract InputStream getInputStream() throws IOException;

    public abstract int getContentLength();
}
