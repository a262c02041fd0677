/*
 * Hosts a single fragment that binds a phone number to a WeChat login. The activity forwards its
 * intent extras as the fragment's arguments, and the fragment reads the parcelable
 * "loginInfoEntity" from them. The user asks for an SMS code, and once smsSentFlow reports true
 * the code button locks for 60 seconds. The user then submits phone and code, together with the
 * login info, through LoginViewModel. A login result of 1 opens Home and finishes the other
 * stacked activities.
 */
package com.norvovia.ui.login

import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import app.cydalix.ActivityStack
import app.cydalix.ToastUtils
import com.norvovia.AppResources
import com.norvovia.bean.LoginInfoEntity
import com.norvovia.databinding.ActivityBindWxPhoneBinding
import com.norvovia.databinding.FragmentWxBindPhoneBinding
import com.norvovia.ui.HomeActivity
import com.norvovia.utils.IntentUtils
import com.norvovia.viewmodel.LoginViewModel
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.base.BaseFragment
import com.vellevik.lib_base.base.BaseViewModel
import kotlinx.coroutines.launch

/**
 * 微信新用户绑定手机号：手机号 + 短信验证码，连同微信用户信息登录
 */
class BindWxPhoneActivity : BaseActivity<BaseViewModel, ActivityBindWxPhoneBinding>() {

    override fun getViewModelClass() = BaseViewModel::class.java

    override fun createBinding() = ActivityBindWxPhoneBinding.inflate(layoutInflater)

    override fun initView() {
        // After recreation the FragmentManager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (supportFragmentManager.findFragmentById(AppResources.id.frame_container) != null) return
        // An empty Bundle is used when the intent has no extras, so requireArguments does not
        // throw; loginInfo is then null.
        val fragment = WxBindPhoneFragment().apply { arguments = intent.extras ?: bundleOf() }
        // commitNow puts the fragment in place immediately rather than on a later pass.
        supportFragmentManager.beginTransaction().replace(AppResources.id.frame_container, fragment).commitNow()
    }

    class WxBindPhoneFragment : BaseFragment<LoginViewModel, FragmentWxBindPhoneBinding>() {
        /**
         * Kept so onDestroyView can cancel a running countdown.
         */
        private var countDown: CountDownTimer? = null

        override fun getViewModelClass() = LoginViewModel::class.java

        override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) =
            FragmentWxBindPhoneBinding.inflate(inflater, container, false)

        /**
         * Read anew from the arguments on each access; it is null when the key is missing.
         */
        private val loginInfo: LoginInfoEntity?
            get() = BundleCompat.getParcelable(requireArguments(), "loginInfoEntity", LoginInfoEntity::class.java)

        override fun setupListeners() {
            binding.ivBack.setOnClickListener { closePage() }
            binding.tvGetCode.setOnClickListener {
                val phone = binding.etPhone.text.toString()
                // Accepts only 11 characters that start with "1". The toast call's result becomes
                // the lambda's return value.
                if (phone.length != 11 || !phone.startsWith("1")) return@setOnClickListener ToastUtils.show("请输入正确的手机号")
                viewModel.sendSmsCode(phone)
            }
            binding.btnBind.setOnClickListener {
                val phone = binding.etPhone.text.toString()
                val code = binding.etCode.text.toString()
                // Checks only that the phone has 11 characters and the code is non-empty.
                if (phone.length != 11 || code.isEmpty()) return@setOnClickListener ToastUtils.show("请输入手机号和验证码")
                viewModel.normalUserLogin(loginInfo, phone, code)
            }
        }

        override fun observeState() {
            viewLifecycleOwner.lifecycleScope.launch {
                // False values are ignored, so a failed send leaves the button enabled.
                viewModel.smsSentFlow.collect { sent -> if (sent) startCountDown() }
            }
            viewLifecycleOwner.lifecycleScope.launch {
                viewModel.loginResultFlow.collect { result ->
                    if (result != 1) return@collect
                    IntentUtils.startHomeActivity(requireActivity())
                    // Finishes every stacked activity except HomeActivity instances.
                    ActivityStack.finishAllExcept(HomeActivity::class.java)
                }
            }
        }

        private fun startCountDown() {
            // The button stays disabled for the whole countdown, so repeated taps cannot request
            // more codes.
            binding.tvGetCode.isEnabled = false
            countDown = object : CountDownTimer(60_000, 1_000) {
                // left is the time remaining in milliseconds; integer division turns 59,000 into
                // "59s".
                override fun onTick(left: Long) { binding.tvGetCode.text = "${left / 1000}s" }
                override fun onFinish() {
                    binding.tvGetCode.isEnabled = true
                    binding.tvGetCode.text = "获取验证码"
                }
            }.start()
        }

        override fun onDestroyView() {
            // Cancelling before the view is released stops onTick and onFinish from writing to a
            // released binding.
            countDown?.cancel()
            super.onDestroyView()
        }
    }
}
