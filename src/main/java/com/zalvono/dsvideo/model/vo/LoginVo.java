/*
 * Login result holding the sid and did strings and the is_portal_port flag.
 */
package com.zalvono.dsvideo.model.vo;

public class LoginVo {
    private String sid;
    private String did;
    private boolean is_portal_port;

    public boolean isPortalPort() {
        return is_portal_port;
    }

    public String getSID() {
        return sid;
    }

    public String getDID() {
        return did;
    }
}
