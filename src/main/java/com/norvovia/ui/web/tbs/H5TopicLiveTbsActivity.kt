/*
 * X5-kernel twin of H5TopicLiveActivity. It uses the same extra keys, imported from that class,
 * and the same full-screen split. Its fragment extends BaseTbsWebViewFragment, hands the layout's
 * WebView to the base class, and loads the URL in initData after the base setup. Only the normal
 * layout has a back button and a title.
 */
package com.norvovia.ui.web.tbs

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.viewbinding.ViewBinding
import app.cydalix.SpUtils
import com.norvovia.AppResources
import com.norvovia.databinding.ActivityH5TopicLiveTbsBinding
import com.norvovia.databinding.FragmentTbsH5TopicLiveBinding
import com.norvovia.databinding.FragmentTbsH5TopicLiveFullScreenBinding
import com.norvovia.ui.web.H5TopicLiveActivity.Companion.KEY_FULL_SCREEN
import com.norvovia.ui.web.H5TopicLiveActivity.Companion.KEY_URL
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.base.BaseViewModel

/**
 * 话题/直播间 H5 页（X5 内核）：全屏时不显示标题栏
 */
class H5TopicLiveTbsActivity : BaseActivity<BaseViewModel, ActivityH5TopicLiveTbsBinding>() {

    override fun getViewModelClass() = BaseViewModel::class.java

    override fun createBinding() = ActivityH5TopicLiveTbsBinding.inflate(layoutInflater)

    override fun initView() {
        // Skips creating a fragment when one was restored into the container.
        if (supportFragmentManager.findFragmentById(AppResources.id.frame_container) != null) return
        // Missing extras give a null URL and a false full-screen flag.
        val fragment = H5TopicLiveTbsFragment().apply { arguments = bundleOf(KEY_URL to intent.getStringExtra(KEY_URL), KEY_FULL_SCREEN to intent.getBooleanExtra(KEY_FULL_SCREEN, false)) }
        supportFragmentManager.beginTransaction().replace(AppResources.id.frame_container, fragment).commitNow()
    }

    class H5TopicLiveTbsFragment : BaseTbsWebViewFragment<BaseViewModel, ViewBinding>() {
        override fun getViewModelClass() = BaseViewModel::class.java

        /**
         * The flag is read straight from the arguments; from then on, the binding's class stands
         * for the layout everywhere else.
         */
        override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): ViewBinding =
            if (requireArguments().getBoolean(KEY_FULL_SCREEN)) FragmentTbsH5TopicLiveFullScreenBinding.inflate(inflater, container, false)
            else FragmentTbsH5TopicLiveBinding.inflate(inflater, container, false)

        override fun createWebView(): WebView =
            (binding as? FragmentTbsH5TopicLiveBinding)?.webView ?: (binding as FragmentTbsH5TopicLiveFullScreenBinding).webView

        /**
         * In full screen the cast fails, so no back listener is set.
         */
        override fun setupListeners() {
            (binding as? FragmentTbsH5TopicLiveBinding)?.ivBack?.setOnClickListener { closePage() }
        }

        /**
         * Title updates are dropped in full screen.
         */
        override fun onTitleReceived(title: String) {
            (binding as? FragmentTbsH5TopicLiveBinding)?.tvTitle?.text = title
        }

        override fun initData() {
            super.initData()
            // Loads after the inherited initData has run.
            loadUrl(requireArguments().getString(KEY_URL))
        }
    }

    companion object {
        /**
         * The full-screen default is evaluated from SpUtils.isH5FullScreen() on each call; callers
         * may pass an explicit value instead.
         */
        fun start(activity: Activity, url: String, fullScreen: Boolean = SpUtils.isH5FullScreen()) {
            activity.startActivity(Intent(activity, H5TopicLiveTbsActivity::class.java).putExtra(KEY_URL, url).putExtra(KEY_FULL_SCREEN, fullScreen))
        }
    }
}
