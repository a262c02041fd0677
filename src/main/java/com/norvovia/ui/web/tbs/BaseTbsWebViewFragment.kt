/*
 * Hosts a TBS WebView inside a fragment and gives subclasses hooks for page start, URL host,
 * progress and title, while this base class handles loading, cookies and error display. initData
 * registers for EventBus, starts collectors on the view model's flows, then creates the WebView
 * through createWebView and configures it; onDestroyView unregisters and destroys it. Every load
 * goes through loadUrl, which rewrites the URL, clears and rewrites cookies, loads, and reloads
 * once more after a short delay. Load failures are shown by laying an inflated error layout over
 * the WebView. Results from WeChat, file picking and other posted events go back into the page as
 * JavaScript calls.
 */
package com.norvovia.ui.web.tbs

import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.bean.MessageEvent
import com.norvovia.R
import com.norvovia.bean.ExtMsgBean
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.bean.MerchantTransferCallbackH5
import com.norvovia.databinding.WebErrorPageBinding
import com.norvovia.dialog.H5TopicInDialog
import com.norvovia.ui.HomeActivity
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.MemoryUtils
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.BaseWebViewViewModel
import com.norvovia.wxapi.WXEntryActivity
import app.cydalix.ActivityStack
import app.cydalix.SpUtils
import app.cydalix.EventBusUtils
import app.cydalix.JsonUtils
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.Logger
import app.cydalix.StringUtils
import app.cydalix.ToastUtils
import app.core.MainApplication
import app.dialog.DialogUtils
import app.jsbridge.NewAndroidInterface
import app.jsbridge.WebJsBridge
import app.auth.TagHolder
import wechat.ErrCodeEnum
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI

/**
 * 基于TBS WebView的基类Fragment
 *
 * UI定制：支持子类重写以实现不同的展示效果
 */
abstract class BaseTbsWebViewFragment<VM : BaseViewModel, VB : ViewBinding> : BaseFragment<VM, VB>(),TagHolder {

    /**
     * Set in initData and set back to null in onDestroyView or after the render process dies, so
     * every use goes through a safe call and does nothing once the view is gone.
     */
    var webView: WebView? = null
    /**
     * Holds the page's pending file-chooser request between onShowFileChooser and
     * onActivityResult. Each path that answers it also sets it back to null, so a request is
     * answered at most once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The address shown on the error overlay, written by showError and opened in an external app
     * by the overlay's button.
     */
    private var currentUrl: String? = null

    // 日志标签
    val logTag = "WebTBS===>"

    // 获取错误页面视图
    private val rootView: View by lazy { inflateErrorView() }

    /**
     * Binding for the error overlay. Reading it also inflates rootView through its lazy
     * initializer, so the first access needs the fragment to have a context.
     */
    private val errorBinding: WebErrorPageBinding by lazy { createErrorBinding() }

    // ViewModel初始化
    val webViewModel: BaseWebViewViewModel by lazy { createViewModel() }

