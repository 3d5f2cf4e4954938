/*
 * Flattens two shapes of a video station info response into one mutable VsInfo record. Each fromVo
 * overload reads the response's data block and copies its version, subtitle-search, manager,
 * remux, transcode and permission flags. A null privilege or transcoding block yields false for
 * its flags. Only the second shape carries ameStatus, so records built from the first leave it
 * null.
 */
package com.zalvono.dsvideo.vos.video

import com.zalvono.dsvideo.vos.VideoStationInfoVo
import com.zalvono.dsvideo.vos.VideoStationInfoVo2
import kotlin.jvm.JvmStatic

data class VsInfo(
    var version: String,
    var isSubtitleSearchEnabled: Boolean,
    var isManager: Boolean,
    var canRemux: Boolean,
    var canTranscode: Boolean,
    var hasDtvPerm: Boolean,
    var hasOfflineConversionPerm: Boolean,
    var hasSharingPerm: Boolean,
    var ameStatus: VideoStationInfoVo2.AmeStatus? = null
) {

    companion object {

        @JvmStatic
        fun fromVo(vo: VideoStationInfoVo): VsInfo {
            val data = vo.data
            // Remux and transcode come straight from data here, and each permission flag falls
            // back to false when privilege is null.
            return VsInfo(
                version = data.version,
                isSubtitleSearchEnabled = data.isSubtitleSearchEnabled,
                isManager = data.isManager,
                canRemux = data.isSupportRemux,
                canTranscode = data.isSupportTranscode,
                hasDtvPerm = data.privilege?.isDtv ?: false,
                hasOfflineConversionPerm = data.privilege?.canOfflineConversion() ?: false,
                hasSharingPerm = data.privilege?.isSharing ?: false
            )
        }

        @JvmStatic
        fun fromVo(vo: VideoStationInfoVo2): VsInfo {
            val data = vo.data
            // A null transcodingCapability sets both canRemux and canTranscode to false.
            val transcoding = data.transcodingCapability
            val privilege = data.privilege
            return VsInfo(
                version = data.version,
                isSubtitleSearchEnabled = data.isSubtitleSearchEnabled,
                isManager = data.isManager,
                canRemux = transcoding?.remux ?: false,
                canTranscode = transcoding?.transcode ?: false,
                hasDtvPerm = privilege?.dtv ?: false,
                hasOfflineConversionPerm = privilege?.offlineConversion ?: false,
                hasSharingPerm = privilege?.sharing ?: false,
                ameStatus = data.ameStatus
            )
        }
    }
}
