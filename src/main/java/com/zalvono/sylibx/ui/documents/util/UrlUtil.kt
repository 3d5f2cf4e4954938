/*
 * Turns http and https links into view intents for another app to open. It returns null for other
 * schemes, or when nothing can handle the link. When the default handler is this app, the intent
 * is pinned to the first other handler outside the prefix group.
 */
package com.zalvono.sylibx.ui.documents.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object UrlUtil {
    private const val SYNO_APP_PACKAGE_PREFIX = "com.zalvono."

    fun getWebPageIntent(context: Context, urlString: String): Intent? {
        return if (urlString.startsWith("http://") || urlString.startsWith("https://")) {
            getOpenHttpHttpsUrlIntent(
                context,
                urlString
            )
        } else null
    }

    private fun getOpenHttpHttpsUrlIntent(context: Context, urlString: String): Intent? {
        // Any exception from parsing or resolving becomes null.
        return kotlin.runCatching {
            getResolvableViewIntent(Uri.parse(urlString), context, null)
        }.getOrNull()
    }

    private fun getResolvableViewIntent(uri: Uri, context: Context, flags: Int?): Intent? {
        val intent = composeIntent(Intent.ACTION_VIEW, uri, flags)
        flags?.run {
            intent.setFlags(this)
        }
        val resolvedInfo = intent.resolveActivity(context.packageManager)

        // Compares only with this app's package; a null resolution makes this false.
        val targetIsSynoApp = resolvedInfo?.packageName == context.packageName
        var targetAppPackageName: String? = null
        var setPackage = false
        if (targetIsSynoApp) {
            // Pick the first handler that is neither a Synology app nor this app
            val resList = context.packageManager.queryIntentActivities(intent, 0)
            // Follows the order queryIntentActivities returns. If every handler is this app or
            // starts with the prefix, the result is null, and so is the returned intent.
            targetAppPackageName = resList.firstOrNull {
                val packageName = it.activityInfo.packageName
                !(packageName.startsWith(SYNO_APP_PACKAGE_PREFIX) || packageName == context.packageName)
            }?.activityInfo?.packageName
            setPackage = true
        } else {
            // The intent keeps its default resolution and is returned only if some activity
            // resolved.
            targetAppPackageName = resolvedInfo?.packageName
        }
        if (targetAppPackageName != null) {
            if (setPackage) {
                intent.setPackage(targetAppPackageName)
            }
            return intent
        }
        return null
    }

    private fun composeIntent(action: String, uri: Uri, flags: Int? = null): Intent {
        val intent = Intent(action, uri)
        flags?.run {
            intent.setFlags(this)
        }
        return intent
    }
}
