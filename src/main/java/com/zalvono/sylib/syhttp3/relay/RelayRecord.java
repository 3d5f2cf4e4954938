package com.zalvono.sylib.syhttp3.relay;

import java.net.URL;

/**
 * The address a server id currently resolves to, with what is needed to check it again later:
 * the services asked for, their ping paths and the id the server answers pings with.
 */
public class RelayRecord {
    /** Connectivity of a record whose address is the server's external address. */
    public static final int CONNECTIVITY_WAN = 1;
    /** Connectivity of a record whose address is one of the server's own interfaces. */
    public static final int CONNECTIVITY_LAN = 2;
    /** Connectivity of a record whose address is a tunnel (relay or hole punch). */
    public static final int CONNECTIVITY_TUNNEL = 7;

    private final String mServerId;
    private final String mServerId2;
    private final boolean mHttps;
    private final String[] mServiceIds;
    private final String[] mPingPongPaths;
    private final URL mRealURL;
    private final String mRealPingPongPath;
    private final int mConnectivity;

    public RelayRecord(String serverId, String serverId2, boolean https, String[] serviceIds,
                       String[] pingPongPaths, URL realURL, String realPingPongPath, int connectivity) {
        mServerId = serverId;
        mServerId2 = serverId2;
        mHttps = https;
        mServiceIds = serviceIds;
        mPingPongPaths = pingPongPaths;
        mRealURL = realURL;
        mRealPingPongPath = realPingPongPath;
        mConnectivity = connectivity;
    }

    public static RelayRecord clone(RelayRecord record) {
        return new RelayRecord(record.mServerId, record.mServerId2, record.mHttps,
                record.mServiceIds == null ? null : record.mServiceIds.clone(),
                record.mPingPongPaths == null ? null : record.mPingPongPaths.clone(),
                record.mRealURL, record.mRealPingPongPath, record.mConnectivity);
    }

    public RelayRecordKey getKey() {
        return RelayRecordKey.getInstanceWithCorrectHttps(mServerId, mHttps);
    }

    public String getServerId() {
        return mServerId;
    }

    /** The id the server reports in its ping replies. */
    public String getServerId2() {
        return mServerId2;
    }

    public boolean isHttps() {
        return mHttps;
    }

    public String[] getServiceIds() {
        return mServiceIds;
    }

    public String[] getPingPongPaths() {
        return mPingPongPaths;
    }

    public URL getRealURL() {
        return mRealURL;
    }

    public String getRealPingPongPath() {
        return mRealPingPongPath;
    }

    public int getConnectivity() {
        return mConnectivity;
    }
}
