package com.zalvono.sylib.syhttp3.relay;

import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.util.Map;

/**
 * Keeps track of the tunnels (hole-punched or relayed connections to a local endpoint) that
 * relay records point at.
 */
public class PunchInfoManager {
    private static final PunchInfoManager sInstance = new PunchInfoManager();

    public static PunchInfoManager getInstance() {
        return sInstance;
    }

    private PunchInfoManager() {
    }

    /**
     * Drops every tunnel: the records that point at one are removed, so the next request to such a
     * server resolves its address again.
     */
    public void stopAll() {
        for (Map.Entry<RelayRecordKey, RelayRecord> entry : RelayUtil.getAllRelayRecords().entrySet()) {
            if (entry.getValue().getConnectivity() == RelayRecord.CONNECTIVITY_TUNNEL) {
                RelayUtil.clearRelayRecord(entry.getKey());
            }
        }
    }
}
