/*
 * Shows the live-start alert switch. It first reflects the locally cached message setting, then
 * follows each value emitted on alertChannel, and sends a change to the ViewModel only when the
 * user taps the switch. fetchMsgSetting is called after the collector starts, so its result is
 * caught.
 */
package com.norvovia.ui.activity

import androidx.lifecycle.lifecycleScope
import app.cydalix.SpUtils
import com.norvovia.databinding.FragmentPushSetBinding
import com.norvovia.viewmodel.PushSetViewModel
import com.vellevik.lib_base.base.BaseActivity
import kotlinx.coroutines.launch

/**
 * 推送设置：开播提醒开关，保存到服务端
 */
class PushSetActivity : BaseActivity<PushSetViewModel, FragmentPushSetBinding>() {

    override fun getViewModelClass() = PushSetViewModel::class.java

    override fun createBinding() = FragmentPushSetBinding.inflate(layoutInflater)

    override fun initView() {
        mBinding.ivBack.setOnClickListener { finish() }
        // isPressed is false when initData or the channel collector sets isChecked in code, so
        // those programmatic updates never send "1" or "0" back through updateLiveStreamAlert.
        mBinding.switchLiveAlert.setOnCheckedChangeListener { button, isChecked ->
            if (button.isPressed) mViewModel.updateLiveStreamAlert(if (isChecked) "1" else "0")
        }
    }

    override fun initData() {
        mBinding.switchLiveAlert.isChecked = SpUtils.getMsgSetting()?.liveStreamAlertEnable == "1"
        lifecycleScope.launch {
            mViewModel.alertChannel.collect { mBinding.switchLiveAlert.isChecked = it }
        }
        mViewModel.fetchMsgSetting()
    }
}
