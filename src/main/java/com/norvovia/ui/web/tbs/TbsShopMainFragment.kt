/*
 * Shows the shop's mall page in an X5 WebView and puts each received page title into the title
 * bar. HomeViewModel comes from the host activity, so this page uses the activity's instance.
 * After the base initData, the shop switch state is collected while the view lives.
 */
package com.norvovia.ui.web.tbs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import app.cydalix.LiveRoomNotificationUtils
import com.norvovia.databinding.FragmentTbsShopMainBinding
import com.norvovia.viewmodel.HomeViewModel
import com.tencent.smtt.sdk.WebView
import kotlinx.coroutines.launch

/**
 * 店铺页（X5 内核）：加载店铺开关中的商城地址
 */
class TbsShopMainFragment : BaseTbsWebViewFragment<HomeViewModel, FragmentTbsShopMainBinding>() {

    override fun getViewModelClass() = HomeViewModel::class.java

    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) = FragmentTbsShopMainBinding.inflate(inflater, container, false)

    override fun createWebView(): WebView = binding.webView

    override fun onTitleReceived(title: String) {
        binding.tvTitle.text = title
    }

    override fun initData() {
        super.initData()
        viewLifecycleOwner.lifecycleScope.launch {
            // Every emission with a non-empty mallUrl loads that url again. A null shop or an
            // empty url leaves the current page as it is.
            LiveRoomNotificationUtils.getShopSwitchState().collect { shop ->
                shop?.mallUrl?.takeIf { it.isNotEmpty() }?.let { loadUrl(it) }
            }
        }
    }

    companion object {
        fun newInstance() = TbsShopMainFragment()
    }
}
