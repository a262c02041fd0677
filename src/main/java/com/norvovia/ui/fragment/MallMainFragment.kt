/*
 * Shows the shop web page inside the shared WebView base fragment. It loads the address published
 * by the shop switch state flow whenever the shop is open and that address is non-empty. Title and
 * URL callbacks from the base class are copied into text views. The title bar forwards a back key
 * to the web agent, and it is hidden on pages whose URL contains the sort-index marker. A second
 * collector turns window insets from the activity-scoped HomeViewModel into root padding. One
 * message code triggers a page refresh.
 */
package com.norvovia.ui.fragment

import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import ext.setVisible
import com.vellevik.lib_base.bean.MessageEvent
import com.norvovia.databinding.FragmentMainMallBinding
import com.norvovia.ui.web.BaseWebViewFragment
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.HomeViewModel
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.Logger
import kotlinx.coroutines.launch
import org.json.JSONException

class MallMainFragment : BaseWebViewFragment<HomeViewModel, FragmentMainMallBinding>() {

    companion object {
        const val LOG_TAG: String = "MallMain===>"
        const val SORT_INDEX_MARKER: String = "#/SortIndex/"

        fun newInstance(): MallMainFragment = MallMainFragment()

        /**
         * Returns true only when the current state value is non-null, shopOpen is true and shopUrl
         * is neither null nor empty; a null state yields false.
         */
        fun isShopAvailable(): Boolean {
            val state = LiveRoomNotificationUtils.getShopSwitchState().value
            return state?.shopOpen == true &&
                !LiveRoomNotificationUtils.getShopSwitchState().value?.shopUrl.isNullOrEmpty()
        }
    }

    override fun getViewModelClass(): Class<HomeViewModel> = HomeViewModel::class.java

    /**
     * 商城Fragment共享Activity级别的ViewModel
     */
    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentMainMallBinding {
        return FragmentMainMallBinding.inflate(inflater, container, false)
    }

    override fun setupListeners() {
        // 设置标题栏点击
        binding.rlTitle.setOnClickListener {
            // The click sends a back key code with a null event to the agent; when getAgent
            // returns null the tap does nothing.
            getAgent()?.handleKeyEvent(KeyEvent.KEYCODE_BACK, null)
        }
    }

    override fun getWebContainer(): ViewGroup {
        return binding.ll
    }

    override fun onTitleChanged(title: String) {
        binding.tvTitle.text = title
    }

    override fun onUrlChanged(url: String) {
        binding.tvShopUrl.text = url
    }

    override fun observeState() {
        super.observeState()

        // 监听商城开关状态，加载商城地址
        viewLifecycleOwner.lifecycleScope.launch {
            // Null states and states with a null shopUrl are skipped entirely, so the empty layout
            // keeps its previous visibility; an empty URL shows the empty layout without loading
            // anything.
            LiveRoomNotificationUtils.getShopSwitchState().collect {
                it?.let {
                    it.shopUrl?.let { url ->
                        if (isShopAvailable()) {
                            loadUrl(url)
                        }
                        binding.layoutEmpty.setVisible(url.isEmpty())
                    }
                }
            }
        }

        /**
         * 窗口边界插入监听：根据系统栏和输入法设置根布局padding
         */
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.applyWindowInsetsFlow.collect { bean ->
                val systemBarsInsets = bean.insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val isIME = bean.insets.isVisible(WindowInsetsCompat.Type.ime())
                // With the keyboard up, the padding is the IME bottom minus 60dp minus the
                // navigation bar bottom, e.g. 900 − 180 (60dp at density 3) − 120 = 600 px;
                // otherwise it is the navigation bar's top inset.
                val bottomPadding = if (isIME) {
                    val imeInsets = bean.insets.getInsets(WindowInsetsCompat.Type.ime())
                    imeInsets.bottom - WebViewConfig.dp2px(
                        requireActivity(), 60f
                    ) - bean.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                } else {
                    bean.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top
                }
                binding.root.setPadding(
                    systemBarsInsets.left,
                    systemBarsInsets.top,
                    systemBarsInsets.right,
                    bottomPadding
                )
            }
        }
    }

    override fun onPageStartedHook(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStartedHook(view, url, favicon)
        Logger.debug(LOG_TAG, "onPageStarted p1 = $url")
        // A null URL counts as not containing the marker, so the title bar stays visible.
        binding.rlTitle.setVisible(!(url?.contains(SORT_INDEX_MARKER) ?: false))
    }

    @Throws(JSONException::class)
    override fun onMessageEvent(event: MessageEvent<Any?>) {
        super.onMessageEvent(event)
        when (event.code) {
            // Only this code is handled here; every other event is passed only to the base class.
            655368 -> {
                // 收到该事件时刷新页面
                lifecycleScope.launch {
                    refreshPage()
                }
            }
        }
    }
}
