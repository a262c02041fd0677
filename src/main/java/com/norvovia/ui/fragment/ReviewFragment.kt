/*
 * Shows a review-progress web page in a WebView that the base class manages through getAgent(),
 * placing it in the binding's ll container. initData loads the view model's review URL, and
 * btnReload loads that same URL again. Back handling starts at handleBack, which returns false
 * when there is no history and otherwise calls handleBackPress. Title callbacks set the title text
 * and, after a short pause, show ivBack only while the page can go back. A window-insets listener
 * pads the root view for the system bars and the keyboard.
 */
package com.norvovia.ui.fragment

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import app.cydalix.Logger
import com.norvovia.databinding.FragmentReviewBinding
import com.norvovia.ui.web.BaseWebViewFragment
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.ReviewFragmentViewModel
import coroutine.DelayUtils
import ext.showIf
import kotlinx.coroutines.launch

/**
 * 在线申核审核进度
 */
open class ReviewFragment : BaseWebViewFragment<ReviewFragmentViewModel, FragmentReviewBinding>() {

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentReviewBinding {
        return FragmentReviewBinding.inflate(inflater, container, false)
    }

    override fun getViewModelClass(): Class<ReviewFragmentViewModel> {
        return ReviewFragmentViewModel::class.java
    }

    override fun getWebContainer(): ViewGroup {
        return getBinding().ll
    }

    override fun initData() {
        super.initData()
        loadUrl(getViewModel().getReviewUrl())
    }

    /**
     * WebView返回事件
     */
    fun handleBackPress() {
        // On a URL matched by isYiBaoPayUrl, the WebView steps back once and then the whole page
        // is closed. Any other URL passes a back key event to the agent.
        if (WebViewConfig.isYiBaoPayUrl(getAgent()?.getWebCreator()?.getWebView()?.url)) {
            getAgent()?.getWebCreator()?.getWebView()?.goBack()
            closePage()
        } else {
            getAgent()?.handleKeyEvent(KeyEvent.KEYCODE_BACK, null)
        }
    }

    /** 首页标签的返回：页面可后退时后退并返回 true */
    fun handleBack(): Boolean {
        // A null agent, creator or WebView also makes this comparison false, so the caller handles
        // back itself.
        if (getAgent()?.getWebCreator()?.getWebView()?.canGoBack() != true) return false
        handleBackPress()
        return true
    }

    /** 首页标签被再次点击时刷新 */
    fun refresh() = refreshPage()

    /**
     * 关闭Fragment
     */
    fun closeFragment() {
        closePage()
    }

    /**
     * 设置点击事件
     */
    override fun setupListeners() {
        // 重新加载初始页面
        getBinding().btnReload.setOnClickListener {
            loadUrl(getViewModel().getReviewUrl())
        }
        // 返回按钮
        getBinding().ivBack.setOnClickListener {
            // This button only moves through history. On the first page a tap does nothing, and
            // unlike handleBackPress it never closes the page.
            if (getAgent()?.getWebCreator()?.getWebView()?.canGoBack() == true) {
                getAgent()?.getWebCreator()?.getWebView()?.goBack()
            }
        }
        getBinding().extraAction.showIf(false)
        getBinding().extraHint.showIf(false)

        // The insets listener is installed from here, so it exists once listeners are set up; a
        // later call replaces the earlier listener.
        setupWindowInsets()
    }

    /**
     * 处理WindowInsets，适配键盘和导航栏
     */
    fun setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(getBinding().root) { v, windowInsets ->
            // 获取系统栏和键盘的信息
            val systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            val isVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime())
            val imeBottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val navBarBottom = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val navBarTop = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).top
            Logger.log("=====left==" + systemBarsInsets.left + "===" + systemBarsInsets.right + "=====navBarbottom=" + navBarBottom +"navBarTop:"+navBarTop+"========" + debugState())
            //pTop 通常是状态栏
            val pLeft = systemBarsInsets.left
            val pTop = systemBarsInsets.top
            val pRight = systemBarsInsets.right
            // With no keyboard showing, the bottom padding is the navigation bar's top inset.
            var pBottom = navBarTop

            if (isVisible) {
                // 键盘显示时，底部留出键盘高度（减去60dp及导航栏高度）
                pBottom = imeBottom - WebViewConfig.dp2px(requireActivity(), 60f) - navBarBottom
            }

            v.setPadding(pLeft, pTop, pRight, pBottom)

            // The insets are returned unchanged, so child views still receive them.
            windowInsets
        }
    }

    /**
     * URL changes need no work here; ivBack visibility is updated from onTitleChanged instead.
     */
    override fun onUrlChanged(url: String) {
    }

    /**
     * 标题变化
     */
    override fun onTitleChanged(title: String) {
        getBinding().tvTitle.text = title
        lifecycleScope.launch {
            // canGoBack is read 500 ms after the title arrives, inside lifecycleScope, so the job
            // is dropped if the lifecycle ends first.
            DelayUtils.delay(500)
            getBinding().ivBack.showIf(getAgent()?.getWebCreator()?.getWebView()?.canGoBack() == true)
        }
    }

    companion object {

        fun newInstance() = ReviewFragment()
    }

}
