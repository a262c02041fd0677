/*
 * Shows a shop web page inside the web container provided by BaseWebViewFragment, with a bar
 * holding back, title, switch-shop and mall buttons. The activity-scoped HomeViewModel holds
 * pendingLiveUrl and liveUrlCache, so a shop URL that arrives while the fragment is paused is
 * cached and then loaded on resume. Flows from LiveRoomNotificationUtils decide which URL loads,
 * whether the back and switch buttons show, and which zbid is checked. The insets flow sets the
 * root padding. Switching shops goes through an activity result that saves the chosen id and posts
 * event 655368.
 */
package com.norvovia.ui.web

import android.content.Intent
import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import app.cydalix.SpUtils
import app.cydalix.EventBusUtils
import app.cydalix.Logger
import app.cydalix.LiveRoomNotificationUtils
import ext.ViewUtils
import com.vellevik.lib_base.bean.MessageEvent
import com.norvovia.R
import com.norvovia.databinding.FragmentShopMainBinding
import com.norvovia.ui.home.ShopLiveSwitchActivity
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.HomeViewModel
import org.json.JSONException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 店铺主页Fragment
 *
 * 基于 BaseWebViewFragment 统一导航栏和网页容器
 * - 导航栏：返回 + 标题 + 切换店铺 + 进入商城
 */
class ShopMainFragment : BaseWebViewFragment<HomeViewModel, FragmentShopMainBinding>() {

    /**
     * registerForActivityResult must run before the fragment reaches STARTED, or it throws.
     * Because of that, setupListeners reads this property to force the lazy registration early.
     */
    val resultLauncher: ActivityResultLauncher<Intent> by lazy { createResultLauncher() }

    companion object {
        const val TAG = "ShopMain===>"
        /**
         * If a page URL contains this marker, onPageStartedHook hides the back button.
         */
        const val FIXUP_MARKER = "#/FixupIndex/"

        fun newInstance(): ShopMainFragment = ShopMainFragment()
    }

    override fun getViewModelClass(): Class<HomeViewModel> =
        HomeViewModel::class.java

    /**
     * The view model is scoped to the activity, so any other owner in the same activity that asks
     * for HomeViewModel shares pendingLiveUrl and liveUrlCache.
     */
    override fun getViewModelStoreOwner(): ViewModelStoreOwner =
        requireActivity()

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentShopMainBinding =
        FragmentShopMainBinding.inflate(inflater, container, false)

    override fun getWebContainer(): ViewGroup = binding.ll

    override fun onPageStartedHook(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStartedHook(view, url, favicon)
        Logger.debug(TAG, "onPageStarted p1 = $url")
        // A null URL counts as not a fixup page, so the back button stays visible. For example,
        // "…/#/FixupIndex/x" hides it.
        val isFixupUrl = url?.contains(FIXUP_MARKER) ?: false
        ViewUtils.setVisible(binding.ivBack, !isFixupUrl)
    }

