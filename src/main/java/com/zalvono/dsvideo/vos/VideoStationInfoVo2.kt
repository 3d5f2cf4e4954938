/*
 * Models the video station info reply that Gson reads, with each property bound to its JSON key by
 * @SerializedName rather than by its Kotlin name. The top-level object takes its status fields
 * from BaseVo2 typed with ErrorCodeVo2 and holds one Data payload. Data in turn nests the optional
 * Privilege, TranscodingCapability and AmeStatus groups, and each of these stays null when its key
 * is absent.
 */
package com.zalvono.dsvideo.vos

import com.google.gson.annotations.SerializedName

data class VideoStationInfoVo2(
        @SerializedName("data")
        val data: Data
): BaseVo2<ErrorCodeVo2>() {
    /**
     * Payload of the reply. version and versionStr come from separate keys, so both are kept. Only
     * the last three properties carry Kotlin defaults, and these apply when an instance is built
     * in code.
     */
    data class Data (
            @SerializedName("is_dtv_enabled")
            var isDtvEnabled: Boolean,
            @SerializedName("is_manager")
            var isManager: Boolean,
            @SerializedName("is_subtitle_search_enabled")
            var isSubtitleSearchEnabled: Boolean,
            @SerializedName("privilege")
            var privilege: Privilege?,
            @SerializedName("timezone")
            var timezone: String,
            @SerializedName("timezone_offset")
            var timezoneOffset: Int,
            @SerializedName("transcoding_capability")
            var transcodingCapability: TranscodingCapability?,
            @SerializedName("version")
            var version: String,
            @SerializedName("version_string")
            var versionStr: String,
            @SerializedName("ame_status")
            var ameStatus: AmeStatus? = null,
            @SerializedName("need_aac")
            var needAac: Boolean = false,
            @SerializedName("need_hevc")
            var needHevc: Boolean = false
    )

    /**
     * Per-feature permission flags reported for the station. The whole group is nullable in Data.
     */
    data class Privilege(
            @SerializedName("dtv")
            var dtv: Boolean,
            @SerializedName("offline_conversion")
            var offlineConversion: Boolean,
            @SerializedName("renderer")
            var renderer: Boolean,
            @SerializedName("sharing")
            var sharing: Boolean
    )

    /**
     * One flag for each transcoding path the server reports, with hardware and software listed
     * apart, plus a separate full HD hardware flag.
     */
    data class TranscodingCapability(
            @SerializedName("dtv_transcode")
            var dtvTranscode: Boolean,
            @SerializedName("hardware_transcode")
            var hwTranscode: Boolean,
            @SerializedName("remux")
            var remux: Boolean,
            @SerializedName("software_transcode")
            var swTranscode: Boolean,
            @SerializedName("transcode")
            var transcode: Boolean,
            @SerializedName("fhd_hardware_transcode")
            var fhdHwTranscode: Boolean
    )

    /**
     * Every property has a default, so Kotlin also generates a no-argument constructor. With Gson,
     * keys missing from the JSON then keep these defaults instead of falling back to false or
     * zero.
     */
    data class AmeStatus (
            @SerializedName("is_ame_install")
            var isAmeInstalled: Boolean = true,
            @SerializedName("has_license")
            var hasLicense: Boolean = true,
            @SerializedName("has_aac")
            var hasAac: Boolean = true,
            @SerializedName("has_hevc")
            var hasHevc: Boolean = true,
            @SerializedName("is_aac_activated")
            var isAacActivated: Boolean = false,
            @SerializedName("is_ame_broken")
            var isAmeBroken: Boolean = false,
            @SerializedName("ame_major_version")
            var ameMajorVersion: Int = 0
    ) {
        // The default reads as installed, licensed and holding AAC and HEVC, with AAC not
        // activated, not broken, and major version 0.
        companion object {
            // A fresh instance on every access, since the fields are mutable
            val default: AmeStatus
                get() = AmeStatus()
        }
    }
}
