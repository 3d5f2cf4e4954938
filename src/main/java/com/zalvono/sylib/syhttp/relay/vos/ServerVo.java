package com.zalvono.sylib.syhttp.relay.vos;

import java.util.List;

public class ServerVo {
    private String serverID;

    private ExternalVo external;

    private List<InterfaceVo> interfaces;

    /** The id the server answers pings with. */
    public String getServerID() {
        return serverID;
    }

    public ExternalVo getExternal() {
        return external;
    }

    public List<InterfaceVo> getInterfaces() {
        return interfaces;
    }

    /** One network interface of the server, with its address on that network. */
    public static class InterfaceVo {
        private String ip;

        public String getIP() {
            return ip;
        }
    }
}
