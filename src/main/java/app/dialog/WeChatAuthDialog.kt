/*
 * Asks the user to authorise WeChat login and reports the outcome as a Boolean, either through a
 * callback or by suspending in confirmAuthorization. Confirming sets the shared login-guidance
 * value to 3 and sends a SendAuth request through the WeChat SDK. The SDK's result comes back as
 * an EventBus event, and only while that value is 3 is its code exchanged through AppManager for
 * cookie and token data. The dialog registers with EventBus when built and unregisters on cancel
 * or dismiss. A single Job field holds the in-flight exchange, so a new code or a cancel stops the
 * old one.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import app.core.MainApplication
import app.cydalix.ActivityStack
import app.cydalix.ClickUtils
import app.cydalix.EventBusUtils
import app.cydalix.Logger
import app.cydalix.SpUtils
import app.cydalix.ToastUtils
import app.network.AppManager
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.vellevik.lib_base.AppResources
import com.vellevik.lib_base.bean.MessageEvent
import com.norvovia.databinding.DialogViewWechatAuthorizationBinding
import com.norvovia.utils.ConfigUtils
import com.norvovia.wxapi.WXEntryActivity
import org.greenrobot.eventbus.Subscribe
import ext.ViewUtils
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.ThreadMode

class WeChatAuthDialog(
    activity: Activity,
    private val message: CharSequence,
    private val resultCallback: (Boolean) -> Unit
) : Dialog(activity, AppResources.style.MsgDialogThemeR16) {

    private val binding by lazy {
        DialogViewWechatAuthorizationBinding.inflate(activity.layoutInflater)
    }

    /**
     * Built on first use with the application context and registered before any request; if it is
     * null, sendAuthRequest shows an error toast instead.
     */
    private val wxApi: IWXAPI? by lazy {
        WXAPIFactory.createWXAPI(MainApplication.appContext, "YOUR_WECHAT_APP_ID", true).apply {
            //注册appid
            registerApp("YOUR_WECHAT_APP_ID")
        }
    }
    private var job: Job? = null

    companion object {
        /**
         * Suspends the caller until the dialog's callback fires, building and showing the dialog
         * on the main thread; the !! throws if there is no current activity.
         */
        suspend fun confirmAuthorization(message: CharSequence): Boolean = suspendCoroutine {
            CoroutineScope(Dispatchers.Main).launch {
                WeChatAuthDialog(ActivityStack.currentActivity()!!, message) { result ->
                    it.resume(result)
                }.show()
            }
        }
    }
    init {
        EventBusUtils.register(this)
        setOnCancelListener {
            // Stops a pending code exchange so its result is not applied after the user leaves.
            job?.cancel()
            EventBusUtils.unregister(this)
        }
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setContentView(binding.root)
        bindViews()
    }

    override fun dismiss() {
        super.dismiss()
        EventBusUtils.unregister(this)
    }

    private fun loginWithCode(code: String) {
        ViewUtils.visible(binding.loadingView.root)
        job?.cancel()
        job = CoroutineScope(Dispatchers.Main).launch {
            val response = AppManager.fetchCookieByWxCode(code)
            ViewUtils.gone(binding.loadingView.root)
            // A superseded or cancelled exchange returns here without saving data, closing the
            // dialog or calling back.
            if (this.isActive.not()) return@launch
            response.dataBean?.let {
                // Cookie and token are stored only when the server flags needChangeUserInfo, and
                // the token only when authorization is non-empty.
                if (it.needChangeUserInfo == true) {
                    // 保存相关数据
                    SpUtils.saveCookie(it)
                    if (it.authorization?.isNotEmpty() == true) {
                        SpUtils.saveToken(it.authorization.toString())
                    }
                }
            }
            if (response.isSuccess.not()) {
                ToastUtils.showMsg("msg:${response.msg}")
            }
            // cancel() also reaches the cancel listener, which cancels this job, but nothing after
            // it suspends, so resultCallback still runs with the server's success flag.
            this@WeChatAuthDialog.cancel()
            resultCallback(response.isSuccess)
        }
    }

    private fun bindViews() {
        binding.tvContent.text = message
        binding.tvNo.setOnClickListener {
            // isFastClick drops rapid repeat taps so the negative result is not reported twice.
            if (ClickUtils.isFastClick()) return@setOnClickListener
            resultCallback(false)
            cancel()
        }
        binding.tvYes.setOnClickListener {
            if (ClickUtils.isFastClick()) return@setOnClickListener
            sendAuthRequest()
        }
    }


    /**
     * eventbus 回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent<*>) {
        when (event.code) {
            // The value 3 is set by sendAuthRequest, so auth results from other login flows are
            // ignored here; the event content is used as the authorization code.
            WXEntryActivity.AUTH_RESULT -> {
                //  微信登录回调
                if (ConfigUtils.mWxLoginGuidance.value == 3) {
                    event.content?.let {
                        loginWithCode(it)
                    }
                }
            }

            else -> {
            }
        }
    }

    /**
     * 发送微信授权的信息
     */
    private fun sendAuthRequest() {
        //切换为登录状态
        ConfigUtils.mWxLoginGuidance.value = 3
        // The guidance value is set to 3 before the install check, so it stays 3 even when no
        // request is sent.
        wxApi?.apply {
            //判断设备是否安装微信
            if (!isWXAppInstalled) {
                ToastUtils.show("您还未安装微信客户端")
                return
            }
            //构造SendAuth.Req授权登陆信息
            val req = SendAuth.Req()
            //获取全部信息
            req.scope = "snsapi_userinfo"
            // WeChat returns this state string with its result, and the snsapi_userinfo scope asks
            // for the user's profile as well as login.
            req.state = "app_wx_login"
            //向微信发送请求，调起微信进行scope权限的登陆授权
            val result: Boolean = sendReq(req) { b: Boolean ->
                Logger.log("========onSendFinish=======$b")
            }
            // A false result means WeChat was not opened; the user sees a toast, no callback fires
            // and the dialog stays open.
            if (!result) {
                ToastUtils.show("微信登录sendReq失败")
            }
        } ?: run {
            ToastUtils.show("微信IWXAPI未初始化成功")
        }
    }
}
