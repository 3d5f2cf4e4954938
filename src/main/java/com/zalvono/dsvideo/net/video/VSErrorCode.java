/*
 * Turns an error code from the video service into the text the user sees. getErrStr switches on
 * the code: transcoding, hardware-capability, offline-conversion and parental PIN codes each get
 * their own string resource, the out-of-space code borrows ErrorCode's NO_ENOUGH_SPACE wording,
 * and every other code is passed unchanged to ErrorCode. Strings come from the application
 * context, so these methods need no activity.
 */
package com.zalvono.dsvideo.net.video;

import android.content.Context;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.R;

/**
 * User-facing texts for the errors the video service returns when a stream is opened: conversion,
 * format and parental-control failures. Every other code gets the app's general text from
 * ErrorCode.
 */
public class VSErrorCode {
    /**
     * These first three are aliases of VideoStationErrorCode's values, so they change with it; the
     * constants after them are literal numbers.
     */
    public static final int VTE_SPACE_NOT_ENOUGH = VideoStationErrorCode.WEBAPI_ERR_VTE_SPACE_NOT_ENOUGH;
    public static final int VTE_TRANS_ENABLE = VideoStationErrorCode.WEBAPI_ERR_VTE_TRANS_ENABLE;
    public static final int VTE_FORMAT_NOT_SUPPORT = VideoStationErrorCode.WEBAPI_ERR_VTE_FORMAT_NOT_SUPPORT;
    public static final int VTE_AUDIO_NOT_SUPPORT = 439;
    public static final int VTE_NEED_CHANGE_MEM_LAYOUT = 444;
    public static final int VTE_FORMAT_NOT_HARDWARE_SUPPORT = 445;
    public static final int VTE_OUT_OF_RESOLUTION_CAPABILITY = 446;
    public static final int VTE_OUT_OF_FRAMERATE_CAPABILITY = 447;
    public static final int VTE_OUT_OF_PROFILE_CAPABILITY = 448;
    public static final int VTE_OFFLINE_CONVERSION_CONFIRM = 449;
    public static final int VTE_OFFLINE_CONVERSION_BLOCK = 450;
    public static final int PARENTAL_PIN_REQUIRED = 1400;
    public static final int PARENTAL_PIN_INCORRECT = 1401;

    /**
     * Passes an empty param, so for the unsupported-format code the {0} placeholder is simply
     * removed from the text.
     */
    public static String getErrStr(int errCode) {
        return getErrStr(errCode, "");
    }

    /**
     * param names the player for an unsupported format (421); other codes ignore it.
     */
    public static String getErrStr(int errCode, String param) {
        // The application context serves every branch; the default branch takes its text from
        // ErrorCode instead.
        Context context = App.getContext();
        switch (errCode) {
            case VTE_TRANS_ENABLE:
                return context.getString(R.string.in_transcoding);
            case VTE_FORMAT_NOT_SUPPORT:
                // Only this text has a placeholder; every {0} in it is replaced with param.
                // String.replace throws on a null replacement, so param must not be null here.
                return context.getString(R.string.unsupported_format).replace("{0}", param);
            case VTE_AUDIO_NOT_SUPPORT:
                return context.getString(R.string.unsupported_audio_codec);
            case VTE_NEED_CHANGE_MEM_LAYOUT:
                return context.getString(R.string.error_need_change_mem_layout);
            case VTE_FORMAT_NOT_HARDWARE_SUPPORT:
                return context.getString(R.string.unsupported_hardware_transcode_format);
            case VTE_OUT_OF_RESOLUTION_CAPABILITY:
                return context.getString(R.string.out_of_transcoding_resolution_capability);
            case VTE_OUT_OF_FRAMERATE_CAPABILITY:
                return context.getString(R.string.out_of_transcoding_framerate_capability);
            case VTE_OUT_OF_PROFILE_CAPABILITY:
                return context.getString(R.string.out_of_transcoding_profile_capability);
            case VTE_OFFLINE_CONVERSION_CONFIRM:
                return context.getString(R.string.vs_error_offline_conversion_confirm);
            case VTE_OFFLINE_CONVERSION_BLOCK:
                return context.getString(R.string.vs_error_offline_conversion_block);
            case PARENTAL_PIN_REQUIRED:
                return context.getString(R.string.str_parental_control_list_pincode_required);
            case PARENTAL_PIN_INCORRECT:
                return context.getString(R.string.str_error_invalid_pincode);
            // Out of space gets no resource of its own: the code is swapped for
            // ErrorCode.NO_ENOUGH_SPACE so the general table supplies the wording.
            case VTE_SPACE_NOT_ENOUGH:
                return ErrorCode.getErrStrWithCode(ErrorCode.NO_ENOUGH_SPACE);
            // Any code not listed above goes to ErrorCode unchanged.
            default:
                return ErrorCode.getErrStrWithCode(errCode);
        }
    }
}
