/*
 * Keeps one process-wide set of AME flags (installed, broken, license, AAC and HEVC availability,
 * AAC activation, major version, manager role) that callers write through plain setters, and turns
 * them into a user-facing failure message. getOpenStreamAmeFailMsg and getConvertAmeFailMsg share
 * one decision tree and differ only in which string resources they return, while getDtvAmeFailMsg
 * has its own AAC-only tree. Each message has a _mgr variant that is chosen when isManager is
 * true. The flags must be set before any builder is called: with the defaults, AAC and HEVC
 * requests to the two shared builders match no rule and end in the logged generic error string.
 * isAmeDefectForAAC folds the AAC-related flags into one check.
 */
package com.zalvono.dsvideo.setting

import android.content.Context
import android.util.Log
import com.zalvono.dsvideo.R

@Suppress("MemberVisibilityCanBePrivate")
object AmeManager4 {

    /**
     * When true, every builder returns the _mgr variant of the string it picked; this flag never
     * changes which case is picked.
     */
    private var isManager = false
    /**
     * The flags start in their favourable state (installed, licensed, codecs present, activated,
     * not broken), so a builder reports a specific cause only after a setter has changed the
     * matching flag.
     */
    private var isAmeInstalled = true
    private var hasLicense = true
    private var hasAac = true
    private var hasHevc = true
    private var isAacActivated = true
    private var isAmeBroken = false

    // note: ame version is either 2 or 3, default is 1 until it is set
    private const val AME_VERSION_V2 = 2
    private const val AME_VERSION_V3 = 3
    /**
     * The builders compare this only against 2 and 3, and any other value, the initial one
     * included, skips every version branch. Example: AAC active, AME installed, version 1 and
     * needCodec "aac" match no rule in getOpenStreamAmeFailMsg, which then returns the error
     * string.
     */
    private var ameMajorVersion = 1

    fun isManager(): Boolean = isManager

    fun setManager(isManager: Boolean) {
        this.isManager = isManager
    }

    fun isAmeInstalled(): Boolean = isAmeInstalled

    fun setAmeInstalled(isAmeInstalled: Boolean) {
        this.isAmeInstalled = isAmeInstalled
    }

    fun getHasLicense(): Boolean = hasLicense

    fun setHasLicense(hasLicense: Boolean) {
        this.hasLicense = hasLicense
    }

    fun getHasAac(): Boolean = hasAac

    fun setHasAac(hasAac: Boolean) {
        this.hasAac = hasAac
    }

    fun getHasHevc(): Boolean = hasHevc

    fun setHasHevc(hasHevc: Boolean) {
        this.hasHevc = hasHevc
    }

    fun isAacActivated(): Boolean = isAacActivated

    fun setAacActivated(isAacActivated: Boolean) {
        this.isAacActivated = isAacActivated
    }

    fun isAmeBroken(): Boolean = isAmeBroken

    fun setAmeBroken(isAmeBroken: Boolean) {
        this.isAmeBroken = isAmeBroken
    }

    fun getAmeMajorVersion(): Int = ameMajorVersion

    /**
     * Stores any Int without checking it; only the values 2 and 3 change which message is chosen.
     */
    fun setAmeMajorVersion(ameMajorVersion: Int) {
        this.ameMajorVersion = ameMajorVersion
    }

