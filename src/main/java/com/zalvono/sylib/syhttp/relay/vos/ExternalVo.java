/*
 * Carries a single IP string, returned unchanged by getIP and never set by any code here.
 */
package com.zalvono.sylib.syhttp.relay.vos;

public class ExternalVo {
    private String ip;

    public String getIP() {
        return ip;
    }

}
