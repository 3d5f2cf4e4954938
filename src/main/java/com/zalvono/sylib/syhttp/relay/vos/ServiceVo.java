/*
 * Holds service endpoint details: an id, local and external ports, a pingpong string, and a relay
 * IP, relay port and dual-stack string. Each field is read through a getter only, and the int
 * ports read 0 when never set.
 */
package com.zalvono.sylib.syhttp.relay.vos;

public class ServiceVo {
    private String id;

    private int port;

    private int ext_port;

    private String pingpong;

    private String relay_ip;

    private int relay_port;

    private String relay_dualstack;

    public String getId() {
        return id;
    }

    public int getPort() {
        return port;
    }

    public int getExtPort() {
        return ext_port;
    }

    /**
     * Reads the pingpong field.
     */
    public String getPongpong() {
        return pingpong;
    }

    public String getRelayIP() {
        return relay_ip;
    }

    public int getRelayPort() {
        return relay_port;
    }

    public String getRelayDualStack() {
        return relay_dualstack;
    }
}
