/*
 * Runs one-tap phone login on a guidance screen. When login is allowed, initData sets up the auth
 * page and calls JVerificationInterface.loginAuth, and the result comes back through a weakly held
 * listener into handleJiguangLogin. A usable token goes to LoginViewModel.loginWithToken. A
 * failure either retries with the last good token or falls back to LoginActivity. initData also
 * collects cookieState, and when login is not allowed, setupListeners sends the user straight to
 * LoginActivity instead.
 */
package com.norvovia.ui.fragment

import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.LoginSettings
import cn.jiguang.verifysdk.api.VerifyListener
import com.vellevik.lib_base.base.BaseFragment
import com.norvovia.R
import com.norvovia.databinding.FragmentGuidancePhoneBinding
import com.norvovia.ui.HomeActivity
import com.norvovia.ui.login.LoginActivity
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.JVerifyUIPageUtils
import com.norvovia.viewmodel.LoginViewModel
import app.cydalix.ActivityStack
import app.cydalix.Logger
import app.cydalix.TextStyler
import app.dialog.WeChatAuthDialog
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.resources.ColorResolver
import app.resources.ResourceUtils
/**
 * 手机号一键登录引导页
 * - 拿到 token 后调用 viewModel.loginWithToken
 * - needWechatAuth == true → 先展示微信授权弹窗，再跳 HomeActivity
 * - needWechatAuth != true → 直接跳 HomeActivity
 */
class GuidancePhoneFragment : BaseFragment<LoginViewModel, FragmentGuidancePhoneBinding>() {

    /**
     * Last token from a successful result, kept so a later failed result can retry login with it
     * instead of dropping to LoginActivity.
     */
    private var token: String? = null

    /**
     * Evaluated once on first use, so initData and setupListeners see the same answer for this
     * fragment instance.
     */
    private val phoneLoginAllowed by lazy { JVerifyUIPageUtils.isCanPhoneLogin() }

    private val wechatTipText by lazy {
        ResourceUtils.getString(R.string.login_phone_wechat_authorization_tip_content_highlight)
    }

    private val wechatTipColor by lazy {
        ColorResolver.getColor(R.color.login_phone_wechat_authorization_tip_content_highlight_text_color)
    }

    private val verifyListener by lazy { FragmentVerifyListener(this) }

    /**
     * Colors the highlight phrase inside the tip text. If the phrase is missing, indexOf gives -1,
     * so start and end both become 0 and the span covers the empty range 0..0, leaving the tip
     * uncolored.
     */
    private val tipSpannable by lazy {
        SpannableStringBuilder(ResourceUtils.getString(R.string.login_phone_wechat_authorization_tip_content)).also {
            val index = it.indexOf(wechatTipText)
            val start = index.takeIf { s -> s >= 0 } ?: 0
            val end = if (index >= 0) index + wechatTipText.length else 0
            TextStyler.setColorSpan(it, wechatTipColor, start, end)
        }
    }

    override fun getViewModelClass() = LoginViewModel::class.java

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentGuidancePhoneBinding.inflate(inflater, container, false)

    override fun getHostActivity(): FragmentActivity = requireActivity()

    override fun initData() {
        if (!phoneLoginAllowed) return
        startPhoneAuth()
        viewLifecycleOwner.lifecycleScope.launch {
            // A null cookie is ignored. Any non-null cookie ends with HomeActivity started and
            // every other activity finished; when needWechatAuth is true, the authorization dialog
            // is called first.
            viewModel.cookieState.collect { cookie ->
                if (cookie != null && cookie.needWechatAuth != true) {
                    activity?.takeIf { !it.isFinishing }?.let { IntentUtils.startHomeActivity(it) }
                    ActivityStack.finishAllExcept(HomeActivity::class.java)
                    return@collect
                }
                if (cookie?.needWechatAuth != true) return@collect
                WeChatAuthDialog.confirmAuthorization(tipSpannable)
                activity?.takeIf { !it.isFinishing }?.let { IntentUtils.startHomeActivity(it) }
                ActivityStack.finishAllExcept(HomeActivity::class.java)
            }
        }
    }

    override fun setupListeners() {
        if (!phoneLoginAllowed) {
            activity?.takeIf { !it.isFinishing }?.let {
                IntentUtils.startLoginActivity(it)
                it.finish()
            }
        }
    }

    private fun handleJiguangLogin(code: Int?, msg: String?) {
        // 成功时 msg 为登录 token，不写入日志
        val loggedToken = if (code == 6000) "***" else msg
        Logger.e("onJIGUANGLogin code:${code}, token:$loggedToken")
        // Only code 6000 with a non-empty msg is used as a token; any other result, including 6000
        // with an empty msg, takes the fallback branch.
        if ((code == 6000) && !msg.isNullOrEmpty()) {
            token = msg
            viewLifecycleOwner.lifecycleScope.launch {
                viewModel.loginWithToken(msg)
            }
        } else {
            val lastToken = token
            // With no earlier token, the user restarts at LoginActivity and every other activity
            // is finished.
            if (lastToken.isNullOrEmpty()) {
                val activity = requireActivity()
                IntentUtils.startLoginActivity(activity)
                ActivityStack.finishAllExcept(LoginActivity::class.java)
            } else {
                viewLifecycleOwner.lifecycleScope.launch {
                    viewModel.loginWithToken(lastToken)
                }
            }
        }
    }

    private fun startPhoneAuth() {
        activity?.takeIf { !it.isFinishing }?.let { act ->
            // 先设置UI，再启动一键登录
            JVerifyUIPageUtils.setCustomUIWithConfig(act)
            val loginSettings = LoginSettings().apply {
                isAutoFinish = false // 登录成功后不自动关闭授权页
            }
            // verifyListener is created lazily once, so every call here passes the same listener
            // instance.
            JVerificationInterface.loginAuth(act, loginSettings, verifyListener)
        }
    }

    class FragmentVerifyListener(fragment: GuidancePhoneFragment) : VerifyListener {
        /**
         * Held weakly so the listener does not keep the fragment alive; a result that arrives
         * after the fragment has been collected is dropped.
         */
        private val fragmentRef: WeakReference<GuidancePhoneFragment> = WeakReference(fragment)

        override fun onResult(code: Int, token: String?, adr: String?, jsonObject: JSONObject?) {
            fragmentRef.get()?.handleJiguangLogin(code, token)
        }
    }
}
