/*
 * Login response kept separate from BaseVo, with a success flag, its own error type and login
 * data. The portal-port flag and did are also exposed directly on the response, with defaults used
 * when data is absent.
 */
package com.zalvono.dsvideo.vos;

public class LoginVo {

    private boolean success;
    private LoginErrorCodeVo error;
    private LoginInfo data;

    public boolean getSuccess() {
        return success;
    }

    public LoginErrorCodeVo getError() {
        return error;
    }

    /**
     * Returns false instead of failing when data is absent; getDID likewise returns null.
     */
    public boolean isPortalPort() {
        if(data != null){
            return data.isPortalPort();
        }
        return false;
    }

    public String getDID(){
        if(data != null){
            return data.getDID();
        }

        return null;
    }

    public LoginInfo getData() {
        return data;
    }

    public static class LoginInfo{
        private boolean is_portal_port;
        private String sid;
        private String did;

        public boolean isPortalPort() {
            return is_portal_port;
        }

        public String getSID(){
            return sid;
        }

        public String getDID(){
            return did;
        }
    }

    /**
     * Non-static inner class whose errors field is a plain Object, unlike the JsonElement used in
     * ErrorCodeVo2.
     */
    public class LoginErrorCodeVo {
        private int code;
        private Object errors;

        public int getCode() {
            return code;
        }

        public Object getErrors() {
            return errors;
        }

    }
}
