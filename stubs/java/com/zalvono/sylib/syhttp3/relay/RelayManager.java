package com.zalvono.sylib.syhttp3.relay;

import com.zalvono.sylib.syhttp.relay.vos.Errno;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;

/**
 * Stand-in for the client of the vendor's relay service, which can't be had: that service
 * resolves a server id to the address the server can be reached at. Here every id is reported as
 * not found; plain addresses never get here (see {@link RelayUtil#isQuickConnectId(String)}).
 */
public class RelayManager {
    private static final RelayManager sInstance = new RelayManager();

    public static RelayManager getInstance() {
        return sInstance;
    }

    private RelayManager() {
    }

    /**
     * @throws RelayException with {@link Errno#RELAY_ERR_NO_SERVER_INFO} when no app registered
     *         relay services for the protocol, else with {@link Errno#RELAY_ERR_NOT_FOUND}
     */
    public RelayRecord fetchRealURL(RelayRecordKey key) throws IOException {
        if (RelayUtil.getRelayInfo(key.isHttps()) == null) {
            throw new RelayException(Errno.RELAY_ERR_NO_SERVER_INFO,
                    "no relay services registered for " + (key.isHttps() ? "https" : "http"));
        }
        throw new RelayException(Errno.RELAY_ERR_NOT_FOUND, "server id not found: " + key.getServerId());
    }
}
