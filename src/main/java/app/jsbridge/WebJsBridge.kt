/*
 * Exposes methods that page JavaScript can call in a web fragment, and hands each request off to
 * the host activity: opening a payment link in an outside app, launching a WeChat mini program,
 * and closing the window. The fragment is held weakly, and the activity is read from it once and
 * cached. The view model and web views are reached through casts that yield null for other
 * fragment types. Toasts go through the activity's lifecycle scope because JavaScript calls arrive
 * off the main thread.
 */
package app.jsbridge

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.core.MainApplication
import app.cydalix.Logger
import app.cydalix.ToastUtils
import com.just.agentweb.AgentWeb
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.WebView
import com.norvovia.ui.web.BaseWebViewFragment
import com.norvovia.ui.web.tbs.BaseTbsWebViewFragment
import com.norvovia.viewmodel.BaseWebViewViewModel
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

/**
 * H5 JS 交互桥接
 */
class WebJsBridge(fragment: Fragment) {

    /**
     * Held weakly so a bridge registered with a WebView does not keep a destroyed fragment alive.
     */
    private val fragmentRef = WeakReference(fragment)

    val fragment: Fragment?
        get() = fragmentRef.get()

    /**
     * Read on first access and cached, so a null from a detached or collected fragment stays null
     * for this bridge.
     */
    private val activity: FragmentActivity?
            by lazy { fragment?.activity }

    val compatActivity: FragmentActivity?
        get() = activity

    private val mWeChatAPI by lazy {
        // A null returned here is cached as well, so a finishing activity at first use leaves the
        // API null.
        if (compatActivity?.isFinishing == true) return@lazy null
        Logger.i(LOG_TAG, "mWeChatAPI")
        WXAPIFactory.createWXAPI(compatActivity, "WECHAT_APP_ID_PLACEHOLDER", true)
    }

    fun getViewModel(): BaseWebViewViewModel? = fragment?.run {
        // Scoped to the fragment, so it returns the same instance the fragment itself gets.
        ViewModelProvider(this).get(BaseWebViewViewModel::class.java)
    }

    @Suppress("DuplicatedCode")
    fun getWebViewHost(): AgentWeb? {
        // Null when the fragment is gone or is not a BaseWebViewFragment.
        return (fragment as? BaseWebViewFragment<*, *>)?.getAgent()
    }

    @Suppress("DuplicatedCode")
    fun getTbsWebView(): WebView? {
        return (fragment as? BaseTbsWebViewFragment<*, *>)?.webView
    }

    /** H5 关闭窗口 */
    @JavascriptInterface
    @Suppress("TailLambda", "ObjectLiteralToLambda")
    fun closeWindow() {
        if (!"sampleflavorProd".contains("Prod")) {
            // Launched on the lifecycle scope so the toast runs on the main thread and is dropped
            // once the activity is destroyed.
            compatActivity?.lifecycleScope?.launch {
                ToastUtils.show("closeWindow事件")
            }
        }
    }

    /**
     * 拉卡拉支付
     */
    @JavascriptInterface
    @Suppress("TailLambda", "ObjectLiteralToLambda")
    fun jumpAlipay(prePayTn: String?) {
        if (prePayTn.isNullOrEmpty()) return
        val uri = Uri.parse(prePayTn)
        compatActivity?.run {
            try {
                // BROWSABLE limits matches to activities that accept links opened from a browser;
                // if none exists, the exception is swallowed.
                startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
            } catch (e: ActivityNotFoundException) {
                // no app opens this payment link
            }
        }
        // Logged even when there is no activity or no app opened the link.
        Logger.i(LOG_TAG, "lakala-jumpAlipay prePayTn: $uri")
        if (!"sampleflavorProd".contains("Prod")) {
            compatActivity?.lifecycleScope?.launch {
                ToastUtils.show("跳转拉卡拉支付宝小程序支付")
            }
        }
    }

    /**
     * 微信跳转小程序
     */
    @JavascriptInterface
    @Suppress("TailLambda", "ObjectLiteralToLambda")
    fun jumpWxApplet(userName: String, path: String, universalLink: String, miniprogramType: Int) {
        // Uses the application context, so this works even after the fragment is gone.
        val msgApi = WXAPIFactory.createWXAPI(MainApplication.appContext, "WECHAT_APP_ID_PLACEHOLDER")
        if (msgApi.isWXAppInstalled) {
            val req = WXLaunchMiniProgram.Req()
            req.userName = userName// 填写微信小程序原始id
            req.path = path// 拉起小程序页面的可带参路径，不填默认拉起小程序首页
            req.miniprogramType = miniprogramType // 可选打开 开发版，体验版和正式版
            msgApi.sendReq(req)
        } else {
            if (!"sampleflavorProd".contains("Prod")) {
                compatActivity?.lifecycleScope?.launch {
                    ToastUtils.show("没有检测到安装微信")
                }
            }
        }
    }

    companion object {

        const val LOG_TAG = "WebJsBridge ==>"
    }

}