    @Throws(JSONException::class)
    override fun onMessageEvent(event: MessageEvent<Any?>) {
        super.onMessageEvent(event)
        // onSwitchResult posts this code with data 1, and that case is skipped. Any other data
        // value reloads the page after a 300 ms delay.
        if (event.code == 655368) {
            val isSwitchResult = event.data == 1
            if (!isSwitchResult) {
                lifecycleScope.launch {
                    delay(300)
                    refreshPage()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // With this flag false, the shop-switch collector caches incoming URLs instead of loading
        // them.
        viewModel.pendingLiveUrl = false
    }

    override fun onResume() {
        super.onResume()
        viewModel.pendingLiveUrl = true
        // The cache is cleared after loading so the same URL does not load again on the next
        // resume.
        if (!viewModel.liveUrlCache.isNullOrEmpty()) {
            Logger.info("LiveRoomNotificationUtils", "=======首页====onVisible=====11===${viewModel.liveUrlCache}")
            loadUrl(viewModel.liveUrlCache)
            viewModel.liveUrlCache = ""
        }
    }

    override fun setupListeners() {
        // Touching the lazy property here triggers the early registration described above.
        resultLauncher // 初始化

        binding.ivBack.setOnClickListener(::onBackClick)
        binding.ivSwitch.setOnClickListener(::onSwitchClick)
        binding.ivMall.apply {
            visibility = View.VISIBLE
            setImageResource(R.mipmap.icon_home_cen)
            setOnClickListener(::onMallClick)
        }

        // 审核模式隐藏切换按钮
        ViewUtils.setVisible(binding.ivSwitch, !SpUtils.isAuditVersion())
    }

    override fun observeState() {
        super.observeState()

        // 监听切换店铺URL变化
        viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomNotificationUtils.getShopSwitchState().collect { bean ->
                ViewUtils.setVisible(binding.ivBack, false)
                bean?.mallUrl?.let {
                    // The flag is true only between onResume and onPause.
                    if (viewModel.pendingLiveUrl) {
                        loadUrl(it)
                    } else {
                        viewModel.liveUrlCache = it
                    }

                }
                // url 为空时显示
                binding.ivNoShop.visibility = if (bean?.mallUrl.isNullOrEmpty()) View.VISIBLE else View.GONE            }
        }

        // 监听 zbid 变化
        viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomNotificationUtils.getZbidState().collect { zbid ->
                Logger.log("===========zbid===$zbid")
                // A null zbid and "0" both fall back to loadLastViewedZbid. Any other value checks
                // whether that shop's mall is open.
                if (zbid != null) {
                    if (zbid == "0") {
                        viewModel.loadLastViewedZbid()
                    } else {
                        viewModel.checkAppMallOpen(zbid)
                    }
                } else {
                    viewModel.loadLastViewedZbid()
                }
            }
        }

        // 监听切换按钮隐藏标志
        viewLifecycleOwner.lifecycleScope.launch {
            LiveRoomNotificationUtils.getAuditVersionFlow().collect { hidden ->
                ViewUtils.setVisible(binding.ivSwitch, !hidden)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.applyWindowInsetsFlow.collect { bean ->
                Logger.log("=====left==mApplyWindowInsetsFlow=====insets===${bean.insets}")
                val statusInsets = bean.insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val isKeyboardVisible = bean.insets.isVisible(WindowInsetsCompat.Type.ime())
                val keyboardHeight: Int =
                    bean.insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val navBarBottom =
                    bean.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val navBarTop = bean.insets.getInsets(WindowInsetsCompat.Type.navigationBars()).top
                Logger.log("=====left==${statusInsets.left}===${statusInsets.right}=====navBarbottom=$navBarBottom" + "navBarTop:$navBarTop========" + debugState())
                // When the keyboard is visible, bottom padding is keyboardHeight minus 60dp minus
                // the nav bar bottom. For example, with a 900px keyboard, 60dp equal to 180px and
                // a 120px nav bar, the padding is 600px. Otherwise the bottom padding is the nav
                // bar's top inset.
                binding.root.setPadding(
                    statusInsets.left, statusInsets.top, statusInsets.right, if (isKeyboardVisible) {
                        keyboardHeight - WebViewConfig.dp2px(
                            requireActivity(), 60f
                        ) - navBarBottom
                    } else {
                        navBarTop
                    }
                )
            }
        }
    }

    // ==================== 事件处理 ====================

    private fun onBackClick(v: View) {
        // The back key goes to the web agent. The safe call does nothing when agent is null.
        agent?.handleKeyEvent(KeyEvent.KEYCODE_BACK, null)
    }

    private fun onSwitchClick(v: View) {
        val intent = ShopLiveSwitchActivity.newIntent(requireActivity())
        resultLauncher.launch(intent)
    }

    private fun onMallClick(v: View) {
        // If a saved bean exists, the page refreshes when there is no zbid or when mallUrl already
        // contains the zbid (mallUrl "…id=42" with zbid "42"). Otherwise that zbid is checked.
        // Without a bean, a null zbid loads the last viewed shop.
        val shopSwitchBean = LiveRoomNotificationUtils.readShopSwitch()
        val zbid = LiveRoomNotificationUtils.readFirstZbid()

        if (shopSwitchBean != null) {
            if (zbid == null) {
                refreshPage(true)
            } else if (shopSwitchBean.mallUrl?.contains(zbid) == true) {
                refreshPage(true)
            } else {
                viewModel.checkAppMallOpen(zbid)
            }
        } else {
            if (zbid == null) {
                viewModel.loadLastViewedZbid()
            } else {
                viewModel.checkAppMallOpen(zbid)
            }
        }
    }

    private fun createResultLauncher() = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onSwitchResult(result)
    }

    private fun onSwitchResult(result: ActivityResult) {
        // A missing or non-numeric DATA_ID becomes null, so nothing is saved. Parsing to Long also
        // normalizes the text, so "007" is saved as "7".
        val shopId = result.data?.getStringExtra("DATA_ID")
            ?.toLongOrNull()
        shopId?.let {
            LiveRoomNotificationUtils.saveFirstZbid(it.toString())
            // Data 1 marks this as a switch result, so onMessageEvent here skips its delayed
            // refresh.
            EventBusUtils.post(MessageEvent(655368, 1))
        }
    }

    override fun onTitleChanged(title: String) {
        // The title comes from the loaded page through the base class callback.
        binding.tvTitle.text = title
        Logger.debug(TAG, "setTitle = ${binding.tvTitle.text}")
    }

    override fun onUrlChanged(url: String) {
        binding.tvUrl.text = url
    }
}
