package com.zalvono.sylibx.ui.documents.data

import android.content.Context
import androidx.webkit.WebViewAssetLoader
import com.zalvono.sylibx.ui.documents.R

/**
 * The documents shipped as local HTML in the app's assets, one folder a locale
 * (assets/FOLDER/LOCALE/index.html), served to the WebView by DocumentFragment's
 * WebViewAssetLoader under its default domain.
 */
enum class DocumentType(val titleId: Int, private val folder: String) {
    Help(R.string.str_help, "help");

    fun getLocalUrlByLocale(locale: String): String = "$ASSETS_URL$folder/$locale/index.html"

    companion object {
        private const val ASSETS_URL = "https://" + WebViewAssetLoader.DEFAULT_DOMAIN + "/assets/"

        /**
         * The type of that name; Help for null or an unknown name.
         */
        @JvmStatic
        fun getType(name: String?): DocumentType = values().firstOrNull { it.name == name } ?: Help

        /**
         * Whether the assets hold the page that the URL names.
         */
        @JvmStatic
        fun checkUrlExist(context: Context, url: String): Boolean {
            if (!url.startsWith(ASSETS_URL)) {
                return false
            }
            return runCatching { context.assets.open(url.substring(ASSETS_URL.length)).close() }.isSuccess
        }
    }
}
