package com.zalvono.sylib.data;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * A server address as the user types it: an optional "http://" or "https://", a host (name,
 * IPv4, or IPv6 in brackets), an optional ":port" and an optional path, which is ignored.
 */
public class SynoURL {
    private final URL mURL;
    private final String mOriginalHost;

    /**
     * Parses {@code address}; the protocol is the one written, else http, and the port the one
     * written, else none.
     *
     * @throws MalformedURLException when the address has no usable host or port
     */
    public SynoURL(String address) throws MalformedURLException {
        Parts parts = Parts.parse(address);
        if (parts == null) {
            throw new MalformedURLException("invalid address: " + address);
        }
        mOriginalHost = parts.host;
        mURL = new URL(parts.https ? "https" : "http", parts.urlHost(), parts.port, "");
    }

    private SynoURL(URL url, String originalHost) {
        mURL = url;
        mOriginalHost = originalHost;
    }

    /**
     * The URL to log in to for a typed address: protocol from {@code isHttps}; the typed port, or
     * {@code httpPort} / {@code httpsPort} when none is typed. Null when the address is not usable.
     */
    public static SynoURL composeValidURL(String address, boolean isHttps, int httpPort, int httpsPort) {
        Parts parts = Parts.parse(address);
        if (parts == null) {
            return null;
        }
        int port = parts.port != -1 ? parts.port : (isHttps ? httpsPort : httpPort);
        try {
            return new SynoURL(new URL(isHttps ? "https" : "http", parts.urlHost(), port, ""), parts.host);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public URL getURL() {
        return mURL;
    }

    /** The host as typed, without protocol, brackets or port. */
    public String getOriginalHost() {
        return mOriginalHost;
    }

    @Override
    public String toString() {
        return mURL.toString();
    }

    private static final class Parts {
        String host;
        int port = -1;
        boolean https;

        String urlHost() {
            return host.indexOf(':') >= 0 ? "[" + host + "]" : host;
        }

        static Parts parse(String address) {
            if (address == null) {
                return null;
            }
            Parts parts = new Parts();
            String s = address.trim();
            String lower = s.toLowerCase(Locale.US);
            if (lower.startsWith("https://")) {
                parts.https = true;
                s = s.substring(8);
            } else if (lower.startsWith("http://")) {
                s = s.substring(7);
            }
            int slash = s.indexOf('/');
            if (slash >= 0) {
                s = s.substring(0, slash);
            }
            String portText = null;
            if (s.startsWith("[")) {
                int close = s.indexOf(']');
                if (close < 0) {
                    return null;
                }
                parts.host = s.substring(1, close);
                String rest = s.substring(close + 1);
                if (!rest.isEmpty()) {
                    if (!rest.startsWith(":")) {
                        return null;
                    }
                    portText = rest.substring(1);
                }
                if (!parts.host.matches("[0-9A-Fa-f:.]+") || parts.host.indexOf(':') < 0) {
                    return null;
                }
            } else if (s.indexOf(':') != s.lastIndexOf(':')) {
                // IPv6 without brackets, so without a port
                parts.host = s;
                if (!s.matches("[0-9A-Fa-f:.]+")) {
                    return null;
                }
            } else {
                int colon = s.indexOf(':');
                parts.host = colon >= 0 ? s.substring(0, colon) : s;
                portText = colon >= 0 ? s.substring(colon + 1) : null;
                if (!parts.host.matches("[A-Za-z0-9._-]+")) {
                    return null;
                }
            }
            if (portText != null) {
                if (!portText.matches("[0-9]{1,5}")) {
                    return null;
                }
                parts.port = Integer.parseInt(portText);
                if (parts.port < 1 || parts.port > 65535) {
                    return null;
                }
            }
            return parts;
        }
    }
}