    @JvmStatic
    fun getOpenStreamAmeFailMsg(context: Context, needCodec: String): String {
        // needCodec is matched exactly and case-sensitively against "aac" and "hevc"; any other
        // value goes straight to the logging fallback.
        when (needCodec) {
            "aac" -> {
                // An inactive AAC is checked before the install state. Only version 2 with an AME
                // that is not broken reports a missing codec; any other version, or a broken AME,
                // reports not supported.
                if (!isAacActivated) {
                    return if (ameMajorVersion == AME_VERSION_V2 && !isAmeBroken) {
                        if (isManager) context.getString(R.string.str_open_stream_ame_no_codec_mgr)
                        else context.getString(R.string.str_open_stream_ame_no_codec)
                    } else {
                        if (isManager) context.getString(R.string.str_open_stream_ame_not_supported_mgr)
                        else context.getString(R.string.str_open_stream_ame_not_supported)
                    }
                }

                // With AAC active, hasAac and hasLicense are not read. Version 2 splits on
                // isAmeBroken, version 3 always reports a missing codec, and an installed AME with
                // any other version drops through to the error path.
                if (isAmeInstalled && ameMajorVersion == AME_VERSION_V2) {
                    if (isAmeBroken) {
                        return if (isManager) context.getString(R.string.str_open_stream_ame_not_installed_mgr)
                        else context.getString(R.string.str_open_stream_ame_not_installed)
                    } else {
                        return if (isManager) context.getString(R.string.str_open_stream_ame_no_codec_mgr)
                        else context.getString(R.string.str_open_stream_ame_no_codec)
                    }
                } else if (isAmeInstalled && ameMajorVersion == AME_VERSION_V3) {
                    return if (isManager) context.getString(R.string.str_open_stream_ame_no_codec_mgr)
                    else context.getString(R.string.str_open_stream_ame_no_codec)
                } else if (!isAmeInstalled) {
                    return if (isManager) context.getString(R.string.str_open_stream_ame_not_installed_mgr)
                    else context.getString(R.string.str_open_stream_ame_not_installed)
                }
            }
            "hevc" -> {
                // HEVC ignores the version and AAC activation. The checks run from install state
                // to license, so an uninstalled or broken AME reports not installed even when the
                // codec or the license is also missing.
                if (!isAmeInstalled) {
                    return if (isManager) context.getString(R.string.str_open_stream_ame_not_installed_mgr)
                    else context.getString(R.string.str_open_stream_ame_not_installed)
                } else if (isAmeBroken) {
                    return if (isManager) context.getString(R.string.str_open_stream_ame_not_installed_mgr)
                    else context.getString(R.string.str_open_stream_ame_not_installed)
                } else if (!hasHevc) {
                    // A missing HEVC codec and a missing license give the same message; if all
                    // four checks pass, the call falls through to the error string.
                    return if (isManager) context.getString(R.string.str_open_stream_ame_no_codec_mgr)
                    else context.getString(R.string.str_open_stream_ame_no_codec)
                } else if (!hasLicense) {
                    return if (isManager) context.getString(R.string.str_open_stream_ame_no_codec_mgr)
                    else context.getString(R.string.str_open_stream_ame_no_codec)
                }
            }
        }
        // Reaching this point means no rule matched, so the whole flag state is logged to show
        // which combination was not covered.
        Log.e("AmeManager4#getOpenStreamAmeFailMsg", "unexpected to get here get here, needCodec = [$needCodec]")
        Log.e("AmeManager4#getOpenStreamAmeFailMsg", "isManager: $isManager, isAmeInstalled: $isAmeInstalled, hasLicense: $hasLicense, hasAac: $hasAac, hasHevc: $hasHevc")
        Log.e("AmeManager4#getOpenStreamAmeFailMsg", "isAacActivated: $isAacActivated, isAmeBroken: $isAmeBroken, ameMajorVersion: $ameMajorVersion")

        // The generic error string is returned instead of throwing, so callers always get a
        // message.
        return context.getString(R.string.error)
    }

    /**
     * Follows the same decision tree as getOpenStreamAmeFailMsg step for step but returns the
     * str_convert resources, so a change to the rules in one tree has to be made in the other to
     * keep them in step.
     */
    @JvmStatic
    fun getConvertAmeFailMsg(context: Context, needCodec: String): String {
        when (needCodec) {
            "aac" -> {
                if (!isAacActivated) {
                    return if (ameMajorVersion == AME_VERSION_V2 && !isAmeBroken) {
                        if (isManager) context.getString(R.string.str_convert_ame_no_codec_mgr)
                        else context.getString(R.string.str_convert_ame_no_codec)
                    } else {
                        if (isManager) context.getString(R.string.str_convert_ame_not_supported_mgr)
                        else context.getString(R.string.str_convert_ame_not_supported)
                    }
                }

                if (isAmeInstalled && ameMajorVersion == AME_VERSION_V2) {
                    if (isAmeBroken) {
                        return if (isManager) context.getString(R.string.str_convert_ame_not_installed_mgr)
                        else context.getString(R.string.str_convert_ame_not_installed)
                    } else {
                        return if (isManager) context.getString(R.string.str_convert_ame_no_codec_mgr)
                        else context.getString(R.string.str_convert_ame_no_codec)
                    }
                } else if (isAmeInstalled && ameMajorVersion == AME_VERSION_V3) {
                    return if (isManager) context.getString(R.string.str_convert_ame_no_codec_mgr)
                    else context.getString(R.string.str_convert_ame_no_codec)
                } else if (!isAmeInstalled) {
                    return if (isManager) context.getString(R.string.str_convert_ame_not_installed_mgr)
                    else context.getString(R.string.str_convert_ame_not_installed)
                }
            }
            "hevc" -> {
                if (!isAmeInstalled) {
                    return if (isManager) context.getString(R.string.str_convert_ame_not_installed_mgr)
                    else context.getString(R.string.str_convert_ame_not_installed)
                } else if (isAmeBroken) {
                    return if (isManager) context.getString(R.string.str_convert_ame_not_installed_mgr)
                    else context.getString(R.string.str_convert_ame_not_installed)
                } else if (!hasHevc) {
                    return if (isManager) context.getString(R.string.str_convert_ame_no_codec_mgr)
                    else context.getString(R.string.str_convert_ame_no_codec)
                } else if (!hasLicense) {
                    return if (isManager) context.getString(R.string.str_convert_ame_no_codec_mgr)
                    else context.getString(R.string.str_convert_ame_no_codec)
                }
            }
        }
        Log.e("AmeManager4#getConvertAmeFailMsg", "unexpected to get here, needCodec = [$needCodec]")
        Log.e("AmeManager4#getConvertAmeFailMsg", "isManager: $isManager, isAmeInstalled: $isAmeInstalled, hasLicense: $hasLicense, hasAac: $hasAac, hasHevc: $hasHevc")
        Log.e("AmeManager4#getConvertAmeFailMsg", "isAacActivated: $isAacActivated, isAmeBroken: $isAmeBroken, ameMajorVersion: $ameMajorVersion")

        return context.getString(R.string.error)
    }

