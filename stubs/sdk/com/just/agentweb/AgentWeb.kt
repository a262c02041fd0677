/*
 * Stand-in for AgentWeb (com.just.agentweb, not served): the members this app calls, doing the
 * work on android.webkit.WebView: the builder puts the given WebView into its parent with the
 * given clients, and the instance adds JS objects, calls page JS, loads URLs, forwards the
 * lifecycle and handles the back key; a main-frame error shows the given error view.
 */
package com.just.agentweb

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.fragment.app.Fragment

class AgentWeb private constructor(private val webView: WebView, private val errorView: View?) {

    enum class SecurityType { DEFAULT_CHECK, STRICT_CHECK }

    class AgentBuilder internal constructor(private val fragment: Fragment) {
        private var parent: ViewGroup? = null
        private var params: ViewGroup.LayoutParams? = null
        private var chromeClient: android.webkit.WebChromeClient? = null
        private var viewClient: android.webkit.WebViewClient? = null
        private var errorView: View? = null
        private var webView: WebView? = null

        fun setAgentWebParent(parent: ViewGroup, params: ViewGroup.LayoutParams) = apply { this.parent = parent; this.params = params }
        fun useDefaultIndicator() = this
        fun setWebChromeClient(client: android.webkit.WebChromeClient) = apply { chromeClient = client }
        fun setWebViewClient(client: android.webkit.WebViewClient) = apply { viewClient = client }
        fun setMainFrameErrorView(view: View) = apply { errorView = view }
        fun setSecurityType(type: SecurityType) = this
        fun setWebView(view: WebView?) = apply { webView = view }
        fun setOpenOtherPageWays(ways: DefaultWebClient.OpenOtherPageWays) = this
        fun interceptUnkownUrl() = this

        fun createAgentWeb(): PreAgentWeb {
            val view = webView ?: WebView(fragment.requireContext())
            view.settings.javaScriptEnabled = true
            view.settings.domStorageEnabled = true
            chromeClient?.let { view.webChromeClient = it }
            viewClient?.let { view.webViewClient = it }
            parent!!.addView(view, params)
            val agentWeb = AgentWeb(view, errorView)
            (viewClient as? WebViewClient)?.agentWeb = agentWeb
            return PreAgentWeb(agentWeb)
        }
    }

    class PreAgentWeb internal constructor(private val agentWeb: AgentWeb) {
        fun get(): AgentWeb = agentWeb
    }

    class JsInterfaceHolder internal constructor(private val webView: WebView) {
        fun addJavaObject(name: String, any: Any) = apply { webView.addJavascriptInterface(any, name) }
    }

    /** Calls a page function: quickCallJs("f", "a") runs f('a'). */
    class JsAccessEntrace internal constructor(private val webView: WebView) {
        fun quickCallJs(method: String, vararg params: String) {
            val args = params.joinToString(",") { "'" + it.replace("\\", "\\\\").replace("'", "\\'") + "'" }
            webView.evaluateJavascript("$method($args)", null)
        }
    }

    class UrlLoader internal constructor(private val webView: WebView) {
        fun loadUrl(url: String?) = url?.let { webView.loadUrl(it) }
        fun reload() = webView.reload()
    }

    class WebLifeCycle internal constructor(private val webView: WebView) {
        fun onPause() = webView.onPause()
        fun onResume() = webView.onResume()
        fun onDestroy() {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
    }

    class WebCreator internal constructor(private val webView: WebView) {
        fun getWebView(): WebView = webView
    }

    /** The main frame failed: the error view covers the page until the next page starts. */
    internal fun showErrorView(show: Boolean) {
        val view = errorView ?: return
        val parent = webView.parent as? ViewGroup ?: return
        if (show && view.parent == null) parent.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        if (!show) (view.parent as? ViewGroup)?.removeView(view)
    }

    fun getJsInterfaceHolder() = JsInterfaceHolder(webView)
    fun getJsAccessEntrace() = JsAccessEntrace(webView)
    fun getUrlLoader() = UrlLoader(webView)
    fun getWebLifeCycle() = WebLifeCycle(webView)
    fun getWebCreator() = WebCreator(webView)

    /** The back key goes back in the page history first; false when there is none. */
    fun handleKeyEvent(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    companion object {
        @JvmStatic
        fun with(fragment: Fragment) = AgentBuilder(fragment)
    }
}

/** Cookies of the WebView, as AgentWeb's config offers them. */
object AgentWebConfig {
    @JvmStatic
    fun syncCookie(url: String, cookie: String) = CookieManager.getInstance().setCookie(url, cookie)

    @JvmStatic
    fun getCookiesByUrl(url: String): String? = CookieManager.getInstance().getCookie(url)

    @JvmStatic
    fun removeAllCookies() = CookieManager.getInstance().removeAllCookies(null)
}

object DefaultWebClient {
    enum class OpenOtherPageWays { DERECT, ASK, DISALLOW }
}

/** AgentWeb's middleware base clients: plain android.webkit ones here. */
open class WebChromeClient : android.webkit.WebChromeClient()

open class WebViewClient : android.webkit.WebViewClient() {
    internal var agentWeb: AgentWeb? = null

    override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        agentWeb?.showErrorView(false)
    }

    override fun onReceivedError(view: android.webkit.WebView?, request: android.webkit.WebResourceRequest?, error: android.webkit.WebResourceError?) {
        if (request?.isForMainFrame == true) agentWeb?.showErrorView(true)
    }
}
