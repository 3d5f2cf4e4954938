/*
 * Shows one bundled help-style document in a WebView, chosen by the type argument and the device
 * locale. newInstance packs the type and colour-scheme flag into arguments, and onCreate reads
 * them back. onViewCreated finds the views and passes the WebView to configureWebView, which
 * either restores saved WebView state or loads the locale URL. The inner client serves "/assets/"
 * paths from the app's assets, hands links another app can open to that app, and swaps the WebView
 * and progress container while a page loads.
 */
package com.zalvono.sylibx.ui.documents.fragment

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import com.zalvono.sylib.util.ISOUtils
import com.zalvono.sylibx.ui.documents.R
import com.zalvono.sylibx.ui.documents.data.DocumentType
import com.zalvono.sylibx.ui.documents.util.UrlUtil
import com.zalvono.sylibx.ui.documents.util.WebViewUtil
import java.util.Locale

class DocumentFragment : Fragment() {
    /**
     * Bundle key that onSaveInstanceState writes and configureWebView reads for the nested WebView
     * state.
     */
    private val SAVED_INSTANCE__WEBVIEW_STATE = "webview_state"

    private var mLoadingView: View? = null
    private var mWebView: WebView? = null
    private var mDocumentType: DocumentType = DocumentType.Help
    /**
     * Passed to WebViewUtil, where it decides whether the page-theme-only dark strategy is
     * requested.
     */
    private var mApplyPrefersColorScheme: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the defaults stay: Help type, colour scheme applied. The keys must
        // match those newInstance writes.
        arguments?.let {
            mDocumentType = DocumentType.getType(arguments?.getString("type"))
            mApplyPrefersColorScheme = it.getBoolean("apply_css", true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.ui_doc_fragment_document, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mLoadingView = view.findViewById(R.id.progress_container)
        mWebView = requireNotNull(view.findViewById<WebView>(R.id.webView))
        // Runs on every view creation, so the client, settings and dark mode are set again after a
        // configuration change.
        configureWebView(requireNotNull(mWebView), savedInstanceState)
    }

    /**
     * Reflects the type read in onCreate; called before that, it gives the Help title.
     */
    fun getTitleResId(): Int {
        return mDocumentType.titleId
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A bundle is stored even when no WebView is bound; it then stays empty.
        val safeWebViewState = Bundle()
        mWebView?.saveState(safeWebViewState)
        outState.putBundle(SAVED_INSTANCE__WEBVIEW_STATE, safeWebViewState)
    }

    private fun configureWebView(webView: WebView, savedInstanceState: Bundle?): WebView {
        val context = webView.context
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .build()
        // Every request goes through the asset loader, which, with file access off, is how bundled
        // pages reach the WebView.
        webView.webViewClient = LocalContentWebViewClient(assetLoader)
        webView.settings.apply {
            allowFileAccess = false
            javaScriptEnabled = true
        }
        webView.isFocusable = true
        // With saved state the URL is not loaded again; the page and history come back from
        // restoreState.
        if (savedInstanceState != null) {
            // Restore the state
            savedInstanceState.getBundle(SAVED_INSTANCE__WEBVIEW_STATE)?.let {
                webView.restoreState(it)
            }
        } else {
            webView.loadUrl(
                getLocalUrl(
                    context,
                    mDocumentType
                )
            )
        }
        // Apply adaptive dark mode
        WebViewUtil.setAdaptiveDarkModeIfPossible(webView, mApplyPrefersColorScheme)
        return webView
    }

    /**
     * Falls back to the English page when checkUrlExist rejects the preferred-locale URL; the
     * English URL itself is not checked. For example, a locale with no page yields the URL built
     * from "en".
     */
    private fun getLocalUrl(context: Context, type: DocumentType): String {
        val preferredLocale = ISOUtils.getLocaleString(context)
        var url = type.getLocalUrlByLocale(preferredLocale)
        if (!DocumentType.checkUrlExist(context, url)) {
            val defaultLocale = Locale.ENGLISH.toString()
            url = type.getLocalUrlByLocale(defaultLocale)
        }
        return url
    }

    private inner class LocalContentWebViewClient(private val assetLoader: WebViewAssetLoader) :
        WebViewClientCompat() {
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            return assetLoader.shouldInterceptRequest(request.url)
        }

        override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
            // True only when an external view intent was found and started. A null intent or any
            // exception, such as no activity to start, gives false, so the WebView loads the URL
            // itself.
            return runCatching {
                UrlUtil.getWebPageIntent(webView.context, request.url.toString())?.also {
                    webView.context.startActivity(it)
                } != null
            }.getOrDefault(false)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            mWebView?.visibility = View.INVISIBLE
            mLoadingView?.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {
            mWebView?.visibility = View.VISIBLE
            mLoadingView?.visibility = View.INVISIBLE
            super.onPageFinished(view, url)
        }
    }

    companion object {
        /**
         * Writes the "type" and "apply_css" keys that onCreate reads.
         */
        fun newInstance(type: String?, applyPrefersColorScheme: Boolean = true): DocumentFragment {
            return DocumentFragment().apply {
                arguments = Bundle().apply {
                    putString("type", type)
                    putBoolean("apply_css", applyPrefersColorScheme)
                }
            }
        }
    }
}
