/*
 * Runs a login screen where the user signs in with a phone number and SMS code or through WeChat,
 * then routes the result to the next screen. Clicks check the input and call the view model, whose
 * flows come back through the collectors started in observeState to update buttons, show or
 * dismiss loading and navigate. A WeChat sign-in sets the shared guidance value to 2, and only
 * then does the EventBus subscriber pass the returned auth content on for a token. A single Timer
 * per fragment drives the resend countdown, whose counter is shared between the timer thread and
 * the UI thread.
 */
package com.norvovia.ui.fragment

import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import app.dialog.WeChatAuthDialog
import app.cydalix.ActivityStack
import app.cydalix.CookieUtils
import app.cydalix.TextStyler
import app.cydalix.ToastUtils
import app.cydalix.SpUtils
import app.resources.ColorResolver
import app.resources.ResourceUtils
import ext.ViewUtils
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.bean.MessageEvent
import com.norvovia.R
import com.norvovia.databinding.FragmentLoginBinding
import com.norvovia.dialog.SliderValidationDialog
import com.norvovia.ui.HomeActivity
import com.norvovia.ui.web.PrivacyPolicyActivity
import com.norvovia.utils.ConfigUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.LoginUtils
import com.norvovia.viewmodel.LoginViewModel
import com.norvovia.wxapi.WXEntryActivity
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Timer
import java.util.TimerTask

/**
 * 登录页面 Fragment
 *
 * 支持手机号验证码登录和微信登录两种方式。
 *
 * 事件总线监听微信登录结果。
 */
class LoginFragment : BaseFragment<LoginViewModel, FragmentLoginBinding>() {

    /**
     * Holds the current countdown task. startCountdown replaces it and resetCountdown cancels it,
     * and because a cancelled TimerTask cannot be scheduled again, a fresh one must be built
     * before each new countdown.
     */
    private var timerTask: TimerTask? = null

    /** 微信授权提示高亮文本 */
    private val highlightText: String by lazy {
        ResourceUtils.getString(R.string.login_phone_wechat_authorization_tip_content_highlight)
    }

    /** 微信授权提示高亮颜色 */
    private val highlightColor: Int by lazy {
        ColorResolver.getColor(R.color.login_phone_wechat_authorization_tip_content_highlight_text_color)
    }

    /** 微信授权提示 SpannableStringBuilder */
    private val tipSpannable: SpannableStringBuilder by lazy {
        val fullText = ResourceUtils.getString(R.string.login_phone_wechat_authorization_tip_content)
        SpannableStringBuilder(fullText).apply {
            // Falls back to 0 when the highlight text is missing, and the end index below does the
            // same, giving an empty 0..0 span so the tip shows uncolored.
            val startIndex = indexOf(highlightText).takeIf { it >= 0 } ?: 0
            // The end is the match position plus the highlight length. For a 2-character highlight
            // found at index 4, the colored span covers 4 to 6.
            val endIndex = highlightText.length
                .let { if (indexOf(highlightText) >= 0) indexOf(highlightText) + it else 0 }
            TextStyler.setColorSpan(this, highlightColor, startIndex, endIndex)
        }
    }

    /** 参数 key_hide_back_btn：是否隐藏返回按钮 */
    val hideBackBtn: Boolean by lazy { arguments?.getBoolean("key_hide_back_btn") == true }

    override fun getViewModelClass() = LoginViewModel::class.java

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentLoginBinding = FragmentLoginBinding.inflate(inflater, container, false)

    override fun setupListeners() {

        // 根据 hideBackBtn 参数控制返回按钮显隐
        ViewUtils.setVisible(binding.ivCancel, !hideBackBtn)
        // The guard keeps a repeated setupListeners call from registering twice. onDestroyView
        // removes this registration.
        if (EventBus.getDefault().isRegistered(this).not()) {
            EventBus.getDefault().register(this)
        }

        // 返回按钮：关闭当前页面
        binding.ivCancel.setOnClickListener { onBackClick() }

        // 发送验证码按钮
        binding.tvGetCode.setOnClickListener { onSendCodeClick() }

        // 登录按钮
        binding.btnLogin.setOnClickListener { onLoginClick() }

        // 用户协议
        binding.tvUserAgreement.setOnClickListener { onUserAgreementClick() }

        // 隐私政策
        binding.tvPrivacyAgreement.setOnClickListener { onPrivacyPolicyClick() }

        // 微信登录
        binding.ivWxLogin.setOnClickListener { onWxLoginClick() }

        // Sets the starting visibility from the current value, where null counts as the old flow
        // and shows the view. The collector in observeState keeps it in step after that.
        ViewUtils.setVisible(binding.viewNonGuideWechat, LoginUtils.isNewLoginFlow.value != true)
    }

