/*
 * Resolves the saved download folder, checks storage permission for it through PermissionUtils,
 * and stores a folder picked from a document tree Intent. writeChosenDlPathToPref writes the
 * "FileDownloadPath" preference that getDownloadPermissionPath reads, which falls back to
 * Common.DEFAULT_DOWNLOAD_PATH when the key is unset.
 */
package com.zalvono.dsvideo.download

import android.content.Context
import android.content.Intent
import com.zalvono.dsvideo.Common
import com.zalvono.sylibx.synofile.GrantStatus
import com.zalvono.sylibx.synofile.PermissionUtils
import com.zalvono.sylibx.synofile.SAFUtils
import com.zalvono.sylibx.synofile.SynoFile
import java.io.FileNotFoundException

object DownloadPermissionUtils {
    @JvmStatic
    val REQUEST_CODE_STORAGE = 9487

    @JvmStatic
    fun getDownloadPermissionPath(context: Context): String {
        val sharedPreferences = context.getSharedPreferences("Preference", Context.MODE_PRIVATE)
        return sharedPreferences.getString("FileDownloadPath", Common.DEFAULT_DOWNLOAD_PATH) ?: Common.DEFAULT_DOWNLOAD_PATH
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun permissionGranted(context: Context): Boolean {
        return permissionGranted(getDownloadPermissionPath(context))
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun permissionGranted(path: String): Boolean {
        val grantStatus = PermissionUtils.checkGrantStatus(SynoFile(path))
        // An Invalid status throws FileNotFoundException instead of returning false, so callers
        // must catch it; every other status except Granted returns false.
        if (grantStatus == GrantStatus.Invalid) {
            throw FileNotFoundException("Target path not exist.")
        }
        return grantStatus == GrantStatus.Granted
    }

    @JvmStatic
    fun writeChosenDlPathToPref(context: Context?, data: Intent?) {
        // Returns without saving anything when the Intent or its tree URI is null.
        val treeUri = data?.data ?: return
        val treePath = SAFUtils.getPathFromTreeUri(treeUri)
        // Storage root or its Download folder gets an app subfolder
        val targetPath = if (treePath?.matches(Regex("/storage/emulated/(\\d+)(/Download)?\$")) == true) {
            "$treePath/DSvideo"
        } else {
            treePath
        }
        targetPath ?: return
        // The folder, including any appended subfolder, is created before it is saved as the
        // download path.
        SynoFile(targetPath).let { if(!it.exists()) it.mkdirs() }
        context?.getSharedPreferences("Preference", Context.MODE_PRIVATE)?.edit()?.putString("FileDownloadPath", targetPath)?.apply()
    }
}
