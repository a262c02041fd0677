/*
 * Shows a topic or live room H5 page in one fragment whose layout depends on the full-screen flag.
 * The normal layout has a back button and a title bar; the full-screen layout only has a web
 * container. The activity copies the URL and flag from its intent into the fragment's arguments,
 * and the fragment picks its binding, container and listeners from that flag. The page loads after
 * the inherited observeState runs, and H5TopicLiveTbsActivity reads the same key constants.
 */
package com.norvovia.ui.web

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.viewbinding.ViewBinding
import app.cydalix.SpUtils
import com.norvovia.AppResources
import com.norvovia.databinding.ActivityH5TopicLiveBinding
import com.norvovia.databinding.FragmentH5TopicLiveBinding
import com.norvovia.databinding.FragmentH5TopicLiveFullScreenBinding
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.base.BaseViewModel

/**
 * 话题/直播间 H5 页：全屏时不显示标题栏
 */
class H5TopicLiveActivity : BaseActivity<BaseViewModel, ActivityH5TopicLiveBinding>() {

    override fun getViewModelClass() = BaseViewModel::class.java

    override fun createBinding() = ActivityH5TopicLiveBinding.inflate(layoutInflater)

    override fun initView() {
        if (supportFragmentManager.findFragmentById(AppResources.id.frame_container) != null) return
        // The full-screen flag defaults to false when the extra is missing, whereas start takes
        // its default from SpUtils.
        val fragment = H5TopicLiveFragment().apply { arguments = bundleOf(KEY_URL to intent.getStringExtra(KEY_URL), KEY_FULL_SCREEN to intent.getBooleanExtra(KEY_FULL_SCREEN, false)) }
        supportFragmentManager.beginTransaction().replace(AppResources.id.frame_container, fragment).commitNow()
    }

    class H5TopicLiveFragment : BaseWebViewFragment<BaseViewModel, ViewBinding>() {
        /**
         * This is a getter, so it reads the arguments on every access instead of caching the
         * value.
         */
        private val fullScreen get() = requireArguments().getBoolean(KEY_FULL_SCREEN)

        override fun getViewModelClass() = BaseViewModel::class.java

        /**
         * The binding type is fixed here; every later use tells the two layouts apart by casting
         * binding.
         */
        override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): ViewBinding =
            if (fullScreen) FragmentH5TopicLiveFullScreenBinding.inflate(inflater, container, false)
            else FragmentH5TopicLiveBinding.inflate(inflater, container, false)

        override fun getWebContainer(): ViewGroup =
            (binding as? FragmentH5TopicLiveBinding)?.ll ?: (binding as FragmentH5TopicLiveFullScreenBinding).ll

        /**
         * In full screen the cast fails and no back listener is set, so the page has no back
         * button of its own.
         */
        override fun setupListeners() {
            (binding as? FragmentH5TopicLiveBinding)?.ivBack?.setOnClickListener { closePage() }
        }

        /**
         * The title is dropped in full screen, since that layout has no title view.
         */
        override fun onTitleChanged(title: String) {
            (binding as? FragmentH5TopicLiveBinding)?.tvTitle?.text = title
        }

        override fun observeState() {
            super.observeState()
            loadUrl(requireArguments().getString(KEY_URL))
        }
    }

    companion object {
        const val KEY_URL = "url"
        const val KEY_FULL_SCREEN = "full_screen"

        /** @param fullScreen 全屏页面（默认按服务端下发的直播间全屏设置） */
        fun start(activity: Activity, url: String, fullScreen: Boolean = SpUtils.isH5FullScreen()) {
            // The default argument is evaluated at each call, so the setting is read when the page
            // is launched.
            activity.startActivity(Intent(activity, H5TopicLiveActivity::class.java).putExtra(KEY_URL, url).putExtra(KEY_FULL_SCREEN, fullScreen))
        }
    }
}
