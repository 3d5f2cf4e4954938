/*
 * Maps numeric error codes, both web API codes and locally raised ones, to localized user
 * messages. The codes are public int constants grouped by area. getErrStrWithCode switches over
 * them and reads string resources through the application context. It puts a caller value into the
 * two messages that carry a %@ placeholder. Codes with no case fall through to a generic
 * unknown-error message.
 */
package com.zalvono.dsvideo.net;

import android.content.Context;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.R;

public class ErrorCode {
    /**
     * ERROR_SSL and NETWORK_ERROR share one int space with the server codes below. Every value
     * used as a case must stay distinct, or the switch no longer compiles.
     */
    public static final int ERROR_SSL = 10;
    public static final int NETWORK_ERROR = 3;

    // Common WebAPI error code
    public static final int WEBAPI_ERR_NO_PERMISSION = 105;
    public static final int WEBAPI_ERR_SESSION_TIMEOUT = 106;
    public static final int WEBAPI_ERR_SID_NOT_FOUND = 119;

    // Authentication errors
    public static final int WEBAPI_AUTH_ERR_PASSWORD_WRONG = 400;
    public static final int WEBAPI_AUTH_ERR_PRIVILEGE = 402; //permission denied
    public static final int WEBAPI_AUTH_ERR_OTP_REQUIRE = 403; // 2-step verification code required
    public static final int WEBAPI_AUTH_ERR_OTP_INVALID = 404; // 2-step verification code wrong
    public static final int WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID = 405;
    public static final int WEBAPI_AUTH_ERR_OTP_ENFORCED = 406;
    public static final int WEBAPI_AUTH_ERR_MAX_TRIES = 407;
    public static final int WEBAPI_AUTH_ERR_PWD_EXPIRED_CANT_CHANGE = 408;
    public static final int WEBAPI_AUTH_ERR_PWD_EXPIRED = 409;
    public static final int WEBAPI_AUTH_ERR_PWD_MUST_CHANGE = 410; //password must change
    public static final int WEBAPI_AUTH_ERR_ACC_LOCKED = 411;

    // Package related code
    public static final int PACKAGE_NOT_FOUND = 5;
    /**
     * Package codes 5 and 8 get their own messages. The not-found message also has a package-name
     * placeholder, which is filled with a fixed name rather than param.
     */
    public static final int NEED_UPDATE_PACKAGE = 8;

    // Video Transcoding Error Code
    public static final int WEBAPI_ERR_VTE_TRANS_ENABLE                         = 420;
    /**
     * 421 is one of the two codes whose message replaces %@ with the caller's param.
     */
    public static final int WEBAPI_ERR_VTE_FORMAT_NOT_SUPPORT                   = 421;
    public static final int WEBAPI_ERR_VTE_FORMAT_NOT_HARDWARE_SUPPORT          = 445;
    /**
     * Declared out of numeric order (444 after 445); the switch matches by value, so the order
     * here has no effect.
     */
    public static final int WEBAPI_ERR_VTE_NEED_CHANGE_MEM_LAYOUT               = 444;
    public static final int WEBAPI_ERR_VTE_VIDEO_OUT_OF_RESOLUTION_CAPABILITY   = 446;
    public static final int WEBAPI_ERR_VTE_VIDEO_OUT_OF_FRAMERATE_CAPABILITY    = 447;
    public static final int WEBAPI_ERR_VTE_VIDEO_OUT_OF_PROFILE_CAPABILITY      = 448;
    public static final int WEBAPI_ERR_VTE_OFFLINE_CONVERSION_COMFIRM           = 449;
    public static final int WEBAPI_ERR_VTE_OFFLINE_CONVERSION_BLOCK             = 450;

    // Video Transcoding sub Error Code
    public static final int WEBAPI_SUBERR_TRANS_AUDIO_NOT_SUPPORTED            = 439;

    // Parental control error code
    public static final int WEBAPI_ERR_VTE_PARENTAL_PIN_REQUIRED = 1400;
    /**
     * 1400 and 1401 map to separate messages, one asking for the PIN and one saying it is wrong.
     */
    public static final int WEBAPI_ERR_VTE_PARENTAL_PIN_INCORRECT = 1401;

    /**
     * Passes an empty param, so any %@ in the messages for 421 and 439 becomes empty text.
     */
    public static String getErrStrWithCode(int errCode) {
       return getErrStrWithCode(errCode, "");
    }

