/*
 * Reuses the guidance layout only for its frame container and places one LoginFragment in it. The
 * hide-back-button flag comes from the intent and is false when absent.
 */
package com.norvovia.ui.login

import androidx.core.os.bundleOf
import com.norvovia.AppResources
import com.norvovia.databinding.ActivityGuidanceBinding
import com.norvovia.ui.fragment.LoginFragment
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.base.BaseViewModel

/**
 * 手机号验证码登录页：承载 LoginFragment，并把 key_hide_back_btn 交给它
 */
class LoginActivity : BaseActivity<BaseViewModel, ActivityGuidanceBinding>() {

    override fun getViewModelClass() = BaseViewModel::class.java

    override fun createBinding() = ActivityGuidanceBinding.inflate(layoutInflater)

    override fun initView() {
        // Skips creation when a restored fragment already fills the container; that fragment keeps
        // its original arguments.
        if (supportFragmentManager.findFragmentById(AppResources.id.frame_container) != null) return
        val fragment = LoginFragment().apply {
            arguments = bundleOf(KEY_HIDE_BACK_BTN to intent.getBooleanExtra(KEY_HIDE_BACK_BTN, false))
        }
        supportFragmentManager.beginTransaction().replace(AppResources.id.frame_container, fragment).commitNow()
    }

    companion object {
        /**
         * The same key names both the intent extra and the fragment argument.
         */
        const val KEY_HIDE_BACK_BTN = "key_hide_back_btn"
    }
}