    /**
     * Drives the load lifecycle. It syncs cookies for the host the app loaded, reports hosts and
     * titles to the subclass hooks, and hides or shows the error overlay as pages start or fail.
     */
    private val webViewClient = object : WebViewClient() {

        override fun onDetectedBlankScreen(url: String?, blankScreenType: Int) {
            super.onDetectedBlankScreen(url, blankScreenType)
            Logger.debug(logTag, "onDetectedBlankScreen: $url")
        }

        override fun onLoadResource(webView: WebView?, url: String?) {
            super.onLoadResource(webView, url)
            // Only favicon loads are logged. shouldInterceptRequest answers these same requests
            // with an empty response.
            if (url.toString().contains("favicon.ico")) {
                Logger.info(logTag, "onLoadResource: $url")
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            Logger.debug(logTag, "onPageFinished: $url")
            super.onPageFinished(view, url)

            // Only a non-empty title without a slash reaches onTitleReceived from here; for
            // example "a/b" is skipped, while "Home" is passed on.
            val title = view.title
            if (!StringUtils.isEmpty(title)) {
                if (!title!!.contains("/")) {
                    onTitleReceived(title)
                }
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            try {
                // only the host of the page that the app loaded gets the session cookies
                if (Uri.parse(url ?: "").host == Uri.parse(webViewModel.loadedUrl ?: "").host) syncCookies(url)
            } catch (e: Exception) {
            }
            url?.let {
                try {
                    val host = URI(it).host
                    onUrlReady(host)
                } catch (_: Exception) {
                    // 如果url格式无效，直接传入原始url
                    onUrlReady(it)
                }
            }
            // Each new page start hides any overlay left from a previous failure, so an error from
            // an earlier load does not cover the new page.
            rootView.visibility = View.GONE
            super.onPageStarted(view, url, favicon)
            onWebPageStarted(view, url, favicon)
            Logger.debug(logTag, "onPageStarted: $url")
        }

        // 统一的错误处理方法
        private fun showError(errorCode: Int, message: String, uri: Uri?) {
            errorBinding.tvErrorMessage.text =
                "错误码：$errorCode\n $message \n ${uri?.toString()}"
            // Remembering the failing address lets the overlay's open-in-browser button retry it
            // outside the app.
            currentUrl = uri?.toString()
            showErrorView()
        }

        // 统一的错误处理方法（字符串版本）
        private fun showError(errorCode: Int, message: String, url: String?) {
            errorBinding.tvErrorMessage.text =
                "错误码：$errorCode\n $message \n $url"
            currentUrl = url
            showErrorView()
        }

        // 在网页上方显示错误页面
        private fun showErrorView() {
            // The overlay is added to the WebView only the first time it is needed. A view that
            // already has a parent cannot be added again, so later errors only change its
            // visibility.
            if (rootView.parent == null) webView?.addView(rootView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            rootView.visibility = View.VISIBLE
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)

            // With no error object the code is -1 and the message is the generic unknown-error
            // text. Both fall to the else branch below.
            val errorCode = error?.errorCode ?: -1
            val errorMessage = error?.description?.toString() ?: "未知错误"

            // 使用统一的错误处理逻辑
            when (errorCode) {
                ERROR_HOST_LOOKUP -> showError(errorCode, "无法解析域名，请检查网络连接", request?.url)
                ERROR_CONNECT -> showError(errorCode, "无法连接到服务器", request?.url)
                ERROR_TIMEOUT -> showError(errorCode, "连接服务器超时", request?.url)
                ERROR_REDIRECT_LOOP -> showError(errorCode, "页面重定向循环", request?.url)
                ERROR_UNSUPPORTED_SCHEME -> showError(errorCode, "不支持的URL协议", request?.url)
                ERROR_FAILED_SSL_HANDSHAKE -> showError(errorCode, "SSL连接建立失败", request?.url)
                else -> showError(errorCode, errorMessage, request?.url)
            }
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            Logger.debug(
                logTag, "WebViewClient.shouldOverrideUrlLoading url = ${
                    request?.url.toString()
                }"
            )
            // In web-debug mode every navigation is rerouted: the same URL is loaded with the
            // debug suffix from WebViewConfig appended, and returning true stops the WebView from
            // loading the bare URL itself.
            if (SpUtils.isDebugWebLastTime()) {
                view?.loadUrl(
                    "${request?.url.toString()}${
                        WebViewConfig.getDebugStr(
                            request?.url.toString()
                        )
                    }"
                )
                return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        // favicon 请求直接返回空响应
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            Logger.info(logTag, "shouldInterceptRequest: ${request?.url.toString()}")
            // A response with null MIME type, encoding and data lets the WebView finish favicon
            // requests without fetching anything from the network.
            return if (request?.url.toString().contains("favicon.ico")) {
                WebResourceResponse(null, null, null)
            } else {
                super.shouldInterceptRequest(view, request)
            }
        }

        /**
         * 渲染进程终止时收集内存信息并上报
         */
        override fun onRenderProcessGone(
            view: WebView?,
            detail: WebViewClient.RenderProcessGoneDetail?
        ): Boolean {
            // Both strings start empty so the upload below still runs with blank fields if
            // collecting memory details throws.
            var memoryInfo = ""
            var webViewInfo = ""
            try {
                memoryInfo = MemoryUtils.getAppMemoryInfo(requireContext())
                // 获取 WebView 版本信息
                val webViewVersionInfo = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val webViewPackage = android.webkit.WebView.getCurrentWebViewPackage()
                        if (webViewPackage != null) {
                            "WebView 版本：${webViewPackage.versionName}, 包名：${webViewPackage.packageName}"
                        } else {
                            "无法获取 WebView 信息"
                        }
                    } else {
                        "Android 版本过低，无法获取详细信息"
                    }
                } catch (e: Exception) {
                    "获取 WebView 信息失败：${e.message}"
                }
                webViewInfo = MemoryUtils.getWebViewMemoryUsage(webViewVersionInfo)
                Logger.info("MemoryInfo", "${memoryInfo}\n${webViewInfo}")
            } catch (e: Exception) {
                Logger.info("MemoryInfo", "获取内存信息失败：${e.message}")
            }

            // The upload happens only on API 26 and above, where RenderProcessGoneDetail is
            // available. A null detail or didCrash() false is reported as the system ending the
            // renderer for memory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Newlines in the memory text are replaced with "|" so the whole report fits into
                // one query-style parameter string.
                if (detail != null && detail.didCrash()) {
                    LogUploadInfoUtils.uploadInfo(
                        7004,
                        "0",
                        0L,
                        "&event=onRenderProcessGone&detail=崩溃了&memory_info=${
                            memoryInfo.replace("\n", "|")
                        }&webViewMemory=$webViewInfo"
                    )
                } else {
                    LogUploadInfoUtils.uploadInfo(
                        7004,
                        "0",
                        0L,
                        "&event=onRenderProcessGone&detail=系统因内存不足终止了渲染进程&memory_info=${
                            memoryInfo.replace("\n", "|")
                        }&webViewMemory=$webViewInfo"
                    )
                }
            }
            // the dead WebView can't be used again: take it out and destroy it
            (webView?.parent as? ViewGroup)?.removeView(webView)
            // After this the field is null, so every later webView?.… call in this fragment
            // becomes a no-op until initData creates a new view.
            webView?.destroy()
            webView = null
            // Returning true tells the WebView the app has handled the renderer's death, so the
            // app process is not ended along with it.
            return true
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler, error: SslError?
        ) {
            super.onReceivedSslError(view, handler, error)
            Logger.debug(logTag, "onReceivedSslError: $error")
            try {
                // Only a hostname mismatch shows the overlay and reports a label to onUrlReady.
                // Every other SSL error is cancelled silently by the handler.cancel() call that
                // follows.
                if (error != null && error.primaryError == android.net.http.SslError.SSL_IDMISMATCH) {
                    onUrlReady("SSL ERR(Hostname Mismatch)")
                    showError(error.primaryError, "SSL ERR(Hostname Mismatch)", error.url)
                }
                // Cancelling means the request is dropped for every SSL error, whatever its type.
                handler.cancel()
            } catch (_: Exception) {
            }
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            Logger.debug(logTag, "onReceivedHttpError: ${errorResponse.mimeType}")
            val statusCode = errorResponse.statusCode

            // Each status is mapped to a message. Any status not listed, for example 401, gets the
            // generic "HTTP错误" text and still shows the overlay.
            when (statusCode) {
                HttpURLConnection.HTTP_FORBIDDEN -> showError(statusCode, "您没有权限访问该页面", request?.url)
                HttpURLConnection.HTTP_NOT_FOUND -> showError(statusCode, "访问的页面不存在", request?.url)
                HttpURLConnection.HTTP_INTERNAL_ERROR -> showError(statusCode, "服务器内部错误", request?.url)
                HttpURLConnection.HTTP_BAD_GATEWAY -> showError(statusCode, "网关响应无效", request?.url)
                HttpURLConnection.HTTP_UNAVAILABLE -> showError(statusCode, "服务器暂时无法处理请求", request?.url)
                else -> showError(statusCode, "HTTP错误", request?.url)
            }
        }
    }

    private val webChromeClient = object : WebChromeClient() {

        /**
         * 文件选择回调
         */
        override fun onShowFileChooser(
            view: WebView?,
            callback: ValueCallback<Array<Uri>>?, params: WebChromeClient.FileChooserParams?
        ): Boolean {
            // The callback is stored until onActivityResult, and returning true tells the WebView
            // the app will answer it.
            filePathCallback = callback
            val acceptTypes = params?.acceptTypes
            openImageActivity(acceptTypes)
            return true

        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            Logger.verbose("=====onProgressChanged====$newProgress")
            // Progress values from the WebView are passed through unchanged to the subclass hook.
            onProgressUpdate(newProgress)
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            Logger.info(logTag, "=====onReceivedTitle====$title")
            title?.let { onTitleReceived(it) }
        }
    }

    // ==================== 抽象方法（子类必须实现）====================

    /**
     * 创建WebView实例
     */
    abstract fun createWebView(): WebView

    // ==================== 可重写的定制方法 ====================

    /**
     * 获取额外的UserAgent
     */
    open fun getExtraUserAgent(): String = ""

    /**
     * 页面开始加载回调
     */
    open fun onWebPageStarted(view: WebView, url: String?, favicon: Bitmap?) {}

    /**
     * URL准备就绪回调
     */
    open fun onUrlReady(url: String) {}

    /**
     * 进度更新回调
     */
    open fun onProgressUpdate(progress: Int) {}

    /**
     * 标题接收回调
     */
    open fun onTitleReceived(title: String) {}

    /**
     * Called once from initData right after createWebView. It applies settings, extends the user
     * agent, syncs cookies, registers the JavaScript bridges and installs both clients; every step
     * goes through webView?, so nothing happens if createWebView's view has been cleared.
     */
    private fun configureWebView() {
        WebView.setWebContentsDebuggingEnabled(SpUtils.isDebugWebLastTime())
        webView?.settings?.javaScriptEnabled = true//启用javascript
        webView?.settings?.domStorageEnabled = true//开启本地存储
        webView?.settings?.setAppCacheEnabled(true)
        webView?.settings?.useWideViewPort = true
        webView?.settings?.loadWithOverviewMode = true//自适应屏幕
        webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        webView?.settings?.defaultTextEncodingName = "UTF-8"//设置编码格式
        webView?.settings?.pluginState = WebSettings.PluginState.ON//启动插件
        webView?.settings?.builtInZoomControls = false //禁用缩放
        webView?.settings?.setSupportZoom(false) // 禁用双击缩放
        webView?.settings?.displayZoomControls = false
        // The subclass's extra text is appended first, with no separator, and then a space and
        // WebViewConfig.webUA. For example, base "UA" with extra "X" and webUA "W" becomes "UAX
        // W".
        webView?.settings?.let { it.userAgentString = it.userAgentString + getExtraUserAgent() }
        webView?.settings?.let { it.userAgentString = it.userAgentString + " " + WebViewConfig.webUA }

        Logger.info(logTag, "isX5Core: ${QbSdk.isX5Core()}")
        // A report is uploaded only when the X5 core is not in use, carrying the TBS version so
        // fallback to the system core can be tracked.
        if (!QbSdk.isX5Core()) {
            try {
                LogUploadInfoUtils.uploadInfo(
                    7005,
                    "0",
                    0L,
                    "isX5Core: ${QbSdk.isX5Core()}, version: ${
                        QbSdk.getTbsVersion(MainApplication.appContext)
                    }"
                )
            } catch (_: Exception) {

            }
        }
        // At this point loadedUrl may still be unset, in which case syncCookies returns at once
        // and the real cookie sync happens in loadUrl.
        syncCookies(webViewModel.loadedUrl)
        //内部接口
        webView?.settings?.allowFileAccess = true //允许访问本地文件
        // Pages reach native code through the JavaScript objects "LKLWebObject" and "android".
        // Both bridges get this fragment as their host.
        webView?.addJavascriptInterface(WebJsBridge(this), "LKLWebObject")
        webView?.addJavascriptInterface(NewAndroidInterface(this), "android")
        webView?.settings?.loadsImagesAutomatically = true//设置是否加载图片
        webView?.webViewClient = webViewClient
        webView?.webChromeClient = webChromeClient
        // The button opens the last failed address in another app. If currentUrl is null nothing
        // happens, and if no app can handle it the exception is swallowed.
        errorBinding.btnOpenInBrowser.setOnClickListener {
            try {
                currentUrl?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            } catch (e: ActivityNotFoundException) {
                // no app opens this link
            }
        }
    }

    /**
     * 退出当前账号
     * 清理用户信息，返回到登录页面
     */
    private fun logoutAndExit() {
        IntentUtils.logout(requireActivity())
    }

    /**
     * 什么都不做
     * 用作确认对话框的取消回调，表示关闭对话框
     */
    private fun doNothing() {
    }

    /**
     * 创建ViewModel实例
     */
    private fun createViewModel(): BaseWebViewViewModel {
        // The provider is scoped to this fragment, so the view model lives as long as the
        // fragment, not just its view.
        return ViewModelProvider(this).get(BaseWebViewViewModel::class.java)
    }

    /**
     * 创建错误页面ViewBinding
     */
    private fun createErrorBinding(): WebErrorPageBinding {
        return WebErrorPageBinding.bind(rootView)
    }

    /**
     * 加载错误页面布局
     */
    private fun inflateErrorView(): View {
        // The layout is inflated with no parent. It is attached later as a child of the WebView by
        // showErrorView.
        return LayoutInflater.from(context).inflate(R.layout.web_error_page, null)
    }

    /**
     * 处理文件选择结果
     *
     * @param data 文件选择的结果数据
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun handleFileChooserResult(data: Intent?) {
        // Without a pending request there is nothing to answer, so the result is dropped.
        if (filePathCallback == null) return

        var results: Array<Uri>? = null
        if (data != null) {
            // 单个文件
            val dataString = data.dataString
            // 多个文件
            val clipData = data.clipData
            // A multi-select result fills the array from clipData. If the intent also has a data
            // string, the next block replaces that array with the single data URI.
            if (clipData != null) {
                results = Array(clipData.itemCount) { i ->
                    clipData.getItemAt(i).uri
                }
            }
            if (dataString != null) {
                results = arrayOf(Uri.parse(dataString))
            }
        }

        //WebView回调返回结果
        filePathCallback?.onReceiveValue(results)
        // Cleared after answering, so a later chooser from the page starts with a fresh callback.
        // A null results value tells the page that nothing was chosen.
        filePathCallback = null
    }

    /**
     * 打开文件选择器
     *
     * @param acceptTypes 指定接受的文件类型
     */
    private fun openImageActivity(acceptTypes: Array<String>? = null) {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the picker to content that can be
        // opened as a stream. The MIME filter is chosen from the page's accept types below.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        // With no accept types from the page, any file type is allowed.
        if (acceptTypes.isNullOrEmpty()) {
            intent.type = "*/*"
            startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_FILE_SELECT)
            return
        }

        // 根据accept类型设置intent
        when {
            acceptTypes.any { it.contains("image") } && !acceptTypes.any { it.contains("video") } -> {
                intent.type = "image/*"
                startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_FILE_SELECT)
            }

            acceptTypes.any { it.contains("video") } && !acceptTypes.any { it.contains("image") } -> {
                intent.type = "video/*"
                startActivityForResult(Intent.createChooser(intent, "选择视频"), REQUEST_FILE_SELECT)
            }

            else -> {
                intent.type = "*/*"
                startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_FILE_SELECT)
            }
        }
    }

    /**
     * 同步Cookies
     */
    private fun syncCookies(url: String?): String {
        // A null or empty URL writes no cookies and returns "", which is why early calls before
        // any load are harmless.
        if (url.isNullOrEmpty()) {
            return ""
        }
        // 同步Cookies
        CookieSyncManager.createInstance(requireActivity())
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        val cookieBuilder = StringBuilder()
        val vzkey = SpUtils.getVzKey()
        // The session value is the view model's lastCommand when it is set. Otherwise it is the
        // stored encrypted id, written under the stored key name.
        val encryid = if (webViewModel.lastCommand.isNullOrEmpty()) {
            SpUtils.getEncryId()
        } else webViewModel.lastCommand
        // the log and upload text carries the cookie's name only
        cookieBuilder.append("$vzkey=***")
        // The real cookie value is built here. The builder above keeps only the key with a masked
        // value, for logging.
        val cookieStr = String.format("%s=%s", vzkey, encryid)
        Logger.info("Cookie", "$vzkey=***")
        val host = Uri.parse(url).host ?: ""
        val domainCookie = "Domain=.$host"
        // The combined string is set first; the domain, path and expiry parts are then also set on
        // their own by the next three calls.
        cookieManager.setCookie(url, cookieStr + ";" + domainCookie + ";" + "path=/" + ";" + "expires=-1")
        cookieManager.setCookie(url, domainCookie)
        cookieManager.setCookie(url, "path=/")
        cookieManager.setCookie(url, "expires=-1")
        // The "app_" cookie value is chosen in order. With no lastCommand and a stored agent id it
        // holds the agent id; with lastCommand set it holds lastCommand; otherwise it is set with
        // an empty value.
        val agentEncryId = if (webViewModel.lastCommand.isNullOrEmpty()) SpUtils.getAgentEncryId() else null
        if (!agentEncryId.isNullOrEmpty()) {
            cookieManager.setCookie(url, "app_${SpUtils.getVzKey()}=${SpUtils.getAgentEncryId()}")
        } else {
            if (!webViewModel.lastCommand.isNullOrEmpty()) {
                cookieManager.setCookie(url, "app_${SpUtils.getVzKey()}=${webViewModel.lastCommand}")
            } else {
                cookieManager.setCookie(url, "app_${SpUtils.getVzKey()}=")
            }
        }
        cookieManager.setCookie(url, "wxappid=YOUR_WECHAT_APP_ID")
        cookieManager.setCookie(url, "packagename=${MainApplication.appContext.packageName}")
        cookieManager.setCookie(url, "appname=demoapp")
        // Extra cookies from SpUtils are added only when both key and value are non-empty, and
        // only the key is logged.
        SpUtils.customCookiesFlow.value.forEach {
            if (it.key.isNotEmpty() && it.value.isNotEmpty()) {
                cookieManager.setCookie(url, "${it.key}=${it.value}")
                Logger.info(logTag, "同步自定义cookie: ${it.key}")
            }
        }
        // Flushing persists the cookies to storage and runs on a pool thread so the calling thread
        // is not blocked.
        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            flushCookies()
        }
        cookieBuilder.append(",$url")
        try {
            val ua = webView?.settings?.userAgentString
            cookieBuilder.append(",UA：$ua")
        } catch (_: Exception) {
        }
        val isX5Core = (webView?.isX5Core ?: false)
        val isQbCore = QbSdk.isX5Core()
        Logger.verbose("======TBS请求参数=========$cookieBuilder, isX5Core: ${isX5Core},QbSdk:$isQbCore")
        // The returned summary has the masked cookie name, the URL, the user agent and both core
        // flags. loadUrl uploads it as its load report.
        return "$cookieBuilder, isX5Core: ${isX5Core},QbSdk:${QbSdk.isX5Core()}"
    }

    /**
     * 刷新当前页面
     * 重新加载当前URL
     */
    fun refreshPage() {
        Logger.verbose("======toRefresh=====11==${webViewModel.loadedUrl}")
        // Returns without doing anything when nothing has been loaded yet.
        webViewModel.loadedUrl.let {
            if (it.isNullOrEmpty()) {
                return
            }
            // Removing the stored Authorization entry before reloading makes the page pick up the
            // session again from the freshly written cookies.
            webView?.evaluateJavascript("localStorage.removeItem('Authorization');", null)
            Logger.verbose("======toRefresh=====33==${webViewModel.loadedUrl}")
            loadUrl(webViewModel.loadedUrl)
        }
    }

    fun showLogoutDialog() {
        val message = getString(R.string.you_are_sure_to_log_out_)
        DialogUtils.showConfirmDialog(
            requireActivity(),
            "提示",
            message,
            "确定",
            "取消",
            { logoutAndExit() },
            { doNothing() }
        )
    }

    fun loadUrl(url: String?) {
        // pageUrl keeps the caller's URL only when it is non-null and has no "debug=" part. A URL
        // with "debug=" in it, such as one passed back from refreshPage, leaves the earlier
        // pageUrl in place.
        if (url != null && !url.contains("debug=")) webViewModel.pageUrl = url
        // The URL goes through replaceAppTpParam and then gets the debug suffix from getDebugStr
        // appended. The result is what is loaded and what later host checks in onPageStarted
        // compare against.
        webViewModel.loadedUrl = WebViewConfig.replaceAppTpParam(url)
        webViewModel.loadedUrl = "${webViewModel.loadedUrl}${WebViewConfig.getDebugStr(webViewModel.loadedUrl)}"
        // All cookies are cleared before each load, so only the ones syncCookies writes for this
        // URL remain.
        CookieManager.getInstance().removeAllCookie()
        val syncInfo = syncCookies(webViewModel.loadedUrl)
        try {
            LogUploadInfoUtils.uploadInfo(7001, "0", 0L, syncInfo)
        } catch (_: Exception) {
        }
        Logger.verbose("=======加载数据===web=====${webViewModel.loadedUrl}")
        webView?.loadUrl(webViewModel.loadedUrl)
        // Half a second after loadUrl, the page is forced to reload from the server on the main
        // thread. The job is tied to the fragment's lifecycle scope and does nothing if the
        // WebView is already gone.
        lifecycleScope.launch(Dispatchers.IO) {
            delay(500)
            withContext(Dispatchers.Main) {
                webView?.evaluateJavascript("javascript:window.location.reload(true)", null)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for the file request answers the callback with the chosen files. Any
        // other result code answers it with null, which the WebView treats as a cancelled choice.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_FILE_SELECT && filePathCallback != null) {
                handleFileChooserResult(data)
            }
        } else {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here matches the register call in initData, so events stop reaching a
        // fragment whose WebView has been destroyed.
        EventBusUtils.unregister(this)
        webView?.stopLoading()
        webView?.removeAllViews()
        webView?.destroy()
        webView = null
    }

    override fun onTagChanged(tag: Any) {
        super.onTagChanged(tag)
        // Any tag change reloads the current page through refreshPage.
        refreshPage()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent<Any>) {
        // Results posted on EventBus are turned into JavaScript calls on the page. The code picks
        // the branch by the event code and then by the type of its data.
        when (event.code) {
            WXEntryActivity.WECHAT_RESULT -> {//调起微信小程序返回的事件
                event.data?.let {
                    if (it is WXLaunchMiniProgram.Resp) {
                        Logger.verbose("miniApp res ===========data==$it")
                        // For a mini program launch result, its extMsg is sent with the stored
                        // orderId. JSONObject.quote turns the JSON text into a quoted JavaScript
                        // string literal for the call.
                        if (it.type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
                            val extMsg = it.extMsg
                            val jsonObject = JSONObject()
                            jsonObject.put("type", "miniAppBackToApp")
                            jsonObject.put("params", extMsg)
                            jsonObject.put("orderId", WebViewConfig.orderId)
                            val params = jsonObject.toString()
                            webView?.evaluateJavascript(
                                "javascript:__VzanAppChannelMessage(${JSONObject.quote(params)})",
                                null
                            )
                        }
                    } else if (it is WXOpenBusinessView.Resp) {
                        // The business-view result is built into a MerchantTransferCallbackH5 when
                        // extMsg is present, with its "result" field read by optString, which
                        // gives "" if the field is missing. Without extMsg the whole response is
                        // serialized.
                        lifecycleScope.launch {
                            val extMsg = it.extMsg
                            if (extMsg != null) {
                                val subResult = JSONObject(extMsg).optString("result")
                                val wxXiaoChengXuCallback = MerchantTransferCallbackH5(
                                    ExtMsgBean(subResult),
                                    it.openId,
                                    it.businessType,
                                    ErrCodeEnum.fromErrCode(it.errCode)
                                )
                                val jsonObject = JsonUtils.toJson(wxXiaoChengXuCallback)
                                Logger.verbose("===========jsonObject.toString()==$jsonObject")
                                Logger.verbose("===========wxNativeBridgeCallback==$jsonObject")
                                webView?.evaluateJavascript(
                                    "javascript:wxNativeBridgeCallback(${JSONObject.quote(jsonObject)})",
                                    null
                                )
                            } else {
                                val jsonObject = JsonUtils.toJson(it)
                                Logger.verbose("===========jsonObject.toString()==$jsonObject")
                                Logger.verbose("===========wxNativeBridgeCallback==$jsonObject")
                                webView?.evaluateJavascript(
                                    "javascript:wxNativeBridgeCallback(${JSONObject.quote(jsonObject)})",
                                    null
                                )
                            }
                        }
                    } else if (it is PayResp) {
                        // 微信支付
                        if (it.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
                            val jsonObject = JSONObject()
                            jsonObject.put("type", "miniAppBackToApp")
                            val jsonParams = JSONObject()
                            // Only cancel and generic-error codes show a toast. Every code,
                            // including success, is still reported to the page as payStatus.
                            when (it.errCode) {
                                BaseResp.ErrCode.ERR_OK -> {
                                    // 支付成功
                                }
                                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                                    ToastUtils.show("取消支付")
                                }
                                BaseResp.ErrCode.ERR_COMM -> {
                                    ToastUtils.show("支付错误:${it.errStr}")
                                }
                            }

                            jsonParams.put("payStatus", it.errCode)
                            jsonObject.put("params", jsonParams)
                            Logger.verbose("====params=jsonObject.toString()=$jsonObject")
                            webView?.evaluateJavascript(
                                "javascript:__VzanAppChannelMessage('$jsonObject')",
                                null
                            )
                        }
                    }
                }
            }

            // For this code, string data is wrapped as "backfromalipay" inside params, with the
            // stored orderId added, and sent to the page. Data of any other type is ignored.
            655362 -> {//调起支付宝支付返回的事件
                event.data?.let {
                    if (it is String) {
                        val jsonObject = JSONObject()
                        val jsonParams = JSONObject()
                        jsonParams.put("backfromalipay", it)
                        jsonObject.put("type", "miniAppBackToApp")
                        jsonObject.put("params", jsonParams)
                        jsonObject.put("orderId", WebViewConfig.orderId)
                        webView?.evaluateJavascript(
                            "javascript:__VzanAppChannelMessage(${JSONObject.quote(jsonObject.toString())})",
                            null
                        )
                    }
                }
            }
        }
    }

    override fun initData() {
        // Registration happens before the WebView exists. Handlers reach the view through
        // webView?, so events arriving before creation are dropped.
        EventBusUtils.register(this)
        // These collectors run on the view lifecycle scope, so they stop when the view is
        // destroyed, at the same point onDestroyView releases the WebView.
        viewLifecycleOwner.lifecycleScope.launch {
            webViewModel.accountFlow.collect(LogoutStateCollector(this@BaseTbsWebViewFragment, this))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            webViewModel.bindFlow.collect(RefreshStateCollector(this@BaseTbsWebViewFragment))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomNotificationUtils.getDebugWebLastTimeFlow().collect(WebUrlConfigCollector(this@BaseTbsWebViewFragment))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            webViewModel.historyFlow.collect(TopicDialogCollector(this@BaseTbsWebViewFragment))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            webViewModel.subscribeFlow.collect(SubscribeStateCollector(this@BaseTbsWebViewFragment))
        }
        // The view has to be created before configureWebView, because every configuration step
        // goes through the webView field.
        webView = createWebView()
        configureWebView()
    }

    companion object {
        // 文件选择请求码
        private const val REQUEST_FILE_SELECT = 1

        /**
         * Used from syncCookies on a background thread to write the cookie store to storage.
         */
        fun flushCookies() {
            CookieManager.getInstance().flush()
        }
    }

    /**
     * Reacts to account changes by sending the user to the home screen and finishing the current
     * activity. The scope parameter is kept but not used.
     */
    private class LogoutStateCollector(
        private val fragment: BaseTbsWebViewFragment<*, *>,
        private val scope: CoroutineScope,
    ) : FlowCollector<Boolean> {

        override suspend fun emit(value: Boolean) {
            handleAccountChange(value)
        }

        /**
         * The Boolean is not read, so every emission triggers the switch. The checks first make
         * sure the fragment is attached and its activity is still alive.
         */
        private suspend fun handleAccountChange(accountOut: Boolean) {
            val activity = fragment.activity ?: return
            if (!fragment.isAdded || fragment.isDetached || activity.isFinishing || activity.isDestroyed) {
                return
            }

            // When HomeActivity is already in the stack, the page's Authorization entry is removed
            // and event 655367 is posted before finishing. runCatching keeps a failing JavaScript
            // call from stopping the switch.
            if (ActivityStack.findActivity(HomeActivity::class.java) != null) {
                kotlin.runCatching {
                    fragment.webView?.evaluateJavascript("localStorage.removeItem('Authorization');", null)
                }
                IntentUtils.startHomeActivityByAccountChanged(activity)
                EventBusUtils.post(MessageEvent<Any?>(655367, null))
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.finish()
                }
                return
            }

            // Without HomeActivity in the stack, only the home screen is started and this activity
            // is finished.
            IntentUtils.startHomeActivityByAccountChanged(activity)
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.finish()
            }
        }
    }

    private class RefreshStateCollector(
        private val fragment: BaseTbsWebViewFragment<*, *>
    ) : FlowCollector<Boolean> {

        override suspend fun emit(value: Boolean) {
            refreshOnEvent(value)
        }

        /**
         * The emitted value is not read: every emission reloads the current page.
         */
        private suspend fun refreshOnEvent(refreshed: Boolean) {
            fragment.refreshPage()
        }
    }

    private class WebUrlConfigCollector(
        private val fragment: BaseTbsWebViewFragment<*, *>
    ) : FlowCollector<Boolean> {

        override suspend fun emit(value: Boolean) {
            updateWebUrl(value)
        }

        /**
         * Only recomputes loadedUrl from pageUrl with the current debug suffix, without loading.
         * The new value takes effect on the next refreshPage or host check in onPageStarted.
         */
        private suspend fun updateWebUrl(updated: Boolean) {
            if (!fragment.webViewModel.pageUrl.isNullOrEmpty()) {
                fragment.webViewModel.loadedUrl = WebViewConfig.replaceAppTpParam(fragment.webViewModel.pageUrl)
                fragment.webViewModel.loadedUrl =
                    "${fragment.webViewModel.loadedUrl}${WebViewConfig.getDebugStr(fragment.webViewModel.loadedUrl)}"
            }
        }
    }

    private class TopicDialogCollector(
        private val fragment: BaseTbsWebViewFragment<*, *>
    ) : FlowCollector<HistoryTopicBean> {

        override suspend fun emit(value: HistoryTopicBean) {
            showTopicDialog(value)
        }

        /**
         * The dialog is shown only for entries that carry a URL, and it is attached to the
         * activity's fragment manager.
         */
        private suspend fun showTopicDialog(value: HistoryTopicBean) {
            value.url?.let { targetUrl ->
                H5TopicInDialog
                    .newInstance(value, targetUrl)
                    .show(fragment.requireActivity().supportFragmentManager, "H5TopicInDialog")
            }
        }
    }

    private class SubscribeStateCollector(
        private val fragment: BaseTbsWebViewFragment<*, *>
    ) : FlowCollector<Boolean> {

        override suspend fun emit(value: Boolean) {
            handleSubscribeChange(value)
        }

        /**
         * true opens the push dialog through the view model. false asks for confirmation, where
         * the "订阅" button does nothing and the "取消订阅" button clears the subscription.
         */
        private suspend fun handleSubscribeChange(value: Boolean) {
            if (value) {
                fragment.webViewModel.showPushDialog(fragment.requireActivity())
                return
            }

            DialogUtils.showConfirmDialog(
                fragment.requireActivity(),
                "提示",
                "是否要取消接收当前直播间的通知栏推送？",
                "订阅",
                "取消订阅",
                { unitResult() },
                { resetSubscribeFlags(fragment) }
            )
        }

        private fun unitResult() {
        }

        /**
         * Every subscription entry whose zbId matches the first stored zbid, or "0" when none is
         * stored, gets flag "0". The whole setting is then saved through the view model.
         */
        private fun resetSubscribeFlags(fragment: BaseTbsWebViewFragment<*, *>) {
            val msgSetting = SpUtils.getMsgSetting()
            val zbid = LiveRoomNotificationUtils.readFirstZbid() ?: "0"
            msgSetting?.liveSubscribe?.forEach {
                if (it.zbId == zbid) {
                    it.subscribeFlag = "0"
                }
            }
            fragment.webViewModel.saveMsgSetting(msgSetting)
        }
    }
}
