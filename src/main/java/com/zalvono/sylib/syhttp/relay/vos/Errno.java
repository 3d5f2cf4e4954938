/*
 * Integer constants for error numbers. The values run without gaps from 0 to 19, and one extra
 * code sits apart at 100. Callers compare these against an int rather than an enum, so a new code
 * needs only a new constant here.
 */
package com.zalvono.sylib.syhttp.relay.vos;

public class Errno {
    /**
     * Zero is the only value here that means success; every other constant names a failure kind.
     */
    public static final int RELAY_SUCCESS = 0;
    public static final int RELAY_ERR_UNKNOWN = 1;
    public static final int RELAY_ERR_AUTH = 2;
    public static final int RELAY_ERR_NO_SUCH_API = 3;
    public static final int RELAY_ERR_NOT_FOUND = 4;
    public static final int RELAY_ERR_NOT_SUPPORTED_VERSION = 5;
    public static final int RELAY_ERR_SESSION = 6;
    public static final int RELAY_ERR_HAS_TUNNEL = 7;
    public static final int RELAY_ERR_TL_FAIL = 8;
    public static final int RELAY_ERR_INPUT = 9;
    public static final int RELAY_ERR_DDNS_OCCUPIED = 10;
    public static final int RELAY_ERR_SERVER_LIMIT = 11;
    public static final int RELAY_ERR_TL_TIMEOUT = 12;
    public static final int RELAY_ERR_SERVER_CHANGED = 13;
    public static final int RELAY_ERR_IP_CHANGED = 14;
    public static final int RELAY_ERR_API_KEY_EXPIRED = 15;
    public static final int RELAY_ERR_PRIVILEGE = 16;
    public static final int RELAY_ERR_VULNERABLE = 17;
    public static final int RELAY_ERR_MIGRATE = 18;
    public static final int RELAY_ERR_DISABLED = 19;

    /**
     * Sits outside the 0 to 19 block, so a new code added after 19 can take 20 without touching
     * this one.
     */
    public static final int RELAY_ERR_NO_SERVER_INFO = 100;
}
