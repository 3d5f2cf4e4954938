/*
 * Collects form parameters in insertion order, URL-encoding each name and value as UTF-8 when it
 * is added. toString joins them as name=value pairs separated by '&', and write sends that string
 * as the connection's request body.
 */
package com.zalvono.sylibx.sydownloadmanager.net;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ParamsBuilder extends LinkedHashMap<String, String> implements Builder {
    private static final long serialVersionUID = 1L;

    private static final String CHARSET = "UTF-8";
    private static final char SEPARATOR = '&';
    private static final char NAME_VALUE_SEPARATOR = '=';

    @Override
    public void write(URLConnection connection) throws IOException {
        if (null == connection) {
            return;
        }

        // writeBytes drops high bits, but URL-encoded text is pure ASCII, so no data is lost.
        final DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        out.writeBytes(toString());
        out.flush();
        out.close();
    }

    @Override
    public Builder putKeyValuePair(String key, String value) {
        // Pairs with a null key or value are silently skipped. "a b" and "x&y" are stored as "a+b"
        // and "x%26y". Re-adding the same key replaces the value but keeps its first position.
        if (key != null && value != null){
            try {
                put(URLEncoder.encode(key, CHARSET), URLEncoder.encode(value, CHARSET));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return this;
    }

    @Override
    public String toString() {
        final Iterator<String> keys = keySet().iterator();
        final StringBuffer buffer = new StringBuffer();
        while (keys.hasNext()) {
            final String keySrc = keys.next();
            final String valueSrc = get(keySrc);
            final String key = keySrc, value = valueSrc;
            // The separator goes before every pair except the first, so {a=1, b=2} gives "a=1&b=2"
            // and an empty map gives "".
            if (buffer.length() != 0) {
                buffer.append(SEPARATOR);
            }
            buffer.append(key).append(NAME_VALUE_SEPARATOR).append(value);
        }
        return buffer.toString();
    }

}
