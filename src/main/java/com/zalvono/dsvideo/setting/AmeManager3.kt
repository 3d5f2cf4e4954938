/*
 * Holds AME status flags for servers whose V2 info API version is 3 or lower, and turns them into
 * user messages. Each message getter picks a string by the same precedence: not installed, then no
 * license, then missing codec. It chooses the manager variant of each when isManager is set.
 * AmeManager writes the flags and calls these getters.
 */
package com.zalvono.dsvideo.setting

import android.content.Context

import com.zalvono.dsvideo.R

object AmeManager3 {
    var isManager = false
    /**
     * The flags default to true, so before any status is copied the getters fall to the codec
     * branch and isAmeDefectForAAC is false.
     */
    var isAmeInstalled: Boolean = true
    var hasLicense: Boolean = true
    var hasAac: Boolean = true
    var hasHevc: Boolean = true

    @JvmStatic
    fun getOpenStreamAmeFailMsg(context: Context): String {
        return context.getString(
            when {
                // For example, an installed AME without a license, for a manager, yields
                // str_open_stream_ame_no_license_mgr. A missing install wins even when the license
                // is also absent.
                !isAmeInstalled -> if (isManager) {
                    R.string.str_open_stream_ame_not_installed_mgr
                } else {
                    R.string.str_open_stream_ame_not_installed
                }
                !hasLicense -> if (isManager) {
                    R.string.str_open_stream_ame_no_license_mgr
                } else {
                    R.string.str_open_stream_ame_no_license
                }
                else -> if (isManager) {
                    R.string.str_open_stream_ame_no_codec_mgr
                } else {
                    R.string.str_open_stream_ame_no_codec
                }
            }
        )
    }

    @JvmStatic
    fun getConvertAmeFailMsg(context: Context): String {
        return context.getString(
            when {
                !isAmeInstalled -> if (isManager) {
                    R.string.str_convert_ame_not_installed_mgr
                } else {
                    R.string.str_convert_ame_not_installed
                }
                !hasLicense -> if (isManager) {
                    R.string.str_convert_ame_no_license_mgr
                } else {
                    R.string.str_convert_ame_no_license
                }
                else -> if (isManager) {
                    R.string.str_convert_ame_no_codec_mgr
                } else {
                    R.string.str_convert_ame_no_codec
                }
            }
        )
    }

    @JvmStatic
    fun getDtvAmeFailMsg(context: Context): String {
        return context.getString(
            when {
                !isAmeInstalled -> if (isManager) {
                    R.string.str_dtv_ame_not_installed_mgr
                } else {
                    R.string.str_dtv_ame_not_installed
                }
                !hasLicense -> if (isManager) {
                    R.string.str_dtv_ame_no_license_mgr
                } else {
                    R.string.str_dtv_ame_no_license
                }
                else -> if (isManager) {
                    R.string.str_dtv_ame_no_codec_mgr
                } else {
                    R.string.str_dtv_ame_no_codec
                }
            }
        )
    }

    /**
     * Any one of the three missing flags counts as a defect, and hasHevc is not consulted.
     */
    internal val isAmeDefectForAAC: Boolean
        get() = !isAmeInstalled || !hasLicense || !hasAac
}
