/*
 * Bridges a web page's JavaScript to native features: the methods marked @JavascriptInterface are
 * the entry points the page calls, and many hand their UI-bound part to a coroutine on the host
 * activity's lifecycleScope, where the private *Coroutine helpers finish it. The bridge holds its
 * fragment weakly and reaches the page again through either an AgentWeb controller or a TBS
 * WebView, depending on the fragment type. QR scanning runs through three result launchers
 * registered at construction, and each is opened only from a camera permission grant. WeChat
 * sharing, payment and mini-program calls go through the WeChat open SDK, while Alipay calls open
 * a URL intent.
 */
package app.jsbridge

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.util.Base64
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.auth.TagHolder
import app.core.MainApplication
import app.dialog.WeChatAuthDialog
import app.cydalix.ActivityStack
import app.cydalix.SpUtils
import app.cydalix.ClickUtils
import app.cydalix.EventBusUtils
import app.cydalix.ImageSaver
import app.cydalix.JsonUtils
import app.cydalix.Logger
import app.cydalix.TextStyler
import app.cydalix.ToastUtils
import app.cydalix.WeChatShareChecker
import app.permission.PermissionRequester
import app.rationale.PermissionRationale
import app.resources.ColorResolver
import app.resources.ResourceUtils
import com.just.agentweb.AgentWeb
import cn.jpush.android.api.JPushInterface
import com.google.gson.reflect.TypeToken
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.bean.MessageEvent
import com.norvovia.R
import com.norvovia.bean.H52QuavomexPageUIBean
import com.norvovia.bean.H5ShareImage2WeChatBean
import com.norvovia.bean.H5ShareUrl2WeChatBean
import com.norvovia.bean.JsGo2AgentCenterBean
import com.norvovia.bean.MerchantTransferDataBean
import com.norvovia.ui.HomeActivity
import com.norvovia.ui.web.BaseWebViewFragment
import com.norvovia.ui.web.tbs.BaseTbsWebViewFragment
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.JPushNotificationUtils
import com.norvovia.utils.StatusBarUtil
import com.norvovia.utils.TeenModeManager
import com.norvovia.utils.WebViewConfig
import com.norvovia.utils.deleteLocalStorageKey
import com.norvovia.viewmodel.BaseWebViewViewModel
import vzan.live.chuan_shan_jia.fragments.QuavomexPageActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * One instance serves one fragment. Because it registers activity-result launchers in its
 * constructor, it must be created before that fragment reaches the CREATED state, since the
 * AndroidX Fragment API throws otherwise.
 */
class NewAndroidInterface(fragment: Fragment) {
    companion object {
        const val TAG = "NewAndroidInterface ==>"
    }

