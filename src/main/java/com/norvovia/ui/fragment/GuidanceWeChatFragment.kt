/*
 * Runs a login guidance screen built around WeChat sign-in, with agreement links and a route to
 * other login methods. The WeChat button sets the shared guidance flag to 1 and starts login in
 * the view model. The auth result comes back as an EventBus event, which is handled only while
 * that flag is 1. View model flows collected in initData then open the home screen or the
 * phone-binding screen, or show a failure toast.
 */
package com.norvovia.ui.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.cydalix.ActivityStack
import app.cydalix.EventBusUtils
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.SpUtils
import app.cydalix.ToastUtils
import ext.ViewUtils
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.bean.MessageEvent
import com.norvovia.databinding.FragmentGuidanceWechatBinding
import com.norvovia.ui.HomeActivity
import com.norvovia.utils.ConfigUtils
import com.norvovia.utils.InitResourcesUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.viewmodel.LoginViewModel
import com.norvovia.wxapi.WXEntryActivity
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GuidanceWeChatFragment : BaseFragment<LoginViewModel, FragmentGuidanceWechatBinding>() {

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentGuidanceWechatBinding =
        FragmentGuidanceWechatBinding.inflate(inflater, container, false)

    override fun getViewModelClass(): Class<LoginViewModel> =
        LoginViewModel::class.java

    override fun getHostActivity(): FragmentActivity {
        return requireActivity()
    }

    /**
     * 当前友盟渠道是否在应用商店渠道列表中。
     */
    private val isAuditAppStoreChannel: Boolean
        get() {
            // The check is a substring test on this joined string, so a channel name counts if it
            // appears anywhere inside it, not only as a whole entry.
            val alwaysShowChannels = "vivo、oppo、xiaomi、yingyongbao、huawei、honor"
            return alwaysShowChannels.contains(InitResourcesUtils.getUMChannelName())
        }

    override fun setupListeners() {
        EventBusUtils.register(this)
        binding.tvPrivate.setOnClickListener {
            activity?.takeIf { !it.isFinishing }?.let {
                IntentUtils.startPrivacyPolicyActivity(
                    it, "https://app.example/live/page/protocol?id=com.example.app&type=userAgreement"
                )
            }
        }

        binding.tvPolicy.setOnClickListener {
            activity?.takeIf { !it.isFinishing }?.let {
                IntentUtils.startPrivacyPolicyActivity(
                    it, "https://app.example/live/page/protocol?id=com.example.app&type=privacyAgreement"
                )
            }
        }

        binding.btnWxLogin.setOnClickListener {
            // Login is blocked until the agreement checkbox is ticked, and nothing reaches the
            // view model in that case.
            if (!binding.cbAgreement.isChecked) {
                ToastUtils.showToast("请先阅读用户协议并勾选")
            } else {
                // The flag value 1 is what lets onMessageEvent act on the later auth result.
                ConfigUtils.mWxLoginGuidance.value = 1
                viewModel.setChecked(false)
                viewModel.startWeChatLogin()
            }
        }
        binding.btnOtherLogin.setOnClickListener {
            activity?.takeIf { !it.isFinishing }?.let {
                IntentUtils.startLoginActivity(it)
            }
        }
        ViewUtils.setVisible(binding.btnWxLogin, true)

    }

    /**
     * Only the other-login button is toggled here, while the WeChat button is made visible
     * unconditionally in setupListeners.
     */
    private fun setLoginButtonVisible(visible: Boolean) {
        ViewUtils.setVisible(binding.btnOtherLogin, visible)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with the register call in setupListeners, so no events are delivered after
        // the view is gone.
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent<*>) {
        when (messageEvent.code) {
            WXEntryActivity.AUTH_RESULT -> {
                val currentState = ConfigUtils.mWxLoginGuidance.value
                // Results are ignored unless the flag is 1. Data -1 shows the failure toast, data
                // 0 shows loading and passes a non-null content to fetchWeChatAccessToken, and any
                // other value does nothing.
                if (currentState == 1) {
                    if (messageEvent.data == -1) {
                        showLoginFailure()
                    } else if (messageEvent.data == 0) {
                        showLoading("登录中...")
                        messageEvent.content?.let { content ->
                            viewModel.fetchWeChatAccessToken(content)
                        }
                    }
                }
            }
        }
    }

    override fun initData() {
        // Each collector runs in the view lifecycle scope, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.loginResultFlow.collect {
                // Only a result of 1 navigates: home opens and every stacked activity except
                // HomeActivity is finished.
                if (it == 1) {
                    activity?.takeIf { !it.isFinishing }?.let {
                        IntentUtils.startHomeActivity(it)
                        ActivityStack.finishAllExcept(HomeActivity::class.java)
                    }
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Null emissions are skipped, and a non-null value opens the phone-binding screen.
            viewModel.cookieInfoFlow.collect { cookieInfoEntity ->
                cookieInfoEntity ?: return@collect
                activity?.takeIf { !it.isFinishing }?.let {
                    IntentUtils.startBindWxPhoneActivity(it, cookieInfoEntity, 99)
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.toastMessages.collect {
                // The emitted message is never shown, and each emission gives the fixed failure
                // toast instead.
                showLoginFailure()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.loginInfoFlow.collect {
                viewModel.setChecked(false)
                showLoading("登录中...")
                // The union id is stored before checkNormalUser runs.
                SpUtils.saveUnionId(it.unionid)
                viewModel.checkNormalUser(it)
            }
        }

        val excludeChannel = ""
        // The other-login button is hidden when excludeChannel contains "all" or the current
        // channel name.
        if (!excludeChannel.contains("all") && !excludeChannel.contains(InitResourcesUtils.getUMChannelName())) {
            // The audit flow is consulted only when both the stored audit flag and the
            // store-channel match hold.
            if (SpUtils.isAuditVersion() && isAuditAppStoreChannel) {
                // 默认先隐藏“其他方式登录”，再由审核开关（getAuditVersionFlow）决定是否显示（true 时隐藏）。
                setLoginButtonVisible(false)
                viewLifecycleOwner.lifecycleScope.launch {
                    LiveRoomNotificationUtils.getAuditVersionFlow().collect { shouldHide ->
                        setLoginButtonVisible(!shouldHide)
                    }
                }
            } else {
                // 其他情况：保持显示。
                setLoginButtonVisible(true)
            }
        } else {
            // 渠道被排除时隐藏“其他方式登录”。
            setLoginButtonVisible(false)
        }

    }

    /** 微信登录失败：关闭加载框并提示 */
    private fun showLoginFailure() {
        // This closes the loading dialog shown by onMessageEvent or the loginInfoFlow collector.
        dismissLoading()
        ToastUtils.showToast("微信登录失败，请重试")
    }
}
