/*
 * Hosts an AgentWeb-managed WebView inside a container that each subclass supplies. It wires a
 * custom WebViewClient and WebChromeClient, two JavaScript bridge objects, session cookies, a file
 * chooser and fullscreen video, and it relays WeChat SDK and payment results back into the page.
 * observeState registers for EventBus, starts collectors on the view model's flows and then calls
 * initWeb, which builds the WebView and AgentWeb. loadUrl then rewrites the URL, clears and
 * re-syncs cookies, and loads the page. The view model carries pageUrl (the URL as requested),
 * loadedUrl (after rewriting and the debug suffix) and lastCommand, which cookie sync reads.
 * Render-process loss and recycling refreshes tear down with destroyWebViewSafely, rebuild with
 * initWeb and reload loadedUrl, in that order.
 */
package com.norvovia.ui.web

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebConfig
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.WebViewClient
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelpay.PayResp
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.bean.MessageEvent
import com.norvovia.R
import com.norvovia.databinding.WebErrorPageBinding
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.MemoryUtils
import com.norvovia.utils.WebViewConfig
import com.norvovia.utils.deleteLocalStorageKey
import com.norvovia.viewmodel.BaseWebViewViewModel
import com.norvovia.wxapi.WXEntryActivity
import app.auth.TagHolder
import app.core.MainApplication
import app.dialog.DialogUtils
import app.cydalix.EventBusUtils
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.Logger
import app.cydalix.ToastUtils
import app.cydalix.SpUtils
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import app.jsbridge.NewAndroidInterface
import app.jsbridge.WebJsBridge

/**
 * Subclasses supply the container and may override the URL, title, page-start and user-agent
 * hooks. Through TagHolder, onRefreshTag triggers a full rebuild of the WebView.
 */
abstract class BaseWebViewFragment<VM : BaseViewModel, VB : ViewBinding> : BaseFragment<VM, VB>(), TagHolder {
    /**
     * initWeb calls this twice, once to clear the container and once to hand it to AgentWeb as the
     * parent, so it must return the same ViewGroup both times.
     */
    protected abstract fun getWebContainer(): ViewGroup

    /**
     * The JVM getter is renamed so that it does not clash with the explicit getAgent() below. The
     * value is null before initWeb and after destroyWebViewSafely, and every use goes through safe
     * calls.
     */
    @get:JvmName("agentWeb")
    var agent: AgentWeb? = null

    fun getAgent(): AgentWeb? = agent

    /**
     * Created on the first initWeb and exposed to page scripts as "android". The same instance is
     * re-registered on every rebuild.
     */
    private val jsBridge: NewAndroidInterface by lazy {
        NewAndroidInterface(this)
    }
    /**
     * Exposed to page scripts as "LKLWebObject". Like jsBridge, it is created once and reused
     * across rebuilds.
     */
    private val lkBridge: WebJsBridge by lazy {
        WebJsBridge(this)
    }
    /**
     * Replaced by a new instance on every initWeb and set to null by destroyWebViewSafely and
     * onDestroyView.
     */
    var webView: WebView? = null
    /**
     * Written by showErrorPage and read by the error page's open-in-browser button. When it is
     * null, the button does nothing.
     */
    private var errorUrl: String? = null
    /**
     * Inflated once with no parent and reused across rebuilds. initWeb detaches it from its
     * previous parent before giving it to AgentWeb again, because a View can belong to only one
     * parent.
     */
    private val errorPageView: View by lazy {
        LayoutInflater.from(context)
            .inflate(R.layout.web_error_page, null)
    }

    private val errorPageBinding: WebErrorPageBinding by lazy {
        WebErrorPageBinding.bind(errorPageView)
    }

    /**
     * Scoped to this fragment's ViewModelStore, so pageUrl, loadedUrl and lastCommand survive
     * WebView rebuilds.
     */
    val webViewModel: BaseWebViewViewModel by lazy {
        ViewModelProvider(this)[BaseWebViewViewModel::class.java]
    }

    /**
     * Holds the page's pending file-chooser callback from onShowFileChooser until onActivityResult
     * answers it. It must be answered once and then cleared so the page's input can be used again.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * ==========================      WebViewClient start  ==========================
     *
     */

    protected open fun onUrlChanged(url: String) {}
    /**
     * Called from onReceivedTitle with every title the page reports.
     */
    protected open fun onTitleChanged(title: String) {}
    /**
     * Runs after AgentWeb's own onPageStarted handling, so subclasses see the page already marked
     * as started.
     */
    protected open fun onPageStartedHook(
        webView: WebView?,
        url: String?,
        bitmap: Bitmap?,
    ) {}

