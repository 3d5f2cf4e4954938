/*
 * Wraps one ExternalVo, which is exposed through a getter and has no setter.
 */
package com.zalvono.sylib.syhttp.relay.vos;

public class ClientVo {
    private ExternalVo external;

    public ExternalVo getExternal() {
        return external;
    }

}