    /**
     * Builds the DTV failure message. It takes no codec argument and reasons only about AAC, so
     * hasHevc and hasLicense never affect the result.
     */
    @JvmStatic
    fun getDtvAmeFailMsg(context: Context): String {
        if (!isAacActivated) {
            // Unlike the other builders, the missing-codec case here also requires isAmeInstalled,
            // so an inactive AAC on an uninstalled AME reports not supported.
            return if (isAmeInstalled && ameMajorVersion == AME_VERSION_V2 && !isAmeBroken) {
                if (isManager) context.getString(R.string.str_dtv_ame_no_codec_mgr)
                else context.getString(R.string.str_dtv_ame_no_codec)
            } else {
                if (isManager) context.getString(R.string.str_dtv_ame_not_supported_mgr)
                else context.getString(R.string.str_dtv_ame_not_supported)
            }
        }

        // For version 2, a broken AME reports not installed and a missing AAC reports a missing
        // codec; with both fine, the call drops to the error path.
        if (isAmeInstalled && ameMajorVersion == AME_VERSION_V2) {
            if (isAmeBroken) {
                return if (isManager) context.getString(R.string.str_dtv_ame_not_installed_mgr)
                else context.getString(R.string.str_dtv_ame_not_installed)
            } else if (!hasAac) {
                return if (isManager) context.getString(R.string.str_dtv_ame_no_codec_mgr)
                else context.getString(R.string.str_dtv_ame_no_codec)
            }
        } else if (isAmeInstalled && ameMajorVersion == AME_VERSION_V3) {
            // Version 3 does not check isAmeBroken here, only hasAac.
            if (!hasAac) {
                return if (isManager) context.getString(R.string.str_dtv_ame_no_codec_mgr)
                else context.getString(R.string.str_dtv_ame_no_codec)
            }
        } else {
            // This else catches both an uninstalled AME and an installed one with a version other
            // than 2 or 3. With all defaults (version 1), the DTV message is therefore not
            // installed rather than the error string.
            return if (isManager) context.getString(R.string.str_dtv_ame_not_installed_mgr)
            else context.getString(R.string.str_dtv_ame_not_installed)
        }
        Log.e("AmeManager4#getDtvAmeFailMsg", "unexpected to get here")
        Log.e("AmeManager4#getDtvAmeFailMsg", "isManager: $isManager, isAmeInstalled: $isAmeInstalled, hasLicense: $hasLicense, hasAac: $hasAac, hasHevc: $hasHevc")
        Log.e("AmeManager4#getDtvAmeFailMsg", "isAacActivated: $isAacActivated, isAmeBroken: $isAmeBroken, ameMajorVersion: $ameMajorVersion")
        return context.getString(R.string.error)
    }

    /**
     * True when any of the five AAC-related flags is unfavourable. hasHevc and ameMajorVersion are
     * ignored, so with the defaults this returns false whatever the version is.
     */
    internal fun isAmeDefectForAAC(): Boolean = !isAmeInstalled ||
            !hasLicense ||
            !hasAac ||
            !isAacActivated ||
            isAmeBroken
}
