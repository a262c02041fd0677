/*
 * Drives the login screen: it picks the login UI style, runs the WeChat authorization and profile
 * lookup, and performs phone, SMS and token logins against the backend. Each network step runs in
 * viewModelScope, shows or hides the base-class loading indicator, and reports results both as
 * direct toasts and through shared flows the screen collects. fetchWeChatAccessToken takes an
 * authorization code and on success calls fetchWeChatUserInfo, which emits the profile on
 * loginInfoFlow; checkNormalUser then either emits it on cookieInfoFlow or finishes with
 * normalUserLogin. Successful logins save the cookie and token through SpUtils before emitting a
 * result.
 */
package com.norvovia.viewmodel

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import app.core.MainApplication
import app.cydalix.CookieUtils
import app.cydalix.JsonUtils
import app.cydalix.Logger
import app.cydalix.ToastUtils
import app.cydalix.SpUtils
import app.network.AppManager
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.SendReqCallback
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.bean.CookieBean
import com.norvovia.bean.LoginInfoEntity
import com.norvovia.bean.LoginUIStyleBean
import com.norvovia.utils.DnsChecker
import com.norvovia.utils.InitResourcesUtils
import com.norvovia.utils.LoginUtils
import java.io.InterruptedIOException
import java.net.SocketException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class LoginViewModel : BaseViewModel() {
    /**
     * Agreement toggle, true by default; only setChecked and isChecked touch it in this class.
     */
    private var checked = true
    private val logTag: String = "LoginViewModel ==>"

    /**
     * Built on first access, which also registers the app with the WeChat SDK; that single
     * instance then serves every startWeChatLogin call.
     */
    private val wxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(MainApplication.appContext, "YOUR_WX_APP_ID", true).apply {
            registerApp("YOUR_WX_APP_ID")
        }
    }
    private var loginInfo: LoginInfoEntity? = null
    /**
     * These are plain MutableSharedFlow with no replay or buffer: emit suspends until every
     * current collector has taken the value, and a value emitted while nothing collects is
     * dropped, so the screen must be collecting before the calls that emit.
     */
    val toastMessages: MutableSharedFlow<String> by lazy { MutableSharedFlow<String>() }
    val loginInfoFlow: MutableSharedFlow<LoginInfoEntity> by lazy { MutableSharedFlow<LoginInfoEntity>() }
    val smsSentFlow: MutableSharedFlow<Boolean> by lazy { MutableSharedFlow<Boolean>() }
    val accountSentFlow: MutableSharedFlow<Boolean> by lazy { MutableSharedFlow<Boolean>() }
    /**
     * Codes emitted here: 1 for a normal user, and from phoneLogin only, 0 for failure, 2 when
     * multiple accounts are allowed, 3 when WeChat quick login is still required.
     */
    val loginResultFlow: MutableSharedFlow<Int> by lazy { MutableSharedFlow<Int>() }
    /**
     * Receives the WeChat profile of a new user when phone checking is not enforced; see
     * checkNormalUser.
     */
    val cookieInfoFlow: MutableSharedFlow<LoginInfoEntity?> by lazy { MutableSharedFlow<LoginInfoEntity?>() }
    private val cookieFlow: MutableSharedFlow<CookieBean> by lazy { MutableSharedFlow<CookieBean>() }
    val cookieState: SharedFlow<CookieBean> by lazy { cookieFlow.asSharedFlow() }

    /**
     * A StateFlow, so it starts at null, keeps only the latest style, skips a value equal to the
     * current one and hands the current value to each new collector of styleState.
     */
    private val styleFlow: MutableStateFlow<LoginUIStyleBean?> by lazy { MutableStateFlow(null) }
    val styleState: SharedFlow<LoginUIStyleBean?> by lazy { styleFlow.asSharedFlow() }

    /**
     * A null token or openid is sent as an empty string. A non-null errcode marks a WeChat-side
     * failure; that or a thrown exception hides the loading, toasts and emits the message, and
     * only a clean reply reaches loginInfoFlow. It also hides the loading left up by
     * fetchWeChatAccessToken.
     */
    fun fetchWeChatUserInfo(access_token: String?, openid: String?) {
        viewModelScope.launch {
            val map = mapOf(
                "access_token" to access_token.orEmpty(),
                "openid" to openid.orEmpty(),
                "lang" to "zh_CN"
            )
            try {
                val userInfoBean = AppManager.fetchWxUserInfo(map)
                if (userInfoBean.errcode != null) {
                    hideLoading()
                    ToastUtils.show("获取用户信息失败：${userInfoBean.errcode},${userInfoBean.errmsg}")
                    this@LoginViewModel.toastMessages.emit("获取用户信息失败：${userInfoBean.errcode},${userInfoBean.errmsg}")
                    return@launch
                } else {
                    hideLoading()
                    this@LoginViewModel.loginInfoFlow.emit(userInfoBean)
                }
            } catch (e: Exception) {
                hideLoading()
                ToastUtils.show("获取用户信息失败：${e}")
                this@LoginViewModel.toastMessages.emit("获取用户信息失败：${e}")
            }
        }
    }

    fun setChecked(checked: Boolean) {
        this.checked = checked
    }

    fun isChecked(): Boolean {
        return checked
    }

    /**
     * Only logs that sending finished; whether the request failed is judged from the return value
     * of sendReq in startWeChatLogin.
     */
    class WxSendReqCallback : SendReqCallback {
        override fun onSendFinish(boolean: Boolean) {
            Logger.print("========onSendFinish=======${boolean}")
        }
    }

    /**
     * Treats the cached new-login flag as three states: true picks the JIGUANG style, false the
     * WeChat style, and null asks the server through refreshNewLoginApi under a loading indicator
     * before applying the matching style.
     */
    fun resolveLoginStyle() {
        val isNewLogin = LoginUtils.isNewLoginFlow.value
        Logger.log("jiguangLoginUIStyleConfig isNewLogin = $isNewLogin")
        if (isNewLogin == true) {
            applyLoginStyle(LoginUIStyleBean.JIGUANGStyle)
            return
        }
        if (isNewLogin == false) {
            applyLoginStyle(LoginUIStyleBean.WeChatStyle)
            return
        }

        showLoading()
        viewModelScope.launch {
            val newLoginFlag = LoginUtils.refreshNewLoginApi()
            applyLoginStyle(if (newLoginFlag) LoginUIStyleBean.JIGUANGStyle else LoginUIStyleBean.WeChatStyle)
            hideLoading()
        }
    }

    /**
     * Binds a WeChat profile to a session: the profile goes as JSON under userinfo, phone and code
     * only when given, and forcePhoneCheck false adds forcePhoneCheck=1. Only a reply with isok
     * true and a cookie object saves the cookie and token and emits 1; other outcomes only toast
     * and emit nothing on loginResultFlow.
     */
    fun normalUserLogin(
        loginInfo: LoginInfoEntity?,
        phone: String? = null,
        code: String? = null,
        forcePhoneCheck: Boolean = true
    ) {
        showLoadingMessage("登录中...")
        viewModelScope.launch {
            val map = HashMap<String, String>().apply {
                put("userinfo", JsonUtils.toJson(loginInfo))
                if (phone != null) {
                    put("phone", phone)
                }
                if (code != null) {
                    put("code", code)
                }
                if (!forcePhoneCheck) {
                    put("forcePhoneCheck", "1")
                }
            }
            val cookie = AppManager.fetchWxBindCookie(map)
            hideLoading()
            if (cookie.isok == true) {
                val cookieBean = cookie.dataObj
                if (cookieBean != null) {
                    SpUtils.saveCookie(cookieBean)
                    SpUtils.saveToken(cookieBean.authorization)
                    // 正常用户
                    loginResultFlow.emit(1)
                } else {
                    ToastUtils.show("normalUserLoginByWeiXin登录失败" + cookie.msg)
                }
            } else {
                ToastUtils.show("normalUserLoginByWeiXin:" + cookie.msg)
            }
        }
    }

    /**
     * Exchanges the authorization code for an access token; on success it keeps the loading
     * indicator up and hands off to fetchWeChatUserInfo, which launches its own coroutine and
     * hides it.
     */
    fun fetchWeChatAccessToken(code: String) {
        Logger.print("=============正在登录==")
        showLoadingMessage("正在登录...")
        viewModelScope.launch {
            val map = mapOf(
                "appid" to "YOUR_WX_APP_ID",
                "secret" to "YOUR_WX_APP_SECRET",
                "code" to code,
                "grant_type" to "authorization_code"
            )
            try {
                val wxAccessToken = AppManager.fetchWxAccessToken(map)
                if (wxAccessToken.errcode != null) {
                    hideLoading()
                    ToastUtils.show("获取AccessToken失败：${wxAccessToken.errcode},${wxAccessToken.errmsg}")
                    this@LoginViewModel.toastMessages.emit("获取AccessToken失败：${wxAccessToken.errcode},${wxAccessToken.errmsg}")
                    return@launch
                } else {
                    fetchWeChatUserInfo(wxAccessToken.access_token, wxAccessToken.openid)
                }
            } catch (e: InterruptedIOException) {
                hideLoading()
                val ipResult = DnsChecker.resolveDomain("api.weixin.qq.com")
                if (ipResult.isSuccess) {
                    val ips = ipResult.getOrNull()
                    ToastUtils.showText("请求超时，请稍后重试" + e + " " + ips)
                    Logger.printTag("DNS", "=========Resolved IPs: $ips")
                } else if (ipResult.isFailure) {
                    ToastUtils.showText("请求超时，请稍后重试DNS失败" + e)
                } else {
                    ToastUtils.showText("请求超时，请稍后重试" + e)
                }
                this@LoginViewModel.toastMessages.emit("请求超时，请检查网络连接后重试")
            } catch (e: SocketException) {
                hideLoading()
                ToastUtils.showText("网络连接异常，请检查网络设置" + e)
                this@LoginViewModel.toastMessages.emit("网络连接异常，请检查网络设置" + e)
            } catch (e: Exception) {
                hideLoading()
                Logger.print("====获取AccessToken失败e：${e}")
                ToastUtils.showText("获取AccessToken失败e：${e}")
                this@LoginViewModel.toastMessages.emit("获取AccessToken失败e：${e}")
            }
        }
    }

    /**
     * Polls for a cookie with the token, at most 5 times. Each response without dataBean
     * increments count and waits 3 seconds, except the 5th miss, which toasts and hides the
     * loading instead; a token that never yields a cookie thus costs 5 requests and 4 waits, 12
     * seconds of delay.
     */
    fun loginWithToken(token: String) {
        showLoading()
        viewModelScope.launch {
            val retryTime = 5
            var count = 0

            // 循环
            while (true) {
                val cookie = AppManager.fetchCookieByToken(token)
                val cookieBean = cookie.dataBean
                if (cookieBean != null) {
                    SpUtils.saveCookie(cookieBean)
                    // The token is overwritten only when the new one is non-empty; the cookie is
                    // always saved.
                    if (!TextUtils.isEmpty(cookieBean.authorization)) SpUtils.saveToken(cookieBean.authorization)
                    hideLoading()
                    cookieFlow.emit(cookieBean)
                    break
                } else {
                    count++
                    if (count == retryTime) {
                        ToastUtils.show("登录失败 " + cookie.msg)
                        hideLoading()
                    } else {
                        delay(3000)
                    }

                    // Runs after the equality check above, so the failure toast fires exactly once
                    // before the loop ends.
                    if (count >= retryTime) {
                        break
                    }
                }
            }
        }
    }


    /**
     * Posts phone, code and package name to one of two endpoints. The check short-circuits:
     * refreshNewLoginApi is called only when the cached flag is not already true, and the session
     * endpoint is used when either says new login.
     */
    fun phoneLogin(phone: String, code: String) {
        showLoadingMessage("登录中...")
        viewModelScope.launch {
            val map = HashMap<String, String>()
            map.put("phone", phone)
            map.put("code", code)
            map.put("appid", MainApplication.appContext.packageName)
            val isNewLoginFlow = LoginUtils.isNewLoginFlow.value
            val newLogin = (isNewLoginFlow == true) || LoginUtils.refreshNewLoginApi()

            val cookie = if (!newLogin) {
                AppManager.fetchLoginCookie(map)
            } else {
                AppManager.fetchSessionCookie(map)
            }
            hideLoading()
            if (cookie.isok == true) {
                val cookieBean = cookie.dataObj
                if (cookieBean != null) {
                    try {
                        SpUtils.saveCookie(cookieBean)
                        if (!TextUtils.isEmpty(cookieBean.authorization)) SpUtils.saveToken(
                            cookieBean.authorization
                        )
                        // Multi-account is checked first, so a cookie with both allowMultiAccount
                        // and needWechatAuth true yields 2; result 3 also needs the new-login flag
                        // to be true at this point.
                        if (cookieBean.allowMultiAccount == true) {
                            CookieUtils.putString("vz_encryid", cookieBean.encryId)
                            //多账号
                            loginResultFlow.emit(2)
                            return@launch
                        }
                        if (cookieBean.needWechatAuth == true && LoginUtils.isNewLoginFlow.value == true) {
                            // 需要微信快捷登录
                            loginResultFlow.emit(3)
                            return@launch
                        }
                        // 正常用户
                        loginResultFlow.emit(1)
                    } catch (e: Exception) {
                        // Any exception while saving the cookie or token maps to result 0 after a
                        // toast.
                        ToastUtils.show("登录失败e：" + e)
                        loginResultFlow.emit(0)
                    }
                } else {
                    ToastUtils.show("登录失败" + cookie.msg)
                    loginResultFlow.emit(0)
                }
            } else {
                // A failed reply without a message shows no toast but still emits 0.
                cookie.msg?.let {
                    ToastUtils.show(it)
                }
                loginResultFlow.emit(0)
            }
        }
    }

    /**
     * Differs from sendSmsCode only in its endpoint, a fixed app parameter instead of the package
     * name, and reporting on accountSentFlow.
     */
    fun sendAccountVerifyCode(phone: String) {
        showLoadingMessage("发送验证码中...")
        viewModelScope.launch {
            val requestSmsParams = HashMap<String, String>().apply {
                put("phone", phone)
                put("app", "vzanlive")
            }
            val objectBeanResponse = AppManager.sendAccountVerifyCode(requestSmsParams)
            hideLoading()
            if (objectBeanResponse.isok == true) {
                ToastUtils.show("验证码发送成功")
                accountSentFlow.emit(true)
            } else {
                objectBeanResponse.msg?.let {
                    ToastUtils.show(it)
                }
                accountSentFlow.emit(false)
            }
        }
    }


    /**
     * Emits true on smsSentFlow only when isok is true; a null isok counts as failure.
     */
    fun sendSmsCode(phone: String) {
        showLoadingMessage("发送验证码中...")
        viewModelScope.launch {
            val requestSmsParams = HashMap<String, String>().apply {
                put("phone", phone)
                put("appid", MainApplication.appContext.packageName)
            }
            val objectBeanResponse = AppManager.sendSmsCode(requestSmsParams)
            hideLoading()
            if (objectBeanResponse.isok == true) {
                ToastUtils.show("验证码发送成功")
                smsSentFlow.emit(true)
            } else {
                objectBeanResponse.msg?.let {
                    ToastUtils.show(it)
                }
                smsSentFlow.emit(false)
            }
        }
    }

    /**
     * Also called directly by screens; assigning the StateFlow value emits only when the style
     * differs from the current one.
     */
    fun applyLoginStyle(loginUIStyleBean: LoginUIStyleBean) {
        Logger.logTag(logTag, "jiguangLoginUIStyleConfig loginUIStyleBean = $loginUIStyleBean")
        styleFlow.value = loginUIStyleBean
    }

    /**
     * Checks that the WeChat app is installed, then sends an authorization request with scope
     * snsapi_userinfo and state app_wx_login; a missing app or a false return from sendReq each
     * ends in a toast plus an emitted message.
     */
    fun startWeChatLogin() {
        if (wxApi != null) {
            if (!wxApi.isWXAppInstalled) {
                ToastUtils.show("您还未安装微信客户端")
                // emit must run in a coroutine, so it is launched here while the toast shows at
                // once.
                viewModelScope.launch {
                    this@LoginViewModel.toastMessages.emit("您还未安装微信客户端")
                }
                return
            }
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "app_wx_login"
            if (!wxApi.sendReq(req, WxSendReqCallback())) {
                ToastUtils.show("微信登录sendReq失败")
                viewModelScope.launch {
                    this@LoginViewModel.toastMessages.emit("微信登录sendReq失败")
                }
            }
        } else {
            ToastUtils.show("微信IWXAPI未初始化成功")
            viewModelScope.launch {
                this@LoginViewModel.toastMessages.emit("微信IWXAPI未初始化成功")
            }
        }
    }

    /**
     * Asks the backend whether the WeChat profile belongs to a new user; a failed reply or missing
     * data only toasts. Example: a new user on a normal build goes to cookieInfoFlow; the same
     * user on an audit build of a listed channel goes to normalUserLogin with forcePhoneCheck
     * false; an existing user always goes to normalUserLogin.
     */
    fun checkNormalUser(loginInfo: LoginInfoEntity?) {
        viewModelScope.launch {
            // 普通用户
            val map = HashMap<String, String>()
            map["userinfo"] = JsonUtils.toJson(loginInfo)
            val cookie = AppManager.fetchNewUser(map)
            hideLoading()
            if (cookie.isok == true) {
                val newUserBean = cookie.dataObj
                if (newUserBean != null) {
                    // True only on an audit build whose channel name occurs as a substring of the
                    // fixed channel list.
                    val isAuth = SpUtils.isAuditVersion() &&
                        "vivo、oppo、xiaomi、yingyongbao、huawei、honor".contains(InitResourcesUtils.getUMChannelName())
                    val notCheckPhone = !isAuth
                    if (newUserBean.newUser == true && notCheckPhone) {
                        cookieInfoFlow.emit(loginInfo)
                    } else {
                        normalUserLogin(loginInfo, forcePhoneCheck = notCheckPhone)
                    }
                } else {
                    ToastUtils.show("checkNormalUser登录失败" + cookie.msg)
                }
            } else {
                ToastUtils.show("checkNormalUser" + cookie.msg)
            }
        }
    }

    /**
     * Simple holder for a profile set by the screen; none of this class's login methods read or
     * write it.
     */
    fun getLoginInfo(): LoginInfoEntity? {
        return loginInfo
    }

    fun setLoginInfo(loginInfo: LoginInfoEntity?) {
        this.loginInfo = loginInfo
    }

    /**
     * Audit builds always get the WeChat style without consulting the new-login flag; other builds
     * fall through to resolveLoginStyle.
     */
    fun refreshLoginStyle() {
        Logger.logTag(logTag, "doRefreshLoginUIStyleConfig LOGIN_STYLE = 1")
        if (SpUtils.isAuditVersion()) {
            applyLoginStyle(LoginUIStyleBean.WeChatStyle)
            return
        }
        resolveLoginStyle()
    }
}
