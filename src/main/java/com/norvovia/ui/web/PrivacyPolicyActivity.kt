/*
 * Hosts one PrivacyPolicyFragment and passes it the URL and the show-URL flag through the
 * activity's ViewModel instead of fragment arguments.
 */
package com.norvovia.ui.web

import android.content.Context
import android.content.Intent
import com.norvovia.AppResources
import com.norvovia.databinding.ActivityPrivacyPolicyBinding
import com.norvovia.ui.fragment.PrivacyPolicyFragment
import com.norvovia.viewmodel.PrivacyPolicyViewModel
import com.vellevik.lib_base.base.BaseActivity

/**
 * 协议/政策页：承载 PrivacyPolicyFragment，地址与是否显示地址放在共享的 PrivacyPolicyViewModel
 */
class PrivacyPolicyActivity : BaseActivity<PrivacyPolicyViewModel, ActivityPrivacyPolicyBinding>() {

    override fun getViewModelClass() = PrivacyPolicyViewModel::class.java

    override fun createBinding() = ActivityPrivacyPolicyBinding.inflate(layoutInflater)

    override fun initView() {
        // Runs before the restore check, so the values are set on every onCreate, including when
        // the fragment comes back from saved state instead of being created here.
        mViewModel.setPolicy(intent.getStringExtra(KEY_URL), intent.getBooleanExtra(KEY_SHOW_URL, false))
        if (supportFragmentManager.findFragmentById(AppResources.id.frame_container) != null) return
        supportFragmentManager.beginTransaction()
            .replace(AppResources.id.frame_container, PrivacyPolicyFragment.newInstance()).commitNow()
    }

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_SHOW_URL = "show_url"

        /** @param showUrl 标题下是否显示页面地址 */
        fun start(context: Context, url: String, showUrl: Boolean) {
            // showUrl travels as an extra and is read back with false as the default.
            context.startActivity(Intent(context, PrivacyPolicyActivity::class.java).putExtra(KEY_URL, url).putExtra(KEY_SHOW_URL, showUrl))
        }
    }
}