    /**
     * Each case reads a string resource from App.getContext(), so a context must be available
     * before the first call. param is used only for codes 421 and 439. For those two codes
     * String.replace throws NullPointerException if param is null, so callers pass an empty string
     * instead.
     */
    public static String getErrStrWithCode(int errCode, String param) {
        Context context = App.getContext();
        String errStr;

        switch (errCode) {
            case ERROR_SSL:
                errStr = context.getString(R.string.error_ssl);
                break;
            case NETWORK_ERROR:
                errStr = context.getString(R.string.error_network_not_available);
                break;
            case WEBAPI_AUTH_ERR_PASSWORD_WRONG:
                errStr = context.getString(R.string.login_error_account);
                break;
            case PACKAGE_NOT_FOUND:
                String error = context.getString(R.string.error_package_not_found);
                errStr = error.replace("[__PACKAGE_NAME__]", "Video Station");
                break;
            case NEED_UPDATE_PACKAGE:
                errStr = context.getString(R.string.error_need_update_package);
                break;
            case WEBAPI_ERR_VTE_FORMAT_NOT_SUPPORT:
                // Example: with param "abc", every %@ in the resource text becomes abc.
                errStr = context.getString(R.string.error_unsupport_format).replace("%@", param);
                break;
            case WEBAPI_SUBERR_TRANS_AUDIO_NOT_SUPPORTED:
                errStr = context
                        .getString(R.string.error_unsupport_audio_track_open_third_party)
                        .replace("%@", param);
                break;
            case WEBAPI_ERR_VTE_PARENTAL_PIN_INCORRECT:
                errStr = context.getString(R.string.parental_control_pincode_invalid);
                break;
            case WEBAPI_ERR_VTE_PARENTAL_PIN_REQUIRED:
                errStr = context.getString(R.string.parental_control_pincode_required);
                break;
            case WEBAPI_ERR_VTE_TRANS_ENABLE:
                errStr = context.getString(R.string.error_in_transcoding);
                break;
            case WEBAPI_AUTH_ERR_OTP_REQUIRE:
                errStr = context.getString(R.string.enter_otp_code);
                break;
            case WEBAPI_AUTH_ERR_OTP_INVALID:
                errStr = context.getString(R.string.error_otp_incorrect);
                break;
            case WEBAPI_AUTH_ERR_PRIVILEGE:
                errStr = context.getString(R.string.error_no_permission);
                break;
            case WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID:
                errStr = context.getString(R.string.error_auth_port_invalid);
                break;
            case WEBAPI_AUTH_ERR_OTP_ENFORCED:
                errStr = context.getString(R.string.error_otp_enforced);
                break;
            case WEBAPI_AUTH_ERR_MAX_TRIES:
                errStr = context.getString(R.string.error_max_tries);
                break;
            // Codes 408 and 409 produce the same expired-password message, so the text alone does
            // not tell them apart.
            case WEBAPI_AUTH_ERR_PWD_EXPIRED_CANT_CHANGE:
                errStr = context.getString(R.string.error_pwd_expired);
                break;
            case WEBAPI_AUTH_ERR_PWD_EXPIRED:
                errStr = context.getString(R.string.error_pwd_expired);
                break;
            case WEBAPI_AUTH_ERR_PWD_MUST_CHANGE:
                errStr = context.getString(R.string.error_pwd_must_change);
                break;
            case WEBAPI_AUTH_ERR_ACC_LOCKED:
                errStr = context.getString(R.string.error_account_locked);
                break;
            case ErrorCode.WEBAPI_ERR_VTE_FORMAT_NOT_HARDWARE_SUPPORT:
                errStr = context.getString(R.string.error_unsupported_hardware_transcode_format);
                break;
            case ErrorCode.WEBAPI_ERR_VTE_NEED_CHANGE_MEM_LAYOUT:
                errStr = context.getString(R.string.error_need_change_mem_layout);
                break;
            case ErrorCode.WEBAPI_ERR_VTE_VIDEO_OUT_OF_RESOLUTION_CAPABILITY:
                errStr = context.getString(R.string.error_out_of_transcode_resolution);
                break;
            case ErrorCode.WEBAPI_ERR_VTE_VIDEO_OUT_OF_FRAMERATE_CAPABILITY:
                errStr = context.getString(R.string.error_out_of_transcode_framerate);
                break;
            case ErrorCode.WEBAPI_ERR_VTE_VIDEO_OUT_OF_PROFILE_CAPABILITY:
                errStr = context.getString(R.string.error_out_of_transcode_profile);
                break;
            case ErrorCode.WEBAPI_ERR_VTE_OFFLINE_CONVERSION_COMFIRM:
                errStr = context.getString(R.string.error_offline_conversion_confirm);
                break;
            case ErrorCode.WEBAPI_ERR_VTE_OFFLINE_CONVERSION_BLOCK:
                errStr = context.getString(R.string.error_offline_conversion_block);
                break;
            // No-permission, session-timeout and missing-sid codes all report the session-timeout
            // message.
            case ErrorCode.WEBAPI_ERR_NO_PERMISSION:
            case ErrorCode.WEBAPI_ERR_SESSION_TIMEOUT:
            case ErrorCode.WEBAPI_ERR_SID_NOT_FOUND:
                errStr = context.getString(R.string.error_session_timeout);
                break;
            default:
                // Reached only for codes not declared in this class, such as 999, because every
                // constant above has its own case.
                errStr = context.getString(R.string.error_unknown);
        }

        return errStr;
    }
}
