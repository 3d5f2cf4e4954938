/*
 * Holds a boot-done flag, an id string and a success flag; both booleans read false when never
 * set.
 */
package com.zalvono.sylib.syhttp.relay.vos;

public class PingPongVo {
    private boolean boot_done;

    private String ezid;

    private boolean success;

    public boolean isBootDone() {
        return boot_done;
    }

    public String getEzId() {
        return ezid;
    }

    public boolean isSuccess() {
        return success;
    }
}