    /**
     * Weak so that the bridge, which the WebView keeps alive, does not keep a destroyed fragment
     * in memory; every accessor below returns null once it is cleared.
     */
    private val mFragmentRef = WeakReference(fragment)
    /**
     * Resolved on first read and then kept, so the activity seen is the one the fragment had at
     * that moment; if the fragment had no activity yet, null is cached for good.
     */
    private val mActivityLazy = lazy { getCurrentActivity() }
    /**
     * Plain QR scan: the result goes either to the agent page or back to the page's
     * scanQRCodeCallback.
     */
    private val mScanLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onScanResultCallback(result)
    }
    /**
     * Scan used for binding: the result is handed to the view model's bindLive.
     */
    private val mScanBindLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onScanBindResultCallback(result)
    }
    /**
     * Scan for topics: the result goes to the view model's getCommandRecognize.
     */
    private val mScanTopicLauncher = fragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onScanTopicResultCallback(result)
    }
    /**
     * Built on first use. A null returned because the activity was finishing is kept by the lazy,
     * so later reads also see null.
     */
    private val mWeChatAPILazy = lazy {
        createWeChatApi()
    }

    fun getFragment(): Fragment? = mFragmentRef.get()

    private fun getCurrentActivity(): FragmentActivity? = getFragment()?.activity

    private val activity: FragmentActivity?
        get() = mActivityLazy.value

    val mWeChatAPI: IWXAPI?
        get() = mWeChatAPILazy.value

    /**
     * Non-null only when the fragment is a BaseTbsWebViewFragment. webViewController covers the
     * BaseWebViewFragment case, and the methods below try both, so either page host receives the
     * call.
     */
    val webView: WebView?
        get() = (getFragment() as? BaseTbsWebViewFragment<*, *>)?.webView

    /**
     * ViewModelProvider keyed on the fragment hands back the same instance on each read, so state
     * set by one bridge call is seen by the next.
     */
    val viewModel: BaseWebViewViewModel?
        get() = getFragment()?.let { frag ->
            ViewModelProvider(frag)[BaseWebViewViewModel::class.java]
        }

    val webViewController: AgentWeb?
        get() = (getFragment() as? BaseWebViewFragment<*, *>)?.agent

    /**
     * Does nothing when the scanner returned no data or no scan_result extra, for example when the
     * user backed out.
     */
    private fun onScanBindResultCallback(result: ActivityResult) {
        val scanResult = result.data?.getStringExtra("scan_result") ?: return
        Logger.d(TAG, "mScanBindLauncher $scanResult")
        viewModel?.bindLive(scanResult)
    }

    /**
     * Scanned text containing agent/agentBind opens the agent page with the stored encrypted id;
     * any other text is sent to the page. For example, a code whose text is abc"def reaches
     * JavaScript as scanQRCodeCallback("abc\"def").
     */
    private fun onScanResultCallback(result: ActivityResult) {
        val scanResult = result.data?.getStringExtra("scan_result") ?: return
        Logger.d(TAG, "mScanLauncher1 $scanResult")
        try {
            Logger.d(TAG, "mScanLauncher2 $scanResult")
            // The upload is wrapped so that a logging failure cannot stop the result from being
            // handled below.
            LogUploadInfoUtils.uploadInfo(
                7009,
                "0",
                0,
                "&view=StoreActivity&type=REQUEST_RESULT_VERIFICATION_CODE: $result"
            )
        } catch (e: Exception) {
            Logger.i(TAG, "mScanLauncher3 error = ${e.message}")
        }
        when {
            scanResult.contains("agent/agentBind") -> {
                Logger.d(TAG, "mScanLauncher4 $scanResult")
                activity?.let { activity ->
                    IntentUtils.startAgentActivity(activity, scanResult, SpUtils.getEncryId())
                }
            }

            else -> {
                Logger.d(TAG, "mScanLauncher5 $scanResult")
                // Sends the text through AgentWeb's JS entrance; the evaluateJavascript call that
                // follows covers the TBS WebView host, and each is skipped when its accessor is
                // null.
                webViewController?.getJsAccessEntrace()?.quickCallJs("scanQRCodeCallback", scanResult)
                // 扫码内容作为 JS 字符串字面量传入，避免引号等字符破坏脚本
                webView?.evaluateJavascript(
                    "javascript:scanQRCodeCallback(${JSONObject.quote(scanResult)})",
                    null
                )
            }
        }
    }

    /**
     * Follows the same empty-result rule as the other scan callbacks.
     */
    private fun onScanTopicResultCallback(result: ActivityResult) {
        val scanResult = result.data?.getStringExtra("scan_result") ?: return
        Logger.d(TAG, "mScanTopicLauncher $scanResult")
        viewModel?.getCommandRecognize(scanResult)
    }

    private fun createWeChatApi(): IWXAPI? {
        // A null returned here is cached by mWeChatAPILazy.
        if (activity?.isFinishing == true) return null
        Logger.d(TAG, "mWeChatAPI")
        return WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true)
    }

    /** writePermission 授权结果回调. */
    private fun onSaveImageBase64Permission(
        data: String?,
        activity: FragmentActivity,
        list: MutableList<String>,
        allGranted: Boolean
    ): Unit? {
        // A denied permission ends the flow with no message.
        if (!allGranted)
            return null

        // 申请成功，可以放心操作该权限相关操作.
        if (data != null)    //参数是base64 字符串
            // Decoding or writing errors are caught and shown as a toast with the exception text,
            // instead of propagating into the permission requester.
            try {
                ImageSaver.saveBase64Image(activity, data)
            } catch (e: Exception) {
                ToastUtils.show("图片数据异常$e")
            }
        else {
            ToastUtils.show("图片数据异常")
        }
        return null
    }

    /**
     * Callback for saveImageUrl's storage permission request; a null url is ignored silently. It
     * reads the cached activity with !!, so it depends on that activity having been resolved.
     */
    private fun onSaveImageUrlPermission(data: String?, list: List<String>, allGranted: Boolean): Unit? {
        if (!allGranted) {
            return null
        }
        // 申请成功，可以放心操作该权限相关操作.
        if (data != null) {
            ImageSaver.saveImageFromUrl(activity!!, data)
        }
        return null
    }

    /** camera 授权结果回调. */
    private fun onCameraPermissionGranted(
        activity: FragmentActivity,
        list: MutableList<String>,
        allGranted: Boolean
    ): Unit? {
        // On grant this opens mScanLauncher, whose result is routed by onScanResultCallback.
        if (!allGranted)
            return null

        // 申请成功，可以放心操作该权限相关操作...
        mScanLauncher.launch(IntentUtils.startQRCodeScan(activity))
        return null
    }

    private fun onScanPermissionGranted(
        activity: FragmentActivity,
        list: MutableList<String>,
        allGranted: Boolean
    ): Unit? {
        if (!allGranted) {
            return null
        }
        // Launches the binding scanner; its result arrives in onScanBindResultCallback.
        mScanBindLauncher.launch(IntentUtils.startQRCodeScan(activity))
        return null
    }

    /**
     * Colours the first occurrence of text inside the authorization tip string. For example, if
     * text is two characters long and first appears at index 4, the span runs from 4 to 6.
     */
    private fun buildHighlightText(text: String, color: Int): SpannableStringBuilder {
        val content = ResourceUtils.getString(R.string.h5_wechat_authorization_tip_content)
        val builder = SpannableStringBuilder(content)
        // When text is absent, indexOf gives -1 and both start and end fall back to 0, so an empty
        // span is set and the tip shows uncoloured.
        val start = content.indexOf(text).let { if (it < 0) 0 else it }
        val end = content.indexOf(text).let { if (it >= 0) it + text.length else 0 }
        TextStyler.setColorSpan(builder, color, start, end)
        return builder
    }

    /**
     * Forces the lazy at once, so the caller gets the built text immediately.
     */
    private fun getLazyHighlightText(lazy: Lazy<SpannableStringBuilder>): SpannableStringBuilder = lazy.value

    /**
     * Entry point for the plain QR scan: it asks for the camera, then onCameraPermissionGranted
     * opens the scanner. It returns without asking when the fragment has no activity.
     */
    fun requestCameraPermission() {
        Logger.d(TAG, "getJurisdiction")
        val currentActivity = activity ?: return
        PermissionRequester.with(currentActivity).permissions(arrayOf(Manifest.permission.CAMERA))
            .interceptor(PermissionRationale(R.string.base_web_scan_permission_request))
            .request { list, allGranted ->
                onCameraPermissionGranted(currentActivity, list, allGranted)
            }
    }

    @JavascriptInterface
    fun Go2AgentCenter(text: String?) {
        Logger.d(TAG, "Go2AgentCenter text = $text")
        if (text.isNullOrEmpty()) return
        // Malformed JSON yields null rather than an exception, and the encryptedUid check below
        // then ends the call.
        val bean = try {
            val type = object : TypeToken<JsGo2AgentCenterBean>() {}.type
            JsonUtils.getGson().fromJson<JsGo2AgentCenterBean>(text, type)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // For example, {"encryptedUid":""} or unparseable text returns here, while
        // {"encryptedUid":"u1"} stores u1 and opens the agent center with it.
        if (bean?.encryptedUid.isNullOrEmpty()) return
        SpUtils.saveAgentEncryId(bean?.encryptedUid)
        // If the activity is destroyed first, lifecycleScope cancels the launched work.
        activity?.lifecycleScope?.launch { go2AgentCenterCoroutine(bean, activity!!) }
    }

    @JavascriptInterface
    fun addCustomCookies(text: String?) {
        SpUtils.addCustomCookies(text)
    }

    @JavascriptInterface
    fun appLog(msg: String?) {
        Logger.d(TAG, "appLog msg = $msg")
    }

    /**
     * Invalid JSON returns without doing anything. A valid message leads, on the main thread, to a
     * synthetic tap at fixed coordinates (-10, -10) on the web view, an upload of the event and a
     * call to the page's _clickFirstPlay through both page hosts.
     */
    @JavascriptInterface
    fun appclickEvent(msg: String?) {
        Logger.d(TAG, "appclickEvent msg = $msg")
        msg?.let {
            val jsonObject = try { JSONObject(it) } catch (e: JSONException) { return }
            val x = jsonObject.optString("x")
            val y = jsonObject.optString("y")
            activity?.lifecycleScope?.launch {
                simulateClick(-10.0f, -10.0f)
                Logger.i("H5Log", "_clickFirstPlay")
                try {
                    LogUploadInfoUtils.uploadInfo(
                        7100,
                        "0",
                        0,
                        "&event=_clickFirstPlay"
                    )
                } catch (e: Exception) {
                }
                webViewController?.getJsAccessEntrace()?.quickCallJs("_clickFirstPlay")
                webView?.evaluateJavascript("javascript:_clickFirstPlay()", null)
            }
        }
    }

    /**
     * Clears the login traces on both sides and closes the screen: the stored agent id is blanked,
     * the Authorization key is removed from the page's localStorage through whichever host is
     * present, an event is posted and the activity finishes.
     */
    @JavascriptInterface
    fun cleanEncryptedUid() {
        Logger.d(TAG, "cleanEncryptedUid")
        // This is a fresh scope on the main dispatcher, not tied to any lifecycle, so the cleanup
        // is not cancelled with the fragment; when the fragment reference is cleared, the web view
        // steps are skipped.
        CoroutineScope(Dispatchers.Main).launch {
            SpUtils.saveAgentEncryId("")
            webViewController?.getWebCreator()?.getWebView()?.let {
                it.deleteLocalStorageKey("Authorization")
            }
            webView?.evaluateJavascript("localStorage.removeItem('Authorization');", null)
            EventBusUtils.post(MessageEvent(655366, null))
            activity?.finish()
        }
    }

    /**
     * Uses the application context, so copying does not need the fragment's activity. Empty text
     * is refused with a toast.
     */
    @JavascriptInterface
    fun copyText(text: String?) {
        Logger.d(TAG, "copyText text = $text")
        if (text.isNullOrEmpty()) {
            ToastUtils.show("无内容可复制")
            return
        }
        try {
            // A failing cast yields null and the unavailable message. The catch blocks below map
            // SecurityException, IllegalStateException and anything else to distinct toasts.
            val clipboard = MainApplication.appContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (clipboard == null) {
                ToastUtils.show("复制失败：剪贴板服务不可用")
                return
            }
            val clip = ClipData.newPlainText("Copied Text", text)
            clipboard.setPrimaryClip(clip)
            ToastUtils.show("复制成功.")
        } catch (e: SecurityException) {
            Logger.i(TAG, "copyText SecurityException text = $text e = ${e.message}")
            ToastUtils.show("复制失败：权限不足")
        } catch (e: IllegalStateException) {
            Logger.i(TAG, "copyText IllegalStateException text = $text e = ${e.message}")
            ToastUtils.show("复制失败：剪贴板状态异常")
        } catch (e: Exception) {
            Logger.i(TAG, "copyText Exception text = $text e = ${e.message}")
            ToastUtils.show("复制失败，请稍后重试")
        }
    }

    /**
     * Accepts either bare Base64 or a data URL. Decoding and sending run on the IO dispatcher.
     */
    @JavascriptInterface
    fun doShareBase64Image2WeChat(base64: String?) {
        Logger.d(TAG, "doShareBase64Image2WeChat base64 = $base64")
        if (base64.isNullOrEmpty()) {
            ToastUtils.show("图片为空")
            return
        }
        activity?.lifecycleScope?.launch(Dispatchers.IO) {
            shareBase64Image2WeChatCoroutine(base64)
        }
    }

    @JavascriptInterface
    fun doShareImage2WeChat(json: String?) {
        Logger.d(TAG, "doShareImage2WeChat json = $json")
        val bean = try {
            val type = object : TypeToken<H5ShareImage2WeChatBean>() {}.type
            JsonUtils.getGson().fromJson<H5ShareImage2WeChatBean>(json ?: "", type)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // This check covers both a missing field and a failed parse, since a null bean also makes
        // the safe-call chain null. After it the bean is known to be non-null, which the !! below
        // relies on.
        if (bean?.imageUrl.isNullOrEmpty()) {
            ToastUtils.show("图片链接为空")
            return
        }
        activity?.lifecycleScope?.launch {
            shareImage2WeChatCoroutine(bean!!)
        }
    }

    @JavascriptInterface
    fun doShareUrl2WeChat(json: String?) {
        Logger.d(TAG, "doShareUrl2WeChat json = $json")
        val bean = try {
            val type = object : TypeToken<H5ShareUrl2WeChatBean>() {}.type
            JsonUtils.getGson().fromJson<H5ShareUrl2WeChatBean>(json ?: "", type)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // A null json becomes "", which Gson parses to null, so it is caught here together with an
        // empty url.
        if (bean == null || bean.url.isNullOrEmpty()) {
            ToastUtils.show("链接为空")
            return
        }
        activity?.lifecycleScope?.launch {
            shareUrl2WeChatCoroutine(bean)
        }
    }

    /**
     * Returns the stored cookie JSON; any read failure answers an empty JSON object instead of
     * throwing into the page.
     */
    @JavascriptInterface
    fun getCustomCookies(): String {
        Logger.d(TAG, "getCustomCookies")
        return try {
            val cookies = SpUtils.customCookiesJson
            Logger.d(TAG, "getCustomCookies result length = ${cookies.length}")
            cookies
        } catch (e: Exception) {
            Logger.i(TAG, "getCustomCookies 失败 e = ${e.message}")
            "{}"
        }
    }

    /**
     * Reads the platform's navigation_bar_height dimension and converts it to dp. getIdentifier
     * returns 0 when the name is unknown, so the height then stays 0; any exception also gives 0.
     */
    @JavascriptInterface
    fun getNavigationBarHeight(): Int {
        return try {
            val context = MainApplication.appContext
            val resources = context.resources
            val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            val height = if (resourceId > 0) {
                resources.getDimensionPixelSize(resourceId)
            } else 0
            Logger.d(TAG, "getNavigationBarHeight height = $height")
            StatusBarUtil.pxToDp(context, height)
        } catch (e: Exception) {
            Logger.i(TAG, "getNavigationBarHeight err = ${e.message}")
            e.printStackTrace()
            0
        }
    }

    /**
     * Returns the status-bar height in dp, measured from the activity. With no activity or on an
     * exception it answers 35.
     */
    @JavascriptInterface
    fun getStatusBarHeight(): Int {
        Logger.d(TAG, "getStatusBarHeight")
        val pxHeight =
            WebViewConfig.dp2px(MainApplication.appContext, 35f)
        Logger.d(TAG, "getStatusBarHeight pxHeight = $pxHeight")
        val height = try {
            activity?.let {
                StatusBarUtil.pxToDp(MainApplication.appContext, StatusBarUtil.getStatusBarHeight(it))
            } ?: 35
        } catch (e: Exception) {
            35
        }
        Logger.d(TAG, "getStatusBarHeight height = $height")
        return height
    }

    /**
     * Brings the home screen to its short-play tab; see go2watchShortPlayCoroutine.
     */
    @JavascriptInterface
    fun go2watchShortPlay() {
        Logger.d(TAG, "go2watchShortPlay")
        activity?.lifecycleScope?.launch {
            go2watchShortPlayCoroutine(activity!!)
        }
    }

    @JavascriptInterface
    fun goBack() {
        Logger.d(TAG, "goBack")
        activity?.lifecycleScope?.launch {
            activity?.let { frag ->
                val fm = frag.supportFragmentManager
                // With two or more fragments on the back stack the top one is popped; with one or
                // none the activity finishes. For example, a count of 2 pops and a count of 1
                // finishes.
                if (fm.backStackEntryCount > 1) fm.popBackStack() else activity?.finish()
            }
        }
    }

    @JavascriptInterface
    fun goToAppNotificationSettings() {
        JPushInterface.goToAppNotificationSettings(MainApplication.appContext)
    }

    /**
     * Passes on WeChatShareChecker's answer; JavaScript receives a boolean.
     */
    @JavascriptInterface
    fun isCanShareWeChat(): Boolean {
        val result = WeChatShareChecker.canShare()
        Logger.d(TAG, "isCanShareWeChat result = $result")
        return result
    }

    /**
     * Answers 1 or 0 rather than a boolean for the page.
     */
    @JavascriptInterface
    fun isNotificationEnabled(): Int {
        val enabled = JPushNotificationUtils.isOrderJPushChannelEnable(MainApplication.appContext)
        return if (enabled) 1 else 0
    }

    @JavascriptInterface
    fun jumpToAgentAction(url: String?) {
        Logger.d(TAG, "jumpToAgentAction url = $url")
        activity?.lifecycleScope?.launch {
            jumpToAgentActionCoroutine(url, activity!!)
        }
    }

    @JavascriptInterface
    fun jumpToAgentApplyAction(url: String?) {
        Logger.d(TAG, "jumpToAgentApplyAction url = $url")
        activity?.lifecycleScope?.launch {
            jumpToAgentApplyActionCoroutine(url, activity!!)
        }
    }

    /**
     * Opens an Alipay payment link after making it return to this app. If Alipay is missing, a
     * download page opens in the app's H5 activity and a toast is shown on the main thread.
     */
    @JavascriptInterface
    fun jumpToAliPayByMiniProgram(prePayTn: String?) {
        Logger.d(TAG, "jumpToAliPayByMiniProgram prePayTn = $prePayTn")
        if (prePayTn.isNullOrEmpty()) return
        if (!WebViewConfig.isAlipayInstalled(MainApplication.appContext)) {
            activity?.let {
                IntentUtils.startH5TopicLiveActivity(it, "https://d.alipay.com")
            }
            CoroutineScope(Dispatchers.Main).launch {
                jumpToAliPayNotInstalledCoroutine()
            }
            return
        }
        val finalPrePayTn = if (prePayTn.contains("&thirdPartSchema=")) {
            prePayTn.replace("&thirdPartSchema=", "&thirdPartSchema=exampleapp://")
        } else {
            "$prePayTn&thirdPartSchema=exampleapp://"
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalPrePayTn))
        activity?.startActivity(intent)
        Logger.d(TAG, "jumpToAliPayByMiniProgram prePayTn: $finalPrePayTn")
    }

    /**
     * Follows the same flow as jumpToAliPayByMiniProgram, but the input is JSON with prePayTn and
     * orderId; invalid JSON or an empty prePayTn returns without effect.
     */
    @SuppressLint("UnsafeImplicitIntentLaunch")
    @JavascriptInterface
    fun jumpToAliPayByMiniProgramExt(params: String?) {
        Logger.d(TAG, "jumpToAliPayByMiniProgramExt params = $params")
        params?.let {
            val jsonObj = try { JSONObject(it) } catch (e: JSONException) { return }
            val prePayTn = jsonObj.optString("prePayTn")
            val orderId = jsonObj.optString("orderId")
            // optString gives an empty string for a missing key, so a missing prePayTn also stops
            // here.
            if (prePayTn.isNullOrEmpty()) return
            if (!WebViewConfig.isAlipayInstalled(MainApplication.appContext)) {
                activity?.let { act ->
                    IntentUtils.startH5TopicLiveActivity(act, "https://d.alipay.com")
                }
                CoroutineScope(Dispatchers.Main).launch {
                    jumpToAliPayByMiniProgramExtNotInstalledCoroutine()
                }
                return
            }
            // The order id is stored only once Alipay is known to be installed, just before the
            // payment link is opened.
            WebViewConfig.orderId = orderId
            val finalPrePayTn = if (prePayTn.contains("&thirdPartSchema=")) {
                prePayTn.replace("&thirdPartSchema=", "&thirdPartSchema=exampleapp://")
            } else {
                "$prePayTn&thirdPartSchema=exampleapp://"
            }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalPrePayTn))
            activity?.startActivity(intent)
            Logger.d(TAG, "jumpToAliPayByMiniProgramExt orderId: $orderId, prePayTn: $finalPrePayTn")
        }
    }

    /**
     * Opens a WeChat mini program from the JSON fields. miniprogramType defaults to 0 when
     * missing, and orderId is stored in WebViewConfig before the request. A fresh API object is
     * built from the application context rather than from mWeChatAPI, so this does not need an
     * activity.
     */
    @JavascriptInterface
    fun jumpToMiniProgramPay(params: String?) {
        Logger.d(TAG, "jumpToMiniProgramPay params = $params")
        params?.let {
            val jsonObj = try { JSONObject(it) } catch (e: JSONException) { return }
            val username = jsonObj.optString("username")
            val path = jsonObj.optString("path")
            val miniprogramType = jsonObj.optInt("miniprogramType", 0)
            val orderId = jsonObj.optString("orderId")
            WebViewConfig.orderId = orderId
            val api = WXAPIFactory.createWXAPI(MainApplication.appContext, "YOUR_WECHAT_APP_ID")
            val req = WXLaunchMiniProgram.Req().apply {
                this.userName = username
                this.path = path
                this.miniprogramType = miniprogramType
                this.extData = ""
            }
            api.sendReq(req)
        }
    }

    @JavascriptInterface
    fun logoutApp() {
        Logger.d(TAG, "logoutApp")
        activity?.let { IntentUtils.logout(it) }
    }

    /**
     * Builds a WeChat Pay request from the page's lowercase JSON keys (appid, partnerid, prepayid,
     * package, noncestr, timestamp, paysign); missing keys become empty strings through optString.
     */
    @JavascriptInterface
    fun nativeWeChatPay(params: String?) {
        Logger.d(TAG, "nativeWeChatPay params = $params")
        params?.let {
            val jsonObj = try { JSONObject(it) } catch (e: JSONException) { return }
            val api = WXAPIFactory.createWXAPI(MainApplication.appContext, "YOUR_WECHAT_APP_ID")
            // Without the WeChat app installed, a toast is shown and nothing is sent.
            if (!api.isWXAppInstalled) {
                ToastUtils.show("您还未安装微信客户端")
                return
            }
            val payReq = PayReq().apply {
                appId = jsonObj.optString("appid")
                partnerId = jsonObj.optString("partnerid")
                prepayId = jsonObj.optString("prepayid")
                packageValue = jsonObj.optString("package")
                nonceStr = jsonObj.optString("noncestr")
                timeStamp = jsonObj.optString("timestamp")
                sign = jsonObj.optString("paysign")
            }
            // Stored before sendReq, so it is already set when the payment request leaves the app.
            WebViewConfig.orderId = jsonObj.optString("orderId")
            Logger.d(TAG, "nativeWeChatPay params = $params , orderId: ${WebViewConfig.orderId}")
            api.sendReq(payReq)
        }
    }

    /**
     * Asks for the camera on the main thread, then onScanPermissionGranted opens the binding
     * scanner.
     */
    @JavascriptInterface
    fun onScanCodeBind() {
        Logger.d(TAG, "onScanCodeBind")
        activity?.lifecycleScope?.launch {
            activity?.let { act ->
                PermissionRequester.with(act)
                    .permissions(arrayOf(Manifest.permission.CAMERA))
                    .interceptor(PermissionRationale(R.string.base_web_scan_permission_request))
                    .request { list, allGranted ->
                        onScanPermissionGranted(act, list, allGranted)
                    }
            }
        }
    }

    /**
     * Delegates to onScanCodeTopicCoroutine, passing this bridge so that the helper can reach
     * mScanTopicLauncher.
     */
    @JavascriptInterface
    fun onScanCodeTopic() {
        Logger.d(TAG, "onScanCodeTopic")
        activity?.lifecycleScope?.launch {
            onScanCodeTopicCoroutine(activity!!, this@NewAndroidInterface)
        }
    }

    /**
     * Triggers the view model's message-setting request from the main thread.
     */
    @JavascriptInterface
    fun onTopicSubscribe() {
        Logger.d(TAG, "onTopicSubscribe")
        activity?.lifecycleScope?.launch {
            viewModel?.getMsgSetting()
        }
    }

    @JavascriptInterface
    fun openBrowser(url: String?) {
        Logger.d(TAG, "openBrowser url = $url")
        // A null url gives an intent with no data. The ActivityNotFoundException catch keeps a
        // link that no app can open from throwing back into the bridge thread.
        val intent = Intent(Intent.ACTION_VIEW, url?.let { Uri.parse(it) })
        try {
            activity?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // no app opens this link
        }
    }

    @JavascriptInterface
    fun phoneCallAction(phoneNumber: String?) {
        Logger.d(TAG, "phoneCallAction phoneNumber = $phoneNumber")
        if (phoneNumber != null) {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
            // startActivity returns Unit, so the safe call is non-null exactly when an activity
            // exists and the dialer was started. A null number or a missing activity both fall
            // through to the empty-number toast.
            if (activity?.startActivity(intent) != null) {
                return
            }
        }
        ToastUtils.show("电话号码不能为空")
    }

    /**
     * Stores the id in two places: as the view model's last command and in SpUtils as the agent
     * id.
     */
    @JavascriptInterface
    fun saveEncryptedUid(encryptedUid: String?) {
        Logger.d(TAG, "saveEncryptedUid encryptedUid = $encryptedUid")
        viewModel?.setLastCommand(encryptedUid)
        SpUtils.saveAgentEncryId(encryptedUid)
    }

    /**
     * Requests write storage; on grant, onSaveImageBase64Permission writes the image. The method
     * is annotated for API 26 and above.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @JavascriptInterface
    fun saveImageBase64(data: String?) {
        Logger.d(TAG, "saveImageBase64 data = $data")
        activity?.let { act ->
            PermissionRequester.with(act)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .interceptor(PermissionRationale(R.string.writePermission_permission_request))
                .request { list, allGranted ->
                    onSaveImageBase64Permission(data, act, list, allGranted)
                }
        }
    }

    /**
     * Uses the same permission flow as saveImageBase64, but saves from a URL through
     * onSaveImageUrlPermission.
     */
    @JavascriptInterface
    fun saveImageUrl(url: String?) {
        Logger.d(TAG, "saveImageUrl url = $url")
        activity?.let { act ->
            PermissionRequester.with(act)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .interceptor(PermissionRationale(R.string.writePermission_permission_request))
                .request { list, allGranted ->
                    onSaveImageUrlPermission(url, list, allGranted)
                }
        }
    }

    @JavascriptInterface
    fun saveZbid() {
        Logger.d(TAG, "saveZbid")
    }

    @JavascriptInterface
    fun scanQrCode() {
        Logger.d(TAG, "scanQrCode")
        // Moves to the main thread through the fragment's scope before asking for the camera; see
        // requestCameraPermission.
        getFragment()?.lifecycleScope?.launch(Dispatchers.Main) {
            requestCameraPermission()
        }
    }

    @JavascriptInterface
    fun startTopicLivePage(topicUrl: String?) {
        // Refused with a toast when TeenModeManager reports topic mode; otherwise a null url or a
        // missing activity does nothing.
        if (TeenModeManager.isTopicShow()) {
            ToastUtils.show("当前处于青少年模式下，请勿查看敏感内容")
            return
        }
        Logger.d(TAG, "startTopicLivePage topicUrl = $topicUrl")
        activity?.let {
            topicUrl?.let { url ->
                IntentUtils.startH5TopicLiveActivity(it, url)
            }
        }
    }

    @JavascriptInterface
    fun switchAccount(data: String?) {
        // Logs only the length of data, not its content. Invalid JSON returns, and a missing
        // cookieVal field passes an empty string to onAccountChanged.
        Logger.d(TAG, "switchAccount data length = ${data?.length}")
        data?.let {
            val jsonObj = try { JSONObject(it) } catch (e: JSONException) { return }
            val cookieVal = jsonObj.optString("cookieVal")
            getFragment()?.lifecycleScope?.launch { viewModel?.onAccountChanged(cookieVal) }
        }
    }

    @JavascriptInterface
    fun toQuavomexUIPage(json: String?) {
        Logger.d(TAG, "toQuavomexUIPage json = $json")
        if (json.isNullOrEmpty()) return
        // The fast-click guard runs before parsing, so repeated taps are dropped early. A parse
        // failure still proceeds with a null bean, which opens the page with a null pageName.
        if (ClickUtils.isFastClick()) return
        val bean = try {
            val type = object : TypeToken<H52QuavomexPageUIBean>() {}.type
            JsonUtils.getGson().fromJson<H52QuavomexPageUIBean>(json, type)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        activity?.lifecycleScope?.launch {
            toQuavomexUIPageCoroutine(bean, activity!!)
        }
    }

    @JavascriptInterface
    fun toWebChatMiniProgram(params: String?) {
        // Like jumpToMiniProgramPay, but it forwards extData from the page and stores no order id.
        Logger.d(TAG, "jumpToMiniProgramPay params = $params")
        params?.let {
            val jsonObj = try { JSONObject(it) } catch (e: JSONException) { return }
            val username = jsonObj.optString("username")
            val path = jsonObj.optString("path")
            val extData = jsonObj.optString("extData")
            val miniprogramType = jsonObj.optInt("miniprogramType", 0)
            val api = WXAPIFactory.createWXAPI(MainApplication.appContext, "YOUR_WECHAT_APP_ID")
            val req = WXLaunchMiniProgram.Req().apply {
                this.userName = username
                this.path = path
                this.miniprogramType = miniprogramType
                this.extData = extData
            }
            api.sendReq(req)
        }
    }

    @JavascriptInterface
    fun wxAuthFn() {
        Logger.d(TAG, "wxAuthFn")
        // Fast clicks are ignored. It then builds the tip with its highlighted phrase, shows the
        // confirmation dialog, and asks the fragment to start WeChat authorization when the
        // fragment implements TagHolder.
        if (ClickUtils.isFastClick()) return
        activity?.lifecycleScope?.launch {
            val tip = ResourceUtils.getString(R.string.h5_wechat_authorization_tip_content_highlight)
            val color = ColorResolver.getColor(R.color.login_phone_wechat_authorization_tip_content_highlight_text_color)
            // The lazy is forced right away by getLazyHighlightText on the next line.
            val content = lazy { buildHighlightText(tip, color) }
            val contentStr = getLazyHighlightText(content)
            WeChatAuthDialog.confirmAuthorization(contentStr)
            (getFragment() as? TagHolder)?.requestWeChatAuth("")
        }
    }

    /**
     * Opens WeChat's merchant-transfer business view. A finishing activity, a missing mchId or a
     * WeChat version that is too old each end the call, the last two with a toast.
     */
    @JavascriptInterface
    fun wxNativeBridge(msg: String?) {
        Logger.d(TAG, "wxNativeBridge msg = $msg")
        if (activity?.isFinishing == true) return
        val dataBean = try {
            val type = object : TypeToken<MerchantTransferDataBean>() {}.type
            JsonUtils.getGson().fromJson<MerchantTransferDataBean>(msg ?: "", type)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (dataBean?.getMchId().isNullOrEmpty()) {
            ToastUtils.show("操作失败,mchId为空！")
            return
        }
        // A null API, which occurs when the activity was finishing at first use, counts as version
        // 0 and fails the check below.
        val wxAppSdkVersion = mWeChatAPI?.getWXAppSupportAPI() ?: 0
        // The threshold is compared directly against the value from getWXAppSupportAPI.
        if (wxAppSdkVersion < 620889344) {
            ToastUtils.show("微信版本过低！")
            return
        }
        mWeChatAPI?.let { api ->
            val openReq = WXOpenBusinessView.Req().apply {
                businessType = "requestMerchantTransfer"
                // The query reads mchId=<id>&appId=<id>&package=<encoded>. Only the package value
                // is URL-encoded, so any & or = characters it contains cannot split the query.
                val sb = StringBuilder()
                sb.append("mchId=").append(dataBean?.getMchId())
                sb.append("&appId=").append(dataBean?.getAppId())
                sb.append("&package=").append(Uri.encode(dataBean?.getPackage()))
                query = sb.toString()
            }
            api.sendReq(openReq)
        }
    }

    /**
     * Sends a down event and then an up event at (x, y) to whichever web view host exists, which
     * the view treats as a tap; with no host it returns.
     */
    fun simulateClick(x: Float, y: Float) {
        Logger.d(TAG, "simulateClick x = $x, y = $y")
        val targetView: ViewGroup? = webView ?: webViewController?.getWebCreator()?.getWebView()
        if (targetView == null) return
        // Both events carry the same timestamps, so the tap has zero duration.
        val downTime = SystemClock.uptimeMillis()
        val upTime = SystemClock.uptimeMillis()
        val downEvent = MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_DOWN, x, y, 0)
        val upEvent = MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, x, y, 0)
        Logger.d(TAG, "simulateClick dispatchTouchEvent 开始 x = $x, y = $y")
        targetView.dispatchTouchEvent(downEvent)
        targetView.dispatchTouchEvent(upEvent)
        Logger.d(TAG, "simulateClick dispatchTouchEvent 结束 x = $x, y = $y")
        // The events are recycled after dispatch because MotionEvent.obtain takes them from a
        // pool.
        downEvent.recycle()
        upEvent.recycle()
        Logger.d(TAG, "simulateClick dispatchTouchEvent 完成 x = $x, y = $y")
    }

    // ---- 以下为各 JS 方法在协程中完成的部分 ----

    /** 进入代理中心 */
    private fun go2AgentCenterCoroutine(bean: JsGo2AgentCenterBean?, activity: FragmentActivity) {
        // Builds h5Domain + "agent/center?encryptedUid=" + the Uri-encoded id. For an h5Domain of
        // D/ and an id of a b, the result is D/agent/center?encryptedUid=a%20b. No encrypted id is
        // passed as the third argument.
        val uid = bean?.encryptedUid ?: return
        IntentUtils.startAgentActivity(activity, MainApplication.config.h5Domain + "agent/center?encryptedUid=" + Uri.encode(uid), null)
    }

    /** 分享 base64 图片到微信好友 */
    private fun shareBase64Image2WeChatCoroutine(base64: String) {
        val bytes = try {
            // substringAfter returns the whole string when "base64," is absent, so both
            // data:image/png;base64,AAAA (yielding AAAA) and a bare AAAA decode. Invalid Base64
            // throws IllegalArgumentException, which is caught as null.
            Base64.decode(base64.substringAfter("base64,"), Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            null
        }
        // decodeByteArray returns null for bytes that are not an image, which joins the bad-Base64
        // case under one toast.
        val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (bitmap == null) {
            ToastUtils.show("图片数据异常")
            return
        }
        sendToWeChat(WXMediaMessage(WXImageObject(bitmap)), "img")
    }

    /** 下载图片后分享到微信好友 */
    private suspend fun shareImage2WeChatCoroutine(bean: H5ShareImage2WeChatBean) {
        // Runs the download on the IO dispatcher through downloadBitmap; any failure, including an
        // empty url, becomes null and a toast.
        val bitmap = downloadBitmap(bean.imageUrl)
        if (bitmap == null) {
            ToastUtils.show("图片下载失败")
            return
        }
        sendToWeChat(WXMediaMessage(WXImageObject(bitmap)), "img")
    }

    /** 以网页卡片分享链接到微信好友 */
    private suspend fun shareUrl2WeChatCoroutine(bean: H5ShareUrl2WeChatBean) {
        val message = WXMediaMessage(WXWebpageObject(bean.url)).apply {
            title = bean.title
            description = bean.desc
        }
        // The thumbnail is optional: when thumbUrl is empty or the download fails, the card is
        // sent without it; otherwise it is scaled to 120×120 pixels.
        downloadBitmap(bean.thumbUrl)?.let { message.setThumbImage(Bitmap.createScaledBitmap(it, 120, 120, true)) }
        sendToWeChat(message, "webpage")
    }

    /**
     * The shared exit for all three WeChat shares. It checks installation through the cached API,
     * so a null API also shows the not-installed toast.
     */
    private fun sendToWeChat(message: WXMediaMessage, type: String) {
        val api = mWeChatAPI
        if (api == null || !api.isWXAppInstalled) {
            ToastUtils.show("您还未安装微信客户端")
            return
        }
        api.sendReq(SendMessageToWX.Req().apply {
            // The transaction tag is the type prefix followed by the current epoch milliseconds,
            // for example img plus the millis, so requests made in different milliseconds get
            // different tags.
            transaction = type + System.currentTimeMillis()
            this.message = message
            // WXSceneSession sends to a chat session, not to Moments or favourites.
            scene = SendMessageToWX.Req.WXSceneSession
        })
    }

    private suspend fun downloadBitmap(url: String?): Bitmap? {
        if (url.isNullOrEmpty()) return null
        return withContext(Dispatchers.IO) {
            // A new OkHttpClient is built for each call. runCatching turns malformed URLs, network
            // errors and bodies that are not images into null, and the use block closes the
            // response.
            runCatching {
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
            }.getOrNull()
        }
    }

    /** 切到首页的短剧标签 */
    private fun go2watchShortPlayCoroutine(activity: FragmentActivity) {
        // When HomeActivity is found in ActivityStack, it switches tabs, and the calling screen
        // finishes unless it is the home screen itself, compared by identity; otherwise the home
        // activity is started.
        val home = ActivityStack.findActivity(HomeActivity::class.java) as? HomeActivity
        if (home == null) {
            IntentUtils.startHomeActivity(activity)
            return
        }
        home.switchToShortPlay()
        if (activity !== home) activity.finish()
    }

    /** 打开代理页 */
    private fun jumpToAgentActionCoroutine(url: String?, activity: FragmentActivity) {
        // A null or empty url is ignored; the agent page opens without an id.
        if (url.isNullOrEmpty()) return
        IntentUtils.startAgentActivity(activity, url, null)
    }

    /** 打开代理申请页，带上当前代理的分享码 */
    private fun jumpToAgentApplyActionCoroutine(url: String?, activity: FragmentActivity) {
        // Like jumpToAgentActionCoroutine, but passes the stored agent id as the third argument.
        if (url.isNullOrEmpty()) return
        IntentUtils.startAgentActivity(activity, url, SpUtils.getAgentEncryId())
    }

    /**
     * Runs on the main dispatcher, from the scope created in jumpToAliPayByMiniProgram.
     */
    private fun jumpToAliPayNotInstalledCoroutine() {
        ToastUtils.show("您还未安装支付宝，请先下载安装")
    }

    private fun jumpToAliPayByMiniProgramExtNotInstalledCoroutine() {
        ToastUtils.show("您还未安装支付宝，请先下载安装")
    }

    /** 扫码识别话题：青少年模式下不可用 */
    private fun onScanCodeTopicCoroutine(activity: FragmentActivity, bridge: NewAndroidInterface) {
        // The teen-mode check happens before the permission request, so no prompt is shown in that
        // mode.
        if (TeenModeManager.isTopicShow()) {
            ToastUtils.show("青少年模式下无法使用该功能")
            return
        }
        // Any result other than all-granted is ignored; on grant the topic scanner opens through
        // the bridge passed in.
        PermissionRequester.with(activity)
            .permissions(arrayOf(Manifest.permission.CAMERA))
            .interceptor(PermissionRationale(R.string.base_web_scan_permission_request))
            .request { _, allGranted ->
                if (allGranted) bridge.mScanTopicLauncher.launch(IntentUtils.startQRCodeScan(activity))
            }
    }

    /** 打开短剧的已收藏 / 已解锁页面 */
    private fun toQuavomexUIPageCoroutine(bean: H52QuavomexPageUIBean?, activity: FragmentActivity) {
        // A null bean or pageName is passed on unchanged to QuavomexPageActivity.start.
        QuavomexPageActivity.start(activity, bean?.pageName)
    }
}
