/*
 * Carries the same server, client, environment and service sections as DSMInfoVo on top of
 * BasicVo's header, but has no site list.
 */
package com.zalvono.sylib.syhttp.relay.vos;

public class TunnelVo extends BasicVo {
    private ServerVo server;

    private ClientVo client;

    private EnvVo env;

    private ServiceVo service;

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
}
