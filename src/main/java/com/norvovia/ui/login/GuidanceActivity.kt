/*
 * Chooses the login guide fragment from the login style the ViewModel resolves. The collector is
 * attached first and then resolveLoginStyle is called. Every non-null style replaces whatever
 * fragment is in the container.
 */
package com.norvovia.ui.login

import androidx.lifecycle.lifecycleScope
import com.norvovia.AppResources
import com.norvovia.bean.LoginUIStyleBean
import com.norvovia.databinding.ActivityGuidanceBinding
import com.norvovia.ui.fragment.GuidancePhoneFragment
import com.norvovia.ui.fragment.GuidanceWeChatFragment
import com.norvovia.viewmodel.LoginViewModel
import com.vellevik.lib_base.base.BaseActivity
import kotlinx.coroutines.launch

/**
 * 登录引导页：按登录样式显示一键登录引导或微信登录引导
 */
class GuidanceActivity : BaseActivity<LoginViewModel, ActivityGuidanceBinding>() {

    override fun getViewModelClass() = LoginViewModel::class.java

    override fun createBinding() = ActivityGuidanceBinding.inflate(layoutInflater)

    override fun initData() {
        lifecycleScope.launch {
            mViewModel.styleState.collect { style ->
                style ?: return@collect
                // Only JIGUANGStyle gets the phone guide; every other style falls back to the
                // WeChat guide.
                val fragment = if (style == LoginUIStyleBean.JIGUANGStyle) GuidancePhoneFragment() else GuidanceWeChatFragment()
                // Allows state loss because the emission can arrive after the activity has saved
                // its state.
                supportFragmentManager.beginTransaction().replace(AppResources.id.frame_container, fragment).commitAllowingStateLoss()
            }
        }
        mViewModel.resolveLoginStyle()
    }
}
