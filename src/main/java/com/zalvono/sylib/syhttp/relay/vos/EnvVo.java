/*
 * Holds a region string and a control host string; the fields use underscores while their getters
 * use camel case.
 */
package com.zalvono.sylib.syhttp.relay.vos;

public class EnvVo {
    private String relay_region;

    private String control_host;

    public String getRelayRegion() {
        return relay_region;
    }

    public String getControlHost() {
        return control_host;
    }
}
