/*
 * Routes AME status and error messages to one of two backends, chosen by the server's maximum
 * version of the V2 info API: 3 or lower uses AmeManager3, and higher uses AmeManager4.
 * setAmeStatus must run first, since it records that version and copies the status flags into the
 * chosen backend. Until then version is -1 and every call goes to AmeManager3. The object also
 * tracks whether the DTV message was dismissed.
 */
package com.zalvono.dsvideo.setting

import android.content.Context

import com.zalvono.dsvideo.net.ConnectionManager
import com.zalvono.dsvideo.vos.VideoStationInfoVo2

import java.io.IOException

object AmeManager {
    private var version: Int = -1

    private var isDtvMessageDismissed: Boolean = false

    @JvmStatic
    fun setAmeStatus(isManager: Boolean, status: VideoStationInfoVo2.AmeStatus?) {
        // An IOException leaves version at -1, which the checks below treat like 3 or lower.
        version = try {
            ConnectionManager.getApiMaxVersion("SYNO.VideoStation2.Info")
        } catch (e: IOException) {
            -1
        }
        if (version <= 3) {
            AmeManager3.isManager = isManager
            // A null status updates only the manager flag and leaves the backend's earlier codec
            // flags in place.
            status?.let {
                AmeManager3.isAmeInstalled = it.isAmeInstalled
                AmeManager3.hasLicense = it.hasLicense
                AmeManager3.hasAac = it.hasAac
                AmeManager3.hasHevc = it.hasHevc
            }
        } else {
            AmeManager4.setManager(isManager)
            status?.let {
                AmeManager4.setAmeInstalled(it.isAmeInstalled)
                AmeManager4.setHasLicense(it.hasLicense)
                AmeManager4.setHasAac(it.hasAac)
                AmeManager4.setHasHevc(it.hasHevc)
                AmeManager4.setAacActivated(it.isAacActivated)
                AmeManager4.setAmeBroken(it.isAmeBroken)
                AmeManager4.setAmeMajorVersion(it.ameMajorVersion)
            }
        }

        // Each new status clears the dismissal, so isNeedShowDtvMessage can be true again even if
        // the message was dismissed before.
        setDtvMessageDismissed(false)
    }

    @JvmStatic
    fun setDtvMessageDismissed(isDismissed: Boolean) {
        isDtvMessageDismissed = isDismissed
    }

    /**
     * This is true only while the chosen backend reports an AAC defect and no dismissal has been
     * recorded since the last setAmeStatus.
     */
    @JvmStatic
    val isNeedShowDtvMessage: Boolean
        get() = isAmeDefectForAAC && !isDtvMessageDismissed

    @JvmStatic
    fun getOpenStreamAmeFailMsg(context: Context, needCodec: String): String {
        return if (version <= 3) AmeManager3.getOpenStreamAmeFailMsg(context) else AmeManager4.getOpenStreamAmeFailMsg(context, needCodec)
    }

    @JvmStatic
    fun getConvertAmeFailMsg(context: Context, needCodec: String): String {
        return if (version <= 3) AmeManager3.getConvertAmeFailMsg(context) else AmeManager4.getConvertAmeFailMsg(context, needCodec)
    }

    @JvmStatic
    fun getDtvAmeFailMsg(context: Context): String {
        return if (version <= 3) AmeManager3.getDtvAmeFailMsg(context) else AmeManager4.getDtvAmeFailMsg(context)
    }

    private val isAmeDefectForAAC: Boolean
        get() = if (version <= 3) AmeManager3.isAmeDefectForAAC else AmeManager4.isAmeDefectForAAC()

    @JvmStatic
    fun isAmeConvertError(errCode: Int): Boolean = errCode == CONVERT_FAIL_AME

    @JvmStatic
    fun isAmeOpenStreamError(errCode: Int): Boolean = errCode == OPEN_STREAM_FAIL_AME

    private const val NOT_SUPPORT_SYNO_VIDEOSTATION2_INFO = -1

    private const val CONVERT_FAIL_AME = 113

    private const val OPEN_STREAM_FAIL_AME = 1215
}
