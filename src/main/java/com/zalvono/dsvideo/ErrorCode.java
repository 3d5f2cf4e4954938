/*
 * Defines the app's integer error codes and turns any of them into a user-facing message from
 * string resources. Values 0 to 11 cover local conditions such as network, package and relay
 * problems. 105 and the 400 range map to login, password, OTP and session messages, and 889, 890
 * and 987 cover exceptions, streams and unsupported libraries. getErrStrWithCode reads every
 * string through the context from App. Some messages fill a placeholder token with a fixed value.
 */
package com.zalvono.dsvideo;

import android.content.Context;

public class ErrorCode {
    /**
     * Codes are plain ints. Values used as case labels below must stay distinct, because duplicate
     * labels in one switch do not compile.
     */
    public static final int NO_ERROR = 0;
    public static final int USER_CANCEL = 1;
    public static final int NETWORK_NOT_AVAILABLE = 2;
    public static final int NETWORK_ERROR = 3;
    public static final int WEBAPI_NOT_FOUND = 4;
    public static final int PACKAGE_NOT_FOUND = 5;
    public static final int ACCOUNT_ERROR = 7;
    public static final int NEED_UPDATE_PACKAGE = 8;
    public static final int ERROR_CONN_FAILED = 9;
    public static final int ERROR_SSL = 10;
    public static final int RELAY_ERR_DISABLED = 11;

    public static final int ACC_PASS_ERR = 400;
    public static final int NO_PRIVILEGE = 402;
    public static final int WEBAPI_AUTH_ERR_OTP_REQUIRE = 403;
    public static final int WEBAPI_AUTH_ERR_OTP_INVALID = 404;
    public static final int PORTAL_PORT_INVALID = 405;
    public static final int WEBAPI_AUTH_ERR_OTP_ENFORCED = 406;
    public static final int WEBAPI_AUTH_ERR_MAX_TRIES = 407;
    public static final int WEBAPI_AUTH_ERR_PWD_EXPIRED_CANT_CHANGE = 408;
    public static final int WEBAPI_AUTH_ERR_PWD_EXPIRED = 409;
    public static final int WEBAPI_AUTH_ERR_PWD_MUST_CHANGE = 410;
    public static final int WEBAPI_AUTH_ERR_ACC_LOCKED = 411;
    /**
     * Mapped below to the session-timeout message.
     */
    public static final int NO_PERMISSION = 105;
    public static final int NO_ENOUGH_SPACE = 419;

    public static final int EXCEPTION = 889;

    // stream error
    public static final int OPEN_STREAM_FAIL = 890;

    /**
     * Has no case below, so it gets the generic unknown-error text; so do NO_ERROR, USER_CANCEL
     * and OPEN_STREAM_FAIL.
     */
    public static final int NOT_SUPPORT_LIBRARY = 987;

    public static String getErrStrWithCode(int err){
        // Passes an empty name.
        return getErrStrWithCode(err, "");
    }

    /**
     * Each listed code maps to one resource string; any other value falls to the default
     * unknown-error text.
     */
    public static String getErrStrWithCode(int err, String name) {
        String retStr;
        // If App returns a null context, the first getString call throws a NullPointerException.
        Context context = App.getContext();
        switch (err) {
            case ERROR_SSL:
                retStr = context.getString(R.string.error_ssl);
                break;

            case ERROR_CONN_FAILED:
                retStr = context.getString(R.string.error_conn_failed);
                break;

            case NETWORK_NOT_AVAILABLE:
                retStr = context.getString(R.string.error_no_network);
                break;

            case NETWORK_ERROR:
                retStr = context.getString((R.string.network_not_available));
                break;

            case PACKAGE_NOT_FOUND:
                // The resource's [__PACKAGE_NAME__] token is replaced with the package display
                // name; if the token is absent, the text comes back unchanged.
                retStr = context.getString(R.string.error_package_not_found).replace("[__PACKAGE_NAME__]", "Video Station");
                break;

            case WEBAPI_NOT_FOUND: {
                // The braces scope this version local, so the NEED_UPDATE_PACKAGE case can declare
                // its own variable with the same name.
                String version = "4.2";
                retStr = context.getString(R.string.error_login_server_script_not_found).replace("[__dsmVersion__]", version);
                break;
            }

            case ACC_PASS_ERR:
                retStr = context.getString(R.string.login_error_account);
                break;

            case WEBAPI_AUTH_ERR_OTP_INVALID:
                retStr = context.getString(R.string.error_otp_incorrect);
                break;

            case WEBAPI_AUTH_ERR_OTP_REQUIRE:
                retStr = context.getString(R.string.enter_otp_code);
                break;

            case PORTAL_PORT_INVALID:
                retStr = context.getString(R.string.error_auth_port_invalid);
                break;

            case NO_PRIVILEGE:
                retStr = context.getString(R.string.error_noprivilege);
                break;

            case NO_PERMISSION:
                retStr = context.getString(R.string.error_session_timeout);
                break;

            case WEBAPI_AUTH_ERR_OTP_ENFORCED:
                retStr = context.getString(R.string.error_otp_enforced);
                break;

            case WEBAPI_AUTH_ERR_MAX_TRIES:
                retStr = context.getString(R.string.error_max_tries);
                break;

            // Both expiry codes show the same message, whether or not the password can be changed.
            case WEBAPI_AUTH_ERR_PWD_EXPIRED_CANT_CHANGE:
            case WEBAPI_AUTH_ERR_PWD_EXPIRED:
                retStr = context.getString(R.string.error_pwd_expired);
                break;

            case WEBAPI_AUTH_ERR_PWD_MUST_CHANGE:
                retStr = context.getString(R.string.error_pwd_must_change);
                break;

            case EXCEPTION:
                retStr = context.getString(R.string.error_operation_failed);
                break;

            // Shares the account message with ACC_PASS_ERR.
            case ACCOUNT_ERROR:
                retStr = context.getString(R.string.login_error_account);
                break;

            case NEED_UPDATE_PACKAGE:
                // Declared at switch scope; it does not clash with the earlier version only
                // because that one lives in its own block.
                String version = "1.1";
                retStr = context.getString(R.string.str_video_station_not_support).replace("[__VERSION__]", version);
                break;

            case WEBAPI_AUTH_ERR_ACC_LOCKED:
                retStr = context.getString(R.string.error_account_locked);
                break;

            case NO_ENOUGH_SPACE:
                retStr = context.getString(R.string.error_no_enough_space);
                break;

            case RELAY_ERR_DISABLED:
                retStr = context.getString(R.string.error_tunnel_disabled);
                break;

            default:
                retStr = context.getString(R.string.error_unknow);
        }
        return retStr;
    }
}
