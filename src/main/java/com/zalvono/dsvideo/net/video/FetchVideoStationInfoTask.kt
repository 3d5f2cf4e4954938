/*
 * Fetches Video Station info from the server through either the V2 or the V1 info web API, and
 * parses the JSON reply into the matching value object before converting it to a single VsInfo.
 * The API choice is made once per task instance, at construction. The support check sets
 * isUsingV2Api, and the init block picks the name, method and wanted version from it.
 * doNetworkAction reuses the same flag to pick the Gson target type.
 */
package com.zalvono.dsvideo.net.video

import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.zalvono.dsvideo.net.ConnectionManager
import com.zalvono.dsvideo.net.NetworkTask
import com.zalvono.dsvideo.net.WebAPIRequest
import com.zalvono.dsvideo.utils.Utils
import com.zalvono.dsvideo.vos.VideoStationInfoVo
import com.zalvono.dsvideo.vos.VideoStationInfoVo2
import com.zalvono.dsvideo.vos.video.VsInfo

import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

class FetchVideoStationInfoTask : NetworkTask<Void?, Void?, VsInfo>() {
    /**
     * This is declared before the init block so that it is initialized first, because the init
     * block reads it.
     */
    private val isUsingV2Api =
        Utils.isSupportedWebAPI("SYNO.VideoStation2.Info", 1)

    private val mApiName: String
    private val mMethodName: String
    private val mVersion: Int

    init {
        if (isUsingV2Api) {
            mApiName = API_NAME_V2
            mMethodName = API_METHOD_V2
            mVersion = API_VERSION_V2
        } else {
            mApiName = API_NAME_V1
            mMethodName = API_METHOD_V1
            mVersion = API_VERSION_V1
        }
    }

    override fun doNetworkAction(): VsInfo {
        val request = WebAPIRequest()
            .setApiName(mApiName)
            .setApiMethod(mMethodName)
            .setApiVersion(supportedVersion)

        var reader: JsonReader? = null
        val vsInfo: VsInfo
        try {
            reader = JsonReader(
                InputStreamReader(
                    request.doRequest(mApiName),
                    StandardCharsets.UTF_8
                )
            )
            // This branch must match the one taken in init, since each API version replies in its
            // own JSON shape.
            vsInfo = if (isUsingV2Api) {
                VsInfo.fromVo(Gson().fromJson<VideoStationInfoVo2>(reader, VideoStationInfoVo2::class.java))
            } else {
                VsInfo.fromVo(Gson().fromJson<VideoStationInfoVo>(reader, VideoStationInfoVo::class.java))
            }
        } finally {
            // Closing in finally releases the response stream even when the request or the parsing
            // throws, and the exception still propagates.
            reader?.close()
        }

        return vsInfo
    }

    private val supportedVersion: Int
        get() {
            // The wanted version is capped by the maximum the server reports for the V2 info API
            // name. For example, wanting 4 with a server maximum of 3 sends version 3, and if the
            // maximum cannot be read, version 1 is sent.
            return try {
                val maxSupportedVersion = ConnectionManager.getApiMaxVersion(API_NAME_V2)
                // Combine the version we want and the version supported by dsm
                // to get the version we should use
                mVersion.coerceAtMost(maxSupportedVersion)
            } catch (e: IOException) {
                1 // fallback to version 1
            }
        }

    companion object {
        private const val API_NAME_V1 = "SYNO.VideoStation.Info"
        private const val API_METHOD_V1 = "getinfo"
        private const val API_VERSION_V1 = 1

        private const val API_NAME_V2 = "SYNO.VideoStation2.Info"
        private const val API_METHOD_V2 = "get"
        private const val API_VERSION_V2 = 4
    }
}
