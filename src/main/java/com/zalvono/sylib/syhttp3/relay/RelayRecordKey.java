package com.zalvono.sylib.syhttp3.relay;

import java.util.Locale;

/**
 * Identifies one relay record: a server id (as the user typed it) together with the protocol, so
 * that the HTTP and the HTTPS address of one server are kept apart.
 */
public final class RelayRecordKey {
    private final String mServerId;
    private final boolean mHttps;

    private RelayRecordKey(String serverId, boolean https) {
        mServerId = serverId;
        mHttps = https;
    }

    /**
     * Server ids are not case sensitive, so the id is kept in lower case; the key is for HTTPS
     * when {@code https} is true and for HTTP otherwise.
     */
    public static RelayRecordKey getInstanceWithCorrectHttps(String serverId, boolean https) {
        return new RelayRecordKey(serverId == null ? "" : serverId.toLowerCase(Locale.US), https);
    }

    public String getServerId() {
        return mServerId;
    }

    public boolean isHttps() {
        return mHttps;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RelayRecordKey)) return false;
        RelayRecordKey other = (RelayRecordKey) o;
        return mHttps == other.mHttps && mServerId.equals(other.mServerId);
    }

    @Override
    public int hashCode() {
        return mServerId.hashCode() * 31 + (mHttps ? 1 : 0);
    }

    @Override
    public String toString() {
        return (mHttps ? "https://" : "http://") + mServerId;
    }
}