    /**
     * Appended to the default user agent before WebViewConfig.webUA. The empty default leaves only
     * that global suffix.
     */
    protected open fun getWebUserAgentSuffix(): String = ""

    private val logTag: String = "Web===>"
    /**
     * Handles cookie sync on navigation, error-page text, SSL refusal, render-process recovery and
     * debug-mode URL rewriting. The overrides that only call super keep the library's default
     * behavior.
     */
    private val webViewClient: WebViewClient = object : WebViewClient() {

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
        }

        override fun onPageCommitVisible(webView: WebView?, url: String?) {
            super.onPageCommitVisible(webView, url)
        }

        override fun onPageFinished(webView: WebView?, url: String?) {
            Logger.debug(logTag, "WebViewClient.onPageFinished p1 = $url")
            super.onPageFinished(webView, url)
        }

        // Cookies are synced only when the new page's host equals the host of loadedUrl. If both
        // URLs are null, both hosts are null and compare equal, but syncCookies then returns early
        // on the null URL.
        override fun onPageStarted(webView: WebView?, url: String?, bitmap: Bitmap?) {
            try {
                // only the host of the page that the app loaded gets the session cookies
                if (Uri.parse(url ?: "").host == Uri.parse(webViewModel.loadedUrl ?: "").host) syncCookies(url)
            } catch (e: Exception) {
                // A failure in cookie sync is only printed, so navigation continues.
                e.printStackTrace()
            }

            if (url != null) {
                try {
                    onUrlChanged(URI(url).host)
                } catch (e: Exception) {
                    onUrlChanged(url)
                }
            }
            super.onPageStarted(webView, url, bitmap)
            onPageStartedHook(webView, url, bitmap)
            Logger.debug(logTag, "WebViewClient.onPageStarted p1 = $url")
        }


