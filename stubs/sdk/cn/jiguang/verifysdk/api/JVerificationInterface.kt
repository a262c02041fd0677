/*
 * Stand-in for JiGuang's one-click carrier login SDK (JVerification, not served; a sign-in
 * service): init, a check that the device can verify (it can when the stand-in's SIM has a
 * number), the page config, and loginAuth, which opens the carrier's auth page
 * (cn.jiguang.verifysdk.CtLoginActivity). Its login button answers 6000 with a token for the SIM's
 * number; closing the page answers 6002.
 */
package cn.jiguang.verifysdk.api

import android.content.Context
import android.content.Intent

object JVerificationInterface {

    /** The number of the device's SIM card (a device: null when it has none). */
    @JvmStatic
    var simNumber: String? = null

    private var initialized = false
    internal var uiConfig: JVerifyUIConfig? = null
    internal var pendingListener: VerifyListener? = null

    @JvmStatic
    fun init(context: Context, listener: RequestCallback<String>? = null) {
        initialized = true
        listener?.onResult(8000, "init success")
    }

    @JvmStatic
    fun isInitSuccess(): Boolean = initialized

    @JvmStatic
    fun checkVerifyEnable(context: Context): Boolean = simNumber != null

    @JvmStatic
    fun setCustomUIWithConfig(config: JVerifyUIConfig) {
        uiConfig = config
    }

    @JvmStatic
    fun loginAuth(context: Context, settings: LoginSettings, listener: VerifyListener) {
        if (!initialized || simNumber == null) {
            listener.onResult(6001, "fetch loginToken failed", null, null)
            return
        }
        pendingListener = listener
        context.startActivity(Intent(context, cn.jiguang.verifysdk.CtLoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

fun interface RequestCallback<T> {
    fun onResult(code: Int, content: T)
}

fun interface VerifyListener {
    fun onResult(code: Int, token: String?, operator: String?, extra: org.json.JSONObject?)
}

class LoginSettings {
    var isAutoFinish: Boolean = true
    var timeout: Int = 5000
}

class PrivacyBean(val name: String, val url: String, val separator: String)

fun interface JVerifyUIClickCallback {
    fun onClicked(context: Context?, view: android.view.View?)
}

/** The auth page's look; the stand-in's page uses the texts, colours and custom views of it. */
class JVerifyUIConfig private constructor(val builder: Builder) {

    class Builder {
        internal var numberColor = 0xFF222222.toInt()
        internal var logBtnText = "本机号码一键登录"
        internal var privacyPrefix = ""
        internal var privacySuffix = ""
        internal var privacyBeans: List<PrivacyBean> = emptyList()
        internal val customViews = mutableListOf<Pair<android.view.View, JVerifyUIClickCallback?>>()

        fun setAuthBGImgPath(path: String) = this
        fun setStatusBarTransparent(transparent: Boolean) = this
        fun setNavHidden(hidden: Boolean) = this
        fun setLogoImgPath(path: String) = this
        fun setLogoOffsetY(y: Int) = this
        fun setLogoWidth(width: Int) = this
        fun setLogoHeight(height: Int) = this
        fun setNumberColor(color: Int) = apply { numberColor = color }
        fun setNumberSize(size: Int) = this
        fun setNumFieldOffsetY(y: Int) = this
        fun setSloganTextColor(color: Int) = this
        fun setSloganTextSize(size: Int) = this
        fun setSloganOffsetY(y: Int) = this
        fun setLogBtnText(text: String) = apply { logBtnText = text }
        fun setLogBtnTextColor(color: Int) = this
        fun setLogBtnTextSize(size: Int) = this
        fun setLogBtnOffsetY(y: Int) = this
        fun setLogBtnWidth(width: Int) = this
        fun setLogBtnHeight(height: Int) = this
        fun setLogBtnImgPath(path: String) = this
        fun setCheckedImgPath(path: String) = this
        fun setUncheckedImgPath(path: String) = this
        fun setPrivacyCheckboxSize(size: Int) = this
        fun setPrivacyCheckboxInCenter(center: Boolean) = this
        fun setPrivacyText(prefix: String, suffix: String) = apply { privacyPrefix = prefix; privacySuffix = suffix }
        fun setPrivacyTextSize(size: Int) = this
        fun setPrivacyNameAndUrlBeanList(beans: List<PrivacyBean>) = apply { privacyBeans = beans }
        fun setAppPrivacyColor(baseColor: Int, linkColor: Int) = this
        fun setPrivacyMarginL(margin: Int) = this
        fun setPrivacyMarginR(margin: Int) = this
        fun setPrivacyMarginB(margin: Int) = this
        fun addCustomView(view: android.view.View, finishOnClick: Boolean, callback: JVerifyUIClickCallback?) = apply { customViews += view to callback }
        fun build() = JVerifyUIConfig(this)
    }
}
