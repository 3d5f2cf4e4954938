package com.zalvono.sylib.syhttp3.relay.utils;

import android.text.TextUtils;

import com.zalvono.sylib.syhttp.relay.vos.PingPongVo;
import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.RelayRecordKey;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide table of relay records (where a server id currently points) and of the relay info
 * each app registers (which services to ask for, per protocol, and their ping paths).
 *
 * A server id is a server name that is not an address (see {@link #isQuickConnectId(String)}).
 * Plain addresses never go through the relay: every lookup returns them unchanged.
 */
public final class RelayUtil {

    /** Services and ping paths an app asks the relay for, for one protocol. */
    public static final class RelayInfo {
        private final String mPackageName;
        private final String[] mServiceIds;
        private final String[] mPingPongPaths;

        RelayInfo(String packageName, String[] serviceIds, String[] pingPongPaths) {
            mPackageName = packageName;
            mServiceIds = serviceIds;
            mPingPongPaths = pingPongPaths;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public String[] getServiceIds() {
            return mServiceIds;
        }

        public String[] getPingPongPaths() {
            return mPingPongPaths;
        }
    }

    private static final Map<RelayRecordKey, RelayRecord> sRecords = new ConcurrentHashMap<>();
    private static final Map<String, RelayInfo> sRelayInfo = new ConcurrentHashMap<>();

    private RelayUtil() {
    }

    /**
     * Registers the services that {@code packageName} resolves for {@code protocol} ("http" or
     * "https"); a later call for the same protocol replaces the earlier one.
     */
    public static void addRelayInfo(String packageName, String protocol, String[] serviceIds, String[] pingPongPaths) {
        sRelayInfo.put(protocol, new RelayInfo(packageName, serviceIds, pingPongPaths));
    }

    /** Null when no app registered services for the protocol. */
    public static RelayInfo getRelayInfo(boolean https) {
        return sRelayInfo.get(https ? "https" : "http");
    }

    /**
     * True for a server id: a single label of letters, digits and '-' that starts with a letter
     * and is not "localhost". Addresses (IPv4, IPv6, names with a dot) are not ids.
     */
    public static boolean isQuickConnectId(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        return host.matches("[A-Za-z][A-Za-z0-9-]*") && !host.equalsIgnoreCase("localhost");
    }

    public static RelayRecord getRelayRecord(RelayRecordKey key) {
        return key == null ? null : sRecords.get(key);
    }

    /**
     * The record of a server id for HTTP, or else for HTTPS; null when there is none.
     */
    public static RelayRecord getRelayRecord(String serverId) {
        RelayRecord record = getRelayRecord(RelayRecordKey.getInstanceWithCorrectHttps(serverId, false));
        if (record == null) {
            record = getRelayRecord(RelayRecordKey.getInstanceWithCorrectHttps(serverId, true));
        }
        return record;
    }

    public static void setRelayRecord(RelayRecord record) {
        sRecords.put(record.getKey(), record);
    }

    public static void clearRelayRecord(RelayRecordKey key) {
        if (key != null) {
            sRecords.remove(key);
        }
    }

    public static void clearAllRelayRecords() {
        sRecords.clear();
    }

    /** A copy of the table, keyed by server id and protocol. */
    public static Map<RelayRecordKey, RelayRecord> getAllRelayRecords() {
        return new HashMap<>(sRecords);
    }

    /**
     * The address to connect to for {@code url}: when its host is a server id with a record for
     * the protocol, the record's address with the path of {@code url}; otherwise {@code url}.
     */
    public static URL getRealURL(URL url, boolean https) {
        if (url == null || !isQuickConnectId(url.getHost())) {
            return url;
        }
        RelayRecord record = getRelayRecord(RelayRecordKey.getInstanceWithCorrectHttps(url.getHost(), https));
        if (record == null || record.getRealURL() == null) {
            return url;
        }
        URL real = record.getRealURL();
        try {
            return new URL(real.getProtocol(), real.getHost(), real.getPort(), url.getFile());
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /** {@link #getRealURL(URL, boolean)} with the protocol taken from the URL. */
    public static URL getRealURL(URL url) {
        return getRealURL(url, url != null && "https".equalsIgnoreCase(url.getProtocol()));
    }

    /**
     * The form of {@code url} that another device (a cast receiver) can open. Addresses that are
     * reached directly are the same from everywhere, so the URL is returned as it is; the outside
     * address of a relayed server would come from the relay service, which is not asked for it
     * here.
     */
    public static String getExternalUrl(String url, boolean https) {
        return url;
    }

    /**
     * A ping reply counts when the server says it succeeded and finished booting, and, when the
     * expected id is known, reports that id.
     */
    public static boolean isValidPingPong(String serverId2, PingPongVo pingPongVo) {
        if (pingPongVo == null || !pingPongVo.isSuccess() || !pingPongVo.isBootDone()) {
            return false;
        }
        return TextUtils.isEmpty(serverId2) || serverId2.equalsIgnoreCase(pingPongVo.getEzId());
    }
}