        // Fires for sub-resources as well as the main page, so the error page ends up showing the
        // last failing request. The error view itself is displayed by AgentWeb, which was given
        // errorPageView as its main-frame error view; this method only fills in its text.
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?,
        ) {
            super.onReceivedError(view, request, error)
            // A missing error object is reported as code -1 with a generic message.
            val errorCode = error?.errorCode ?: -1
            val errorDescription = error?.description?.toString() ?: "未知错误"
            val failedUrl = request?.url

            when (errorCode) {
                ERROR_CONNECT -> {
                    showErrorPage(errorCode, "无法连接到服务器", failedUrl)
                }

                ERROR_HOST_LOOKUP -> {
                    showErrorPage(errorCode, "无法解析域名，请检查网络连接", failedUrl)
                }

                ERROR_TIMEOUT -> {
                    showErrorPage(errorCode, "连接服务器超时", failedUrl)
                }

                ERROR_UNSUPPORTED_SCHEME -> {
                    showErrorPage(errorCode, "不支持的URL协议", failedUrl)
                }

                ERROR_REDIRECT_LOOP -> {
                    showErrorPage(errorCode, "页面重定向循环", failedUrl)
                }

                ERROR_FAILED_SSL_HANDSHAKE -> {
                    showErrorPage(errorCode, "SSL连接建立失败", failedUrl)
                }

                else -> {
                    // Any other code shows the WebView's own description text.
                    showErrorPage(errorCode, errorDescription, failedUrl)
                }
            }
        }

        // A missing response is reported as status 0 and falls through to the generic HTTP
        // message.
        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            response: WebResourceResponse?,
        ) {
            super.onReceivedHttpError(view, request, response)
            val statusCode = response?.statusCode ?: 0
            val failedUrl = request?.url
            when (statusCode) {
                HttpURLConnection.HTTP_FORBIDDEN -> {
                    showErrorPage(statusCode, "您没有权限访问该页面", failedUrl)
                }

                HttpURLConnection.HTTP_NOT_FOUND -> {
                    showErrorPage(statusCode, "访问的页面不存在", failedUrl)
                }

                HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                    showErrorPage(statusCode, "服务器内部错误", failedUrl)
                }

                HttpURLConnection.HTTP_BAD_GATEWAY -> {
                    showErrorPage(statusCode, "网关响应无效", failedUrl)
                }

                HttpURLConnection.HTTP_UNAVAILABLE -> {
                    showErrorPage(statusCode, "服务器暂时无法处理请求", failedUrl)
                }

                else -> {
                    showErrorPage(statusCode, "HTTP错误", failedUrl)
                }
            }
        }


        // Every certificate error is cancelled, so the page never loads over an invalid
        // certificate. A hostname mismatch is also passed to onUrlChanged as a label, which
        // subclasses receive in place of a host.
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            try {
                if (error?.primaryError == SslError.SSL_IDMISMATCH) {
                    onUrlChanged("SSL ERR(Hostname Mismatch)")
                }
                handler?.cancel()
            } catch (e: Exception) {
            }
            // Logged whether or not cancellation threw.
            Logger.error(logTag, "WebViewClient.onReceivedSslError url = ${view?.url} p2 = ${error?.toString()}")
        }

        // Collects memory and WebView package details, reports the loss on API 26+, then rebuilds
        // and reloads the page. Returning true tells the WebView the app has handled the loss, so
        // the process is not killed. The dead WebView must not be used again, which is why it is
        // destroyed rather than reloaded.
        override fun onRenderProcessGone(
            view: WebView?,
            detail: RenderProcessGoneDetail?
        ): Boolean {
            // These stay empty if gathering the details throws, and the upload then carries empty
            // fields.
            var webViewVersion = ""
            var webViewMemory = ""
            var memoryInfo = ""

            try {
                memoryInfo = MemoryUtils.getAppMemoryInfo(requireContext());

                // 获取WebView版本和包信息（Android 8.0及以上支持）
                webViewVersion = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val webViewPackage = WebView.getCurrentWebViewPackage()
                        if (webViewPackage != null) {
                            "WebView 版本：${webViewPackage.versionName}, 包名：${webViewPackage.packageName}"
                        } else {
                            "无法获取 WebView 信息"
                        }
                    } else {
                        "Android 版本过低，无法获取详细信息"
                    }
                } catch (e: Exception) {
                    "获取 WebView 信息失败：" + e.message
                };

                // 获取WebView内存占用
                webViewMemory = MemoryUtils.getWebViewMemoryUsage(webViewVersion);
                Logger.error("MemoryInfo", memoryInfo + '\n' + webViewMemory);
            } catch (e: Exception) {
                Logger.error("MemoryInfo", "获取内存信息失败：" + e.message);
            }

            // Android 8.0 及以上支持获取详细的崩溃信息
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // didCrash separates a renderer crash from the system killing the renderer.
                // Newlines in memoryInfo become "|" because the upload payload is a single
                // &-joined parameter string.
                if (detail != null && detail.didCrash()) {
                    // 崩溃原因
                    LogUploadInfoUtils.uploadInfo(
                        7003,
                        "0",
                        0L,
                        "&event=onRenderProcessGone&detail=崩溃了&memory_info=${memoryInfo.replace("\n","|")}&webViewMemory=$webViewMemory"
                    )
                } else {
                    // 系统因内存不足终止了渲染进程
                    LogUploadInfoUtils.uploadInfo(
                        7003,
                        "0",
                        0L,
                        "&event=onRenderProcessGone&detail=系统因内存不足终止了渲染进程&memory_info=${memoryInfo.replace("\n","|")}&webViewMemory=$webViewMemory"
                    )
                }
            }

            try {
                // The rebuild runs in a coroutine on the fragment's lifecycle scope, outside this
                // callback. Destroy must come before initWeb, which replaces webView and agent,
                // and loadUrl needs the new agent.
                lifecycleScope.launch {
                    // 重新创建 WebView 并加载当前页面
                    destroyWebViewSafely()
                    initWeb()
                    loadUrl(webViewModel.loadedUrl)
                }
            } catch (e: Exception) {
                Logger.error(logTag, "onRenderProcessGone 处理异常: ${e.message}");
            }
            return true
        }


        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?,
        ): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest?,
        ): Boolean {
            Logger.debug(logTag, "WebViewClient.shouldOverrideUrlLoading url = ${request?.url}")
            // In debug mode every navigation is reloaded with WebViewConfig's debug string
            // appended to the requested URL. Returning true stops the WebView from loading the
            // unmodified URL as well.
            return if (SpUtils.isDebugWebLastTime()) {
                // debug 模式参数
                view.loadUrl("${request?.url}${WebViewConfig.getDebugStr(request?.url.toString())}")
                true
            } else {
                super.shouldOverrideUrlLoading(view, request)
            }
        }
    }

    /**
     * ==========================  WebChromeClient start   ==========================
     *
     */


    private val chromeClient: com.just.agentweb.WebChromeClient = object : com.just.agentweb.WebChromeClient() {
        // The fullscreen video view that is currently attached to the activity's decor view. At
        // most one is shown at a time.
        private var customView: View? = null
        private var customViewCallback: WebChromeClient.CustomViewCallback? = null

        // Keeps the page's callback for onActivityResult and opens a chooser filtered by the
        // input's accept types. Returning true promises that the callback will be answered.
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: WebChromeClient.FileChooserParams,
        ): Boolean {
            this@BaseWebViewFragment.filePathCallback = filePathCallback
            val acceptTypes = fileChooserParams.acceptTypes
            openChooserWithTypes(acceptTypes)
            return true
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            Logger.debug(logTag, "onReceivedTitle title = $title")
            onTitleChanged(title)
        }

        // Does nothing when no fullscreen view is shown. Otherwise it removes the view, leaves
        // fullscreen, forces portrait and only then tells the WebView that the custom view is
        // gone.
        override fun onHideCustomView() {
            if (customView == null) return

            val decor = requireActivity().window.decorView as ViewGroup
            decor.removeView(customView)
            customView = null

            // 退出全屏
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
        }

        // A second fullscreen request while one is already showing is refused at once by reporting
        // it hidden.
        override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
            if (customView != null) {
                callback?.onCustomViewHidden()
                return
            }

            customView = view
            customViewCallback = callback

            // 添加全屏视图
            val decor = requireActivity().window.decorView as ViewGroup
            decor.addView(customView)

            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // Sensor orientation lets the fullscreen video rotate with the device.
            // onHideCustomView forces portrait again.
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
        }

        // Routes page console output to Logger by level: warnings, errors with line and source,
        // and everything else as debug. Returning true suppresses the WebView's own console
        // logging.
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            try{
                val message = consoleMessage?.message()
                val lineNumber = consoleMessage?.lineNumber()
                val sourceId = consoleMessage?.sourceId()

                // 根据日志级别选择不同的处理
                when (consoleMessage?.messageLevel()) {
                    ConsoleMessage.MessageLevel.WARNING -> {
                        Logger.warn("WebView_JS_WARN", "警告：$message")
                    }

                    ConsoleMessage.MessageLevel.ERROR -> {
                        Logger.error(
                            "WebView_JS_ERROR",
                            "错误：$message | 行号：$lineNumber | 文件：$sourceId"
                        )
                    }

                    else -> {
                        Logger.debug("WebView_JS_LOG", "日志：$message")
                    }
                }
            }catch (e: Exception){
                Logger.print("onConsoleMessage：$e")
            }

            return true
        }

    }

    /**
     * isAdded is checked first because requireActivity throws on a detached fragment. A finishing
     * activity is left alone.
     */
    fun setOrientation(orientation: Int) {
        if (isAdded && !requireActivity().isFinishing) {
            requireActivity().requestedOrientation = orientation
        }
    }

    /**
     * Builds a fresh WebView and AgentWeb in the container. The order is: debugging flag, new
     * WebView, user agent, freeing the error view and container, AgentWeb creation, then bridge
     * registration. Callers load a URL only after this returns.
     */
    private fun initWeb() {
        // 初始化 WebView
        Logger.debug(logTag, "initWeb")
        // This setting is static and applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(SpUtils.isDebugWebLastTime())
        webView = WebView(requireActivity())
        webView?.settings?.let { settings ->
            settings.userAgentString = settings.userAgentString + getWebUserAgentSuffix()
        }
        // The user agent becomes the default string, then the subclass suffix, then
        // WebViewConfig.webUA. For example, "<default>" + "S" + "W" gives "<default>SW".
        webView?.settings?.let {
            it.userAgentString = it.userAgentString + WebViewConfig.webUA
        }

        // 移除原有的错误页面视图
        errorPageView.parent?.let {
            (it as ViewGroup).removeView(errorPageView)
        }
        // 清除原有的视图
        getWebContainer().removeAllViews()

        // STRICT_CHECK is the library's security mode, links to other apps ask the user first, and
        // unknown schemes are intercepted. errorPageView becomes the view shown when the main
        // frame fails.
        agent = AgentWeb.with(this)
            .setAgentWebParent(getWebContainer(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
            .useDefaultIndicator()
            .setWebChromeClient(chromeClient)
            .setWebViewClient(webViewClient)
            .setMainFrameErrorView(errorPageView)
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
            .setWebView(webView)
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
            .interceptUnkownUrl()
            .createAgentWeb()
            .get()


        // Bridges are added after the agent exists and before any loadUrl, so the next page sees
        // window.LKLWebObject and window.android.
        agent?.getJsInterfaceHolder()?.addJavaObject("LKLWebObject", lkBridge)
        agent?.getJsInterfaceHolder()?.addJavaObject("android", jsBridge)


        // setOnClickListener replaces the previous listener, so repeated initWeb calls do not
        // stack handlers.
        errorPageBinding.btnOpenInBrowser.setOnClickListener {
            Logger.print("=========mErrorPageViewBinding=========")
            errorUrl?.let { it1 -> openExternalUrl(it1) }
        }
    }

    /**
     * 安全销毁 WebView，并释放相关引用
     */
    private fun destroyWebViewSafely() {
        // Each teardown step has its own try, so one failure does not skip the others. webView and
        // agent are nulled on both the normal path and the failure path, so the next initWeb
        // always starts from scratch.
        try {
            agent?.getWebLifeCycle()?.onDestroy()
            webView?.let { view ->
                try {
                    view.stopLoading()
                } catch (e: Exception) {
                }
                try {
                    view.removeAllViews()
                } catch (e: Exception) {
                }
                try {
                    view.destroy()
                } catch (e: Exception) {
                    try {
                        Logger.error(logTag, "销毁WebView失败: ${e.message}")
                    } catch (e2: Exception) {
                        Logger.error(logTag, "销毁WebView过程中出错: ${e2.message}")
                        try {
                            // A second destroy is attempted only if logging the first failure
                            // threw.
                            view.destroy()
                        } catch (e3: Exception) {
                            Logger.error(logTag, "强制销毁WebView失败: ${e3.message}")
                        }
                    }
                }
            }
            webView = null
            agent = null
        } catch (e: Exception) {
            Logger.error(logTag, "destroyWebViewSafely 异常: ${e.message}")
            webView = null
            agent = null
        }
    }

    /**
     * Shows a toast only while the fragment is attached and its activity is not finishing.
     */
    private fun handleRefreshError() {
        try {
            if (isAdded && !isDetached && !requireActivity().isFinishing) {
                ToastUtils.show("刷新失败，请重试")
            }
        } catch (e: Exception) {
            Logger.error(logTag, "handleRefreshError 异常: ${e.message}")
        }
    }

    /**
     * Fills the error page with three lines: code, message and URL. A null URL is printed as the
     * text "null", and errorUrl becomes null, so the browser button then does nothing.
     */
    private fun showErrorPage(errorCode: Int, message: String, failedUrl: Uri?) {
        errorPageBinding.tvErrorMessage.text = "错误码：$errorCode\n $message \n ${failedUrl?.toString()}"
        errorUrl = failedUrl?.toString()
    }


    /**
     * A tag refresh always rebuilds the WebView rather than reloading in place.
     */
    override fun onRefreshTag(tag: Any) {
        super.onRefreshTag(tag)
        refreshPage(true);
    }

    @SuppressLint("UnsafeImplicitIntentLaunch")
    private fun openExternalUrl(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // no app opens this link
        }
    }

    /**
     * The confirm button runs IntentUtils.logout on the current activity, and cancel does nothing.
     */
    fun showLogoutDialog() {
        val context = requireActivity()
        DialogUtils.showConfirmDialog(
            activity = context,
            title = "提示",
            message = getString(R.string.you_are_sure_to_log_out_),
            confirmButtonText = "确定",
            cancelButtonText = "取消",
            onConfirm = { IntentUtils.logout(requireActivity()) },
            onCancel = { },
        )
    }

    /**
     * 主加载逻辑 (公开方法)
     */
    @SuppressLint("WebViewApiAvailability")
    fun loadUrl(url: String?) {
        // 更新 URL
        if (url != null && !url.contains("debug=")) {
            webViewModel.pageUrl = url
        }

        // 应用替换和调试参数
        webViewModel.loadedUrl = WebViewConfig.replaceAppTpParam(url);
        // loadedUrl is the rewritten URL plus the debug string computed from it, and it is what
        // every later reload uses.
        webViewModel.loadedUrl += WebViewConfig.getDebugStr(webViewModel.loadedUrl)

        // Cookies are cleared for all domains first, so only what syncCookies sets for this URL's
        // host is present when the page loads.
        AgentWebConfig.removeAllCookies();

        // 同步 Cookie, 然后进行日志上传
        try {
            // 日志上传逻辑
            LogUploadInfoUtils.uploadInfo(
                7001, "0",
                0L,
                syncCookies(webViewModel.loadedUrl)
            );
        } catch (exception: Exception) {
            // 异常忽略
        }

        // Does nothing if initWeb has not run yet or the agent was destroyed.
        agent?.getUrlLoader()?.loadUrl(webViewModel.loadedUrl);

        lifecycleScope.launch(Dispatchers.IO) {
            delay(500)
            withContext(Dispatchers.Main) {
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun handleFileChooserResult(intent: Intent?) {
        if (filePathCallback == null) return

        var results: Array<Uri>? = null
        if (intent != null) {
            val dataStr = intent.dataString
            val clip = intent.clipData

            if (clip != null) {
                val count = clip.itemCount
                results = Array(count) { clip.getItemAt(it).uri }
            }
            if (dataStr != null) {
                results = arrayOf(Uri.parse(dataStr))
            }
        }
        filePathCallback!!.onReceiveValue(results)
        filePathCallback = null
    }

    /** 根据 H5 的 accept 类型打开文件选择器 */
    private fun openChooserWithTypes(acceptTypes: Array<String>? = null) {
        val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
        }

        when {
            acceptTypes?.any { it.contains("image") } == true && acceptTypes.none { it.contains("video") } -> {
                pick.type = "image/*"
                startActivityForResult(Intent.createChooser(pick, "选择图片"), 1)
            }
            acceptTypes?.any { it.contains("video") } == true && acceptTypes.none { it.contains("image") } -> {
                pick.type = "video/*"
                startActivityForResult(Intent.createChooser(pick, "选择视频"), 1)
            }
            else -> {
                pick.type = "*/*" // 图片+视频/其他
                startActivityForResult(Intent.createChooser(pick, "选择文件"), 1)
            }
        }
    }

    @SuppressLint("lintFragmentOnActivityResultLifecycleViolation")
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && filePathCallback != null) {
                handleFileChooserResult(data)
            }
        } else {
            // 避免挂住，未选择/取消也要回调 null
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    override fun onDestroyView() {
        // Paired with the register call in observeState.
        EventBusUtils.unregister(this);
        // AgentWeb's lifecycle teardown runs first, then the WebView itself is destroyed.
        agent?.getWebLifeCycle()?.onDestroy()
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    /**
     * Runs on the main thread. It turns WeChat SDK responses, and code-655362 events carrying a
     * String, into JSON messages passed to the page's __VzanAppChannelMessage function. The
     * payload always has type "miniAppBackToApp" plus params, and some branches add
     * WebViewConfig.orderId.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessageEvent(event: MessageEvent<Any?>) {
        val data = event.data

        when (event.code) {
            WXEntryActivity.WECHAT_RESULT -> {
                if (data != null) {
                    // A mini-program launch response sends its extMsg as params, together with the
                    // current orderId.
                    if (data is WXLaunchMiniProgram.Resp) {
                        Logger.print("miniApp res ===========data==$data")
                        if (data.type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
                            val extraData = data.extMsg
                            val jsonObject = JSONObject();
                            jsonObject.put("type", "miniAppBackToApp");
                            jsonObject.put("params", extraData);
                            jsonObject.put("orderId", WebViewConfig.orderId);
                            val send = jsonObject.toString();
                            agent?.getJsAccessEntrace()?.quickCallJs("__VzanAppChannelMessage",send);
                        }
                    } else if (data is WXOpenBusinessView.Resp) {
                        // An open-business-view response sends extMsg without an orderId, posted
                        // through the lifecycle scope.
                        lifecycleScope.launch {
                            val jsonObject = JSONObject()
                            jsonObject.put("type", "miniAppBackToApp")
                            jsonObject.put("params", data.extMsg)
                            agent?.getJsAccessEntrace()?.quickCallJs("__VzanAppChannelMessage", jsonObject.toString())
                        }
                    } else if (data is PayResp) {
                        when (data.type) {
                            ConstantsAPI.COMMAND_PAY_BY_WX -> {
                                val jsonObject = JSONObject();
                                jsonObject.put("type", "miniAppBackToApp");
                                val jsonParams = JSONObject();
                                // Only user cancel and general error show a toast. Every pay
                                // response still reaches the page, with payStatus set to the raw
                                // errCode.
                                when (data.errCode) {
                                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                                        ToastUtils.show("取消支付")
                                    }

                                    BaseResp.ErrCode.ERR_COMM -> {
                                        ToastUtils.show("支付错误:" + data.errStr)
                                    }
                                }
                                jsonParams.put("payStatus", data.errCode);
                                jsonObject.put("params", jsonParams);
                                Logger.print("====params=jsonObject.toString()=" + jsonObject.toString());
                                agent?.getJsAccessEntrace()?.quickCallJs("__VzanAppChannelMessage",jsonObject.toString());
                            }
                        }
                    }
                }
            }

            // Only String data is forwarded, wrapped as params.backfromalipay, with the current
            // orderId.
            655362 -> {
                if (data != null) {
                    if (data is String) {
                        val jsonObject = JSONObject();
                        val params = JSONObject();
                        params.put("backfromalipay", data)

                        jsonObject.put("type", "miniAppBackToApp");
                        jsonObject.put("params", params);
                        jsonObject.put("orderId", WebViewConfig.orderId);
                        val send = jsonObject.toString();
                        agent?.getJsAccessEntrace()?.quickCallJs("__VzanAppChannelMessage",send);
                    }
                }
            }


        }
    }

    /**
     * Forwards pause and resume to AgentWeb so the WebView pauses and resumes with the fragment.
     */
    override fun onPause() {
        this.agent?.getWebLifeCycle()?.onPause()
        super.onPause()
    }

    override fun onResume() {
        this.agent?.getWebLifeCycle()?.onResume()
        super.onResume()
    }

    /**
     * Registers for events, starts one collector per view-model flow on the view lifecycle scope,
     * so they stop when the view is destroyed, and then builds the WebView.
     */
    override fun observeState() {
        EventBusUtils.register(this)
        viewLifecycleOwner.lifecycleScope.launch {
            webViewModel.accountFlow.collect {
                try {
                    // When the account handler returns true, it has consumed this emission and no
                    // reload happens. In every other case, including false emissions and
                    // exceptions, loadedUrl is reloaded.
                    if (it) {
                        if (AccountFlowActions.instance.onAccountDataObtained(
                                this@BaseWebViewFragment,
                                it
                            )
                        ) {
                            return@collect
                        }
                    }

                    loadUrl(webViewModel.loadedUrl)
                } catch (e: Exception) {
                    UploadLogUtils.upload(e)
                    loadUrl(webViewModel.loadedUrl)
                }

            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            webViewModel.bindFlow.collect {
                try {
                    BindFlowActions.instance.onBindDataObtained(
                        this@BaseWebViewFragment,
                        it
                    )
                } catch (e: Exception) {
                    UploadLogUtils.upload(e)
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Recomputes loadedUrl from pageUrl, which never contains "debug=", so debug strings
            // do not stack across toggles. Nothing is reloaded here.
            LiveRoomNotificationUtils.getDebugWebLastTimeFlow().collect {
                try {
                    // the next load takes the debug parameter as now set (as the TBS host does)
                    webViewModel.pageUrl?.let { url ->
                        webViewModel.loadedUrl = WebViewConfig.replaceAppTpParam(url).let { it + WebViewConfig.getDebugStr(it) }
                    }
                } catch (e: Exception) {
                    UploadLogUtils.upload(e)
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            webViewModel.historyFlow.collect {
                try {
                    HistoryFlowActions.instance.onHistoryListReceived(
                        this@BaseWebViewFragment,
                        it
                    )
                } catch (e: InterruptedException) {
                    UploadLogUtils.upload(e)
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            webViewModel.subscribeFlow.collect {
                SubscribeFlowActions.instance.onSubscribeDataObtained(
                    this@BaseWebViewFragment,
                    it
                )
            }
        }

        // Runs after all collectors have been launched, so the WebView exists before later
        // emissions call loadUrl.
        initWeb()
    }


    /**
     * 同步 Web Cookie，返回用于日志上传的信息
     */
    @SuppressLint("WebViewApiAvailability")
    private fun syncCookies(url: String?): String {
        if (url.isNullOrEmpty()) {
            return ""
        }

        val vzKey = SpUtils.getVzKey()
        // 优先使用lastCommand的值，如果lastCommand为空再使用用户ID
        val encryIdValue =
            if (webViewModel.lastCommand.isNullOrEmpty()) SpUtils.getEncryId() else webViewModel.lastCommand
        val uri = Uri.parse(url)
        val securityValue =
            String.format("%s=%s;Domain=.%s;path=/;expires=-1", vzKey, encryIdValue, uri.host ?: "")
        val domainCookie = String.format("Domain=.%s", uri.host ?: "")

        AgentWebConfig.syncCookie(url, securityValue)
        AgentWebConfig.syncCookie(url, domainCookie)
        AgentWebConfig.syncCookie(url, "path=/")
        AgentWebConfig.syncCookie(url, "expires=-1")

        // 根据条件设置 appString
        var appString: String? = null
        // The agent id is read only when lastCommand is empty. The app_ cookie then carries the
        // agent id if it is non-empty, otherwise lastCommand, otherwise an empty value.
        if (webViewModel.lastCommand.isNullOrEmpty()) {
            // 仅当 lastCommand 为空时，才使用代理用户ID
            appString = SpUtils.getAgentEncryId()
        }

        if (!appString.isNullOrEmpty()) {
            AgentWebConfig.syncCookie(url, "app_${SpUtils.getVzKey()}=$appString")
        } else if (!webViewModel.lastCommand.isNullOrEmpty()) {
            AgentWebConfig.syncCookie(url, "app_${SpUtils.getVzKey()}=${webViewModel.lastCommand}")
        } else {
            AgentWebConfig.syncCookie(url, "app_${SpUtils.getVzKey()}=")
        }

        AgentWebConfig.syncCookie(url, "wxappid=YOUR_WECHAT_APP_ID")
        AgentWebConfig.syncCookie(url, "packagename=${MainApplication.appContext.packageName}")
        AgentWebConfig.syncCookie(url, "appname=sampleapp")

        Logger.error(logTag, "同步自定义cookie11: ${SpUtils.customCookiesFlow.value.map { it.key }}")

        // 使用获取的 Cookie 列表进行循环设置
        for (cookie in SpUtils.customCookiesFlow.value) {
            // Custom cookies with an empty key or an empty value are skipped.
            if (cookie.key.isNotEmpty() && cookie.value.isNotEmpty()) {
                AgentWebConfig.syncCookie(url, "${cookie.key}=${cookie.value}")
                Logger.error(logTag, "同步自定义cookie: ${cookie.key}")
            }
        }
        var webviewVersion = "无法获取"
        var webviewPackage = ""
        // 日志与上报只带 cookie 名，不带值
        val cookieNames = AgentWebConfig.getCookiesByUrl(url)?.replace(Regex("=[^;]*"), "=***")
        Logger.print("===========getCookiesByUrl====$cookieNames");
        var s = "$url==CookiesByUrl=$cookieNames"
        try {
            // 判断是否是大于8.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val currentWebViewPackage = WebView.getCurrentWebViewPackage()
                // On API 26+ a missing package gives the text "null". Below API 26 the version
                // keeps its default text and the package stays empty.
                webviewVersion = currentWebViewPackage?.versionName.toString()
                webviewPackage = currentWebViewPackage?.packageName.toString()
            }
            Logger.print("======webCookies=========" + s);
            //无需处理
        } catch (e: Exception) {
        }
        try {
            val ua = webView?.settings?.userAgentString
            s = s + ",UA：" + ua
            s = s + ", webviewVersion: " + webviewVersion + ", webviewPackage: " + webviewPackage
        } catch (e: Exception) {
        }
        return s
    }

    /**
     *  刷新当前页面
     *
     *  @param  toRecycle (true:重新建立webview;false:重新加载当前页面)
     */
    fun refreshPage(toRecycle: Boolean = true) {
        var isValid = true
        // isAdded is tested first, so requireActivity is never reached on a detached fragment.
        if (!isAdded || isDetached || requireActivity().isFinishing) {
            isValid = false
        }
        if (!isValid) {
            Logger.error(logTag, "Fragment状态不正确，无法执行刷新操作")
            return
        }
        if (webViewModel.loadedUrl.isNullOrEmpty()) {
            return
        }
        Logger.print("======toRefresh=====33==" + webViewModel.loadedUrl)
        // The stored Authorization entry is removed from the current WebView before it is reloaded
        // or destroyed.
        webView?.deleteLocalStorageKey("Authorization")
        if (toRecycle) {
            // Rebuilding follows the same destroy, init, load order as render-process recovery.
            // Any failure ends in a toast instead of a crash.
            lifecycleScope.launch {
                withContext(Dispatchers.Main) {
                    try {
                        destroyWebViewSafely()
                        initWeb()
                        loadUrl(webViewModel.loadedUrl)
                    } catch (e: Exception) {
                        handleRefreshError()
                    }
                }
            }
        } else {
            // Reloading from loadedUrl leaves pageUrl untouched whenever loadedUrl carries
            // "debug=".
            loadUrl(webViewModel.loadedUrl)
        }
    }

}
