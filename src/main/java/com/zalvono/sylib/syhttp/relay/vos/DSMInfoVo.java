/*
 * Adds server, client, environment and service sections plus a list of site strings to BasicVo's
 * header fields. Every field is read through a getter only, and any object field left unset stays
 * null.
 */
package com.zalvono.sylib.syhttp.relay.vos;

import java.util.List;

public class DSMInfoVo extends BasicVo {
    private ServerVo server;

    private ClientVo client;

    private EnvVo env;

    private ServiceVo service;

    private List<String> sites;

    public ServerVo getServer() {
        return server;
    }

    public ClientVo getClient() {
        return client;
    }

    public EnvVo getEnv() {
        return env;
    }

    public ServiceVo getService() {
        return service;
    }

    public List<String> getSites() {
        return sites;
    }

}
