/*
 * Matches a WebView's darkening to the light or dark theme of its context. The theme's
 * isLightTheme attribute decides whether force dark is off or on. When asked, the strategy is set
 * so only the page's own dark styles apply. Each step is skipped where the WebView lacks the
 * feature, and choices are logged through DocLogger.
 */
package com.zalvono.sylibx.ui.documents.util

import android.content.Context
import android.util.TypedValue
import android.webkit.WebView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY
import androidx.webkit.WebSettingsCompat.FORCE_DARK_OFF
import androidx.webkit.WebSettingsCompat.FORCE_DARK_ON
import androidx.webkit.WebViewFeature
import androidx.webkit.WebViewFeature.FORCE_DARK
import androidx.webkit.WebViewFeature.FORCE_DARK_STRATEGY
import com.zalvono.sylibx.ui.documents.R
import com.zalvono.sylibx.ui.documents.logger.DocLogger
import kotlin.jvm.JvmStatic

object WebViewUtil {
    private const val TAG = "WebViewUtil"

    /**
     * The OS-enforced light/dark theme
     *
     * @param webView
     * @param applyPrefersColorScheme Apply prefers-color-scheme
     */
    @JvmStatic
    @JvmOverloads
    fun setAdaptiveDarkModeIfPossible(
        webView: WebView,
        applyPrefersColorScheme: Boolean = true
    ) {
        // Leaves the settings unchanged when there is no context or theme.
        val context = webView.context ?: return
        val theme = context.theme ?: return
        // If the attribute is undefined, the TypedValue is not a boolean, and getAsBoolean falls
        // back to true, so the WebView is treated as light.
        val lightThemeValue = TypedValue().apply {
            theme.resolveAttribute(
                R.attr.isLightTheme,
                this,
                true
            )
        }
        val isLightTheme = lightThemeValue.getAsBoolean(true)

        logIsLightTheme(context, isLightTheme)
        logSupportFeature(FORCE_DARK_STRATEGY)
        logSupportFeature(FORCE_DARK)

        // Only darken pages through their own dark theme
        if (applyPrefersColorScheme && WebViewFeature.isFeatureSupported(FORCE_DARK_STRATEGY)) {
            // When applyPrefersColorScheme is false, the strategy is left as the WebView has it.
            WebSettingsCompat.setForceDarkStrategy(
                webView.settings,
                DARK_STRATEGY_WEB_THEME_DARKENING_ONLY
            )
            logSetting(webView, "DARK_STRATEGY_WEB_THEME_DARKENING_ONLY")
        }

        if (WebViewFeature.isFeatureSupported(FORCE_DARK)) {
            // A light theme gives FORCE_DARK_OFF and a dark one FORCE_DARK_ON, so darkening
            // happens only under a dark app theme.
            when (isLightTheme) {
                true -> {
                    logSetting(webView, "FORCE_DARK_OFF")
                    WebSettingsCompat.setForceDark(webView.settings, FORCE_DARK_OFF)
                }

                else -> {
                    logSetting(webView, "FORCE_DARK_ON")
                    WebSettingsCompat.setForceDark(webView.settings, FORCE_DARK_ON)
                }
            }
        }
    }

    /**
     * Reads only boolean-typed values. coerceToString yields "true" or "false" from the data,
     * which toBoolean turns back into a Boolean; any other type returns defValue.
     */
    private fun TypedValue.getAsBoolean(defValue: Boolean): Boolean =
        (if (type == TypedValue.TYPE_INT_BOOLEAN) {
            coerceToString()?.toString()?.toBoolean()
        } else null) ?: defValue

    private fun logSetting(webView: WebView, setting: String) {
        DocLogger.d(TAG, "Set `$setting` on [$webView]")
    }

    /**
     * Queries support again only for the log line; it changes no settings.
     */
    private fun logSupportFeature(feature: String) {
        DocLogger.i(
            TAG,
            "WebView feature $feature is ${
                if (WebViewFeature.isFeatureSupported(feature)) "supported"
                else "UNSUPPORTED"
            }"
        )
    }

    private fun logIsLightTheme(context: Context, isLightTheme: Boolean) {
        DocLogger.i(
            TAG,
            "[$context] is ${
                if (isLightTheme) "light" else "dark"
            } theme"
        )
    }
}
