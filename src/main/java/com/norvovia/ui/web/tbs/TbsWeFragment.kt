/*
 * Shows the H5 "mine" page in an X5 WebView, using the host activity's HomeViewModel, with a
 * settings button in the title bar.
 */
package com.norvovia.ui.web.tbs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.ViewModelStoreOwner
import app.core.MainApplication
import com.norvovia.databinding.FragmentTbsWeBinding
import com.norvovia.utils.IntentUtils
import com.norvovia.viewmodel.HomeViewModel
import com.tencent.smtt.sdk.WebView

/**
 * “我的”页（X5 内核），标题栏的“设置”进入设置页
 */
class TbsWeFragment : BaseTbsWebViewFragment<HomeViewModel, FragmentTbsWeBinding>() {

    override fun getViewModelClass() = HomeViewModel::class.java

    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) = FragmentTbsWeBinding.inflate(inflater, container, false)

    override fun createWebView(): WebView = binding.webView

    override fun setupListeners() {
        // The settings page is started from the host activity, not from the fragment.
        binding.ivSetting.setOnClickListener { IntentUtils.startSoftwareSettingsActivity(requireActivity()) }
    }

    override fun initData() {
        super.initData()
        // Plain concatenation: h5Domain needs its trailing slash, since nothing is inserted before
        // "mine".
        loadUrl(MainApplication.config.h5Domain + "mine")
    }

    companion object {
        fun newInstance() = TbsWeFragment()
    }
}