    override fun observeState() {
        viewLifecycleOwner.lifecycleScope.launch {
            LoginUtils.refreshNewLoginApi()
        }

        // Each flow gets its own coroutine because a collect call returns only when its flow
        // completes, so sharing one launch would block the collectors after it.
        viewLifecycleOwner.lifecycleScope.launch {
            LoginUtils.isNewLoginFlow.collect {
                ViewUtils.setVisible(binding.viewNonGuideWechat, it != true)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.smsSentFlow.collect { sent ->
                if (sent) {
                    // Resend stays disabled until the timer task counts down to 0 and re-enables
                    // it.
                    binding.tvGetCode.isEnabled = false
                    startCountdown()
                    // Schedules the task that startCountdown just built, with the first tick after
                    // one second and one each second after that. The label therefore first reads
                    // 119 seconds.
                    timer?.schedule(timerTask, 1000, 1000)
                } else {
                    binding.tvGetCode.isEnabled = true
                    binding.tvGetCode.text = "发送验证码"
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Type 1 opens home. Type 2 opens the account-selection page under the host saved in
            // the vz_share_host cookie. Type 3 confirms WeChat authorization with the highlighted
            // tip and then opens home. All three close every activity except HomeActivity. Any
            // other value restores the login button that onLoginClick disabled.
            viewModel.loginResultFlow.collect { type ->
                when (type) {
                    1 -> {
                        IntentUtils.startHomeActivity(requireActivity())
                        ActivityStack.finishAllExcept(HomeActivity::class.java)
                    }

                    2 -> {
                        IntentUtils.startH5TopicLiveActivity(
                            requireActivity(),
                            "${CookieUtils.getString("vz_share_host", "")}plug-ins/#/select-account"
                        )
                        ActivityStack.finishAllExcept(HomeActivity::class.java)
                    }

                    3 -> {
                        WeChatAuthDialog.confirmAuthorization(tipSpannable)
                        IntentUtils.startHomeActivity(requireActivity())
                        ActivityStack.finishAllExcept(HomeActivity::class.java)}
                    else -> {
                        binding.btnLogin.isEnabled = true
                        binding.btnLogin.text = "立即登录"
                    }
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.cookieInfoFlow.collect {
                if (it != null) {
                    // Only non-null cookie info opens the bind-phone screen.
                    IntentUtils.startBindWxPhoneActivity(requireActivity(), it, 99)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.toastMessages.collect {
                // Any message from the view model, whatever its content, ends the loading
                // indicator.
                dismissLoading()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.loginInfoFlow.collect { wechatUserInfo ->
                showLoading("登录中...")
                // Stores the union id from the WeChat user info before passing that same info to
                // checkNormalUser.
                SpUtils.saveUnionId(wechatUserInfo.unionid)
                viewModel.checkNormalUser(wechatUserInfo)
            }

        }
    }

    /**
     * Only builds the task; the caller schedules it on timer. Each run decrements countdown on the
     * timer thread and then updates the label on the UI thread. At 0 it re-enables the button, and
     * resetCountdown restores 120 and cancels this task.
     */
    fun startCountdown() {
        timerTask = object : TimerTask() {
            override fun run() {
                countdown--
                requireActivity().runOnUiThread {
                    if (countdown > 0) {
                        binding.tvGetCode.text = "${countdown}秒后重发"
                    } else {
                        binding.tvGetCode.isEnabled = true
                        resetCountdown()
                        binding.tvGetCode.text = "获取验证码"
                    }
                }
            }
        }
    }

    /**
     * Creating the Timer here starts one background thread per fragment instance. That thread
     * serves every countdown, because only tasks are cancelled between them.
     */
    private val timer: Timer? = Timer()
    private var countdown = 120
    /**
     * Cancels the task but not the timer, so later countdowns can still be scheduled on the same
     * timer.
     */
    fun resetCountdown() {
        countdown = 120
        timer?.run {
            timerTask?.cancel()
        }
    }

    /** 关闭当前页面 */
    private fun onBackClick() {
        requireActivity().finish()
    }

    /** 发送验证码 */
    private fun onSendCodeClick() {
        // Only emptiness is checked before requesting a code. The length and prefix rule applies
        // only in onLoginClick.
        val phone = binding.tvPhoneInput.text.toString()
        if (phone.isEmpty()) {
            ToastUtils.showToast("请输入正确格式的手机号码~")
            return
        }
        // The SMS is requested only after the slider check succeeds. A failure with a null or
        // empty message shows nothing.
        SliderValidationDialog.show(requireActivity(),phone, object : SliderValidationDialog.Callback {
                override fun onSuccess() { viewModel.sendSmsCode(phone) }
                override fun onFailure(message: String?) {
                    if (message?.isNotEmpty() == true) ToastUtils.showError(message)
                }
            })
    }

    /** 手机号验证码登录 */
    private fun onLoginClick() {
        if (!binding.cbProtocol.isChecked) {
            ToastUtils.showToast("请先阅读用户协议并勾选")
            return
        }
        // Trims every character up to and including space from both ends, so control characters
        // are removed along with whitespace.
        val phone = binding.tvPhoneInput.text.toString().trim { it <= ' ' }
        // Checks only the length and the leading 1, not that every character is a digit.
        // "13800000000" passes, while the 10-character "1380000000" fails.
        if (phone.length != 11 || !phone.startsWith("1")) {
            ToastUtils.showToast("请输入正确格式的手机号码~")
            return
        }
        val vfCode = binding.etVfCodeInput.text.toString().trim { it <= ' ' }
        if (vfCode.isEmpty()) {
            ToastUtils.showToast("验证码不能为空~")
            return
        }
        hideKeyboard()
        // The button stays disabled until loginResultFlow emits a value other than 1, 2 or 3.
        binding.btnLogin.isEnabled = false
        binding.btnLogin.text = "正在提交,请稍后..."
        viewModel.phoneLogin(phone, vfCode)
    }

    /** 跳转用户协议 */
    private fun onUserAgreementClick() {
        PrivacyPolicyActivity.start(
            requireActivity(),
            "https://portal.example/live/page/protocol?id=com.example.player&type=userAgreement",
            false
        )
    }

    /** 跳转隐私协议 */
    private fun onPrivacyPolicyClick() {
        PrivacyPolicyActivity.start(
            requireActivity(),
            "https://portal.example/live/page/protocol?id=com.example.player&type=privacyAgreement",
            false
        )
    }

    /** 微信登录按钮点击 */
    private fun onWxLoginClick() {
        if (!binding.cbProtocol.isChecked) {
            ToastUtils.showToast("请先阅读用户协议并勾选")
            return
        }
        // Setting 2 before starting is what lets onMessageEvent act on the WeChat auth result.
        // With any other value, that result is ignored.
        ConfigUtils.mWxLoginGuidance.value = 2
        viewModel.startWeChatLogin()
    }

    /** 生命周期 */
    override fun onDestroyView() {
        // Cancels the running countdown task so no later tick touches binding after the view is
        // gone. The unregister below matches the registration in setupListeners.
        resetCountdown()
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        // The timer's thread ends with the fragment.
        timer?.cancel()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event : MessageEvent<*>) {
        when (event.code) {
            WXEntryActivity.AUTH_RESULT -> {
                // 监听微信登录结果
                when (ConfigUtils.mWxLoginGuidance.value) {
                    // Data -1 only dismisses loading. Data 0 shows loading and passes non-null
                    // auth content on to fetch the access token. Any other data value does
                    // nothing.
                    2 -> if (event.data == -1) {
                        dismissLoading()
                    } else if (event.data == 0) {
                        showLoading("登录中...")
                        event.content?.let { auth ->
                            viewModel.fetchWeChatAccessToken(auth)
                        }
                    }
                }
            }
        }
    }
}
