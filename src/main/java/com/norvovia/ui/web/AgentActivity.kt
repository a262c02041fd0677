/*
 * Opens an H5 page in one of two fragment types chosen by SpUtils.isWebTbs(): a
 * BaseWebViewFragment over the system WebView or a BaseTbsWebViewFragment over the X5 WebView. The
 * activity builds the final URL, adding shareCode when present, and passes it with the title flag
 * to the fragment as arguments. Each fragment shows or hides its title in setupListeners and loads
 * the URL only after its inherited setup method has run.
 */
package com.norvovia.ui.web

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.cydalix.SpUtils
import com.norvovia.AppResources
import com.norvovia.databinding.ActivityAgentBinding
import com.norvovia.databinding.FragmentAgentBinding
import com.norvovia.databinding.FragmentTbsAgentBinding
import com.norvovia.ui.web.tbs.BaseTbsWebViewFragment
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.base.BaseViewModel

/**
 * 代理（分销）H5 页：按设置使用系统 WebView 或 X5 内核；分享码随页面一起带上
 */
class AgentActivity : BaseActivity<BaseViewModel, ActivityAgentBinding>() {

    override fun getViewModelClass() = BaseViewModel::class.java

    override fun createBinding() = ActivityAgentBinding.inflate(layoutInflater)

    override fun initView() {
        // A restored fragment already holds its arguments, so nothing is rebuilt after recreation.
        // A changed isWebTbs setting takes effect only on a fresh start.
        if (supportFragmentManager.findFragmentById(AppResources.id.frame_container) != null) return
        val fragment: Fragment = if (SpUtils.isWebTbs()) TbsAgentFragment() else AgentFragment()
        // showTitle defaults to true when the extra is missing.
        fragment.arguments = bundleOf(KEY_URL to pageUrl(), KEY_SHOW_TITLE to intent.getBooleanExtra(KEY_SHOW_TITLE, true))
        supportFragmentManager.beginTransaction().replace(AppResources.id.frame_container, fragment).commitNow()
    }

    /** 有分享码时以 shareCode 参数附在地址上 */
    private fun pageUrl(): String? {
        // With no URL extra this returns null, and that null is passed on to the fragment.
        val url = intent.getStringExtra(KEY_URL) ?: return null
        val shareCode = intent.getStringExtra(KEY_SHARE_CODE)
        if (shareCode.isNullOrEmpty()) return url
        // Picks the separator from the URL: "page" with code "abc" becomes "page?shareCode=abc",
        // while "page?x=1" becomes "page?x=1&shareCode=abc".
        return url + (if (url.contains("?")) "&" else "?") + "shareCode=" + shareCode
    }

    class AgentFragment : BaseWebViewFragment<BaseViewModel, FragmentAgentBinding>() {
        override fun getViewModelClass() = BaseViewModel::class.java
        override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) = FragmentAgentBinding.inflate(inflater, container, false)
        override fun getWebContainer(): ViewGroup = binding.ll
        override fun setupListeners() {
            binding.ivBack.setOnClickListener { closePage() }
            binding.tvTitle.visibility = if (requireArguments().getBoolean(KEY_SHOW_TITLE)) View.VISIBLE else View.GONE
        }
        override fun onTitleChanged(title: String) { binding.tvTitle.text = title }
        override fun observeState() {
            super.observeState()
            // Called after super.observeState, so whatever the base class sets up there is in
            // place before the page starts loading.
            loadUrl(requireArguments().getString(KEY_URL))
        }
    }

    class TbsAgentFragment : BaseTbsWebViewFragment<BaseViewModel, FragmentTbsAgentBinding>() {
        override fun getViewModelClass() = BaseViewModel::class.java
        override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) = FragmentTbsAgentBinding.inflate(inflater, container, false)
        override fun createWebView(): WebView = binding.webView
        override fun setupListeners() {
            binding.ivBack.setOnClickListener { closePage() }
            binding.tvTitle.visibility = if (requireArguments().getBoolean(KEY_SHOW_TITLE)) View.VISIBLE else View.GONE
        }
        /**
         * X5 counterpart of onTitleChanged; both write the page title into tvTitle.
         */
        override fun onTitleReceived(title: String) { binding.tvTitle.text = title }
        override fun initData() {
            super.initData()
            // Same order for the X5 fragment, except the load happens in initData rather than
            // observeState.
            loadUrl(requireArguments().getString(KEY_URL))
        }
    }

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_SHARE_CODE = "share_code"
        private const val KEY_SHOW_TITLE = "show_title"

        fun start(activity: Activity, url: String, shareCode: String?, showTitle: Boolean) {
            activity.startActivity(Intent(activity, AgentActivity::class.java)
                .putExtra(KEY_URL, url).putExtra(KEY_SHARE_CODE, shareCode).putExtra(KEY_SHOW_TITLE, showTitle))
        }
    }
}
