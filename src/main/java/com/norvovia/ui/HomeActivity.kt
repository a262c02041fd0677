/*
 * Hosts the home screen's bottom tab bar and swaps one fragment per tab inside R.id.container. The
 * key of the tab on screen lives in mViewModel.shopStateFlow: selectTab and showTab write it, and
 * the switchTo methods and back handling read it. initData starts several flow collectors on
 * lifecycleScope. They show or hide the shop, mall, points and sign-in tabs, and they swap the
 * shop and mine keys between their TBS and non-TBS variants. handleIntent routes deep links and
 * "type"/"content" extras to H5 screens, or stores them in SpUtils until the user logs in. A back
 * press is first offered to the current tab's web view or fragment, and an unhandled one needs a
 * second press within 3 seconds to finish every activity.
 */
package com.norvovia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import app.auth.TagHolder
import com.just.agentweb.AgentWeb
import com.tencent.smtt.sdk.WebView
import com.vellevik.lib_base.base.AdaptsUtils
import com.vellevik.lib_base.base.BaseActivity
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.bean.ShopSwitchBean
import com.norvovia.R
import com.norvovia.bean.ApplyWindowInsetsBean
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.databinding.ActivityHomeBinding
import com.norvovia.dialog.H5TopicInDialog
import com.norvovia.ui.fragment.LiveHomeFragment
import com.norvovia.ui.fragment.MallMainFragment
import com.norvovia.ui.fragment.Review1Fragment
import com.norvovia.ui.fragment.Review2Fragment
import com.norvovia.ui.login.GuidanceActivity
import com.norvovia.ui.web.BaseWebViewFragment
import com.norvovia.ui.web.H5TopicLiveActivity
import com.norvovia.ui.web.ShopMainFragment
import com.norvovia.ui.web.WeFragment
import com.norvovia.ui.web.tbs.BaseTbsWebViewFragment
import com.norvovia.ui.web.tbs.H5TopicLiveTbsActivity
import com.norvovia.ui.web.tbs.TbsShopMainFragment
import com.norvovia.ui.web.tbs.TbsWeFragment
import com.norvovia.utils.HomeStyle
import com.norvovia.utils.InitResourcesUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.VersionUpdateUtils
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.HomeViewModel
import app.cydalix.ActivityStack
import app.cydalix.EventBusUtils
import common.LiveListLoader
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.Logger
import common.NavGuard
import app.cydalix.SpUtils
import app.cydalix.ToastUtils
import ext.ViewUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import quavomex.login.QuavomexLoginUtils
import vzan.live.chuan_shan_jia.fragments.HomeShortVideoFragment

/**
 * mViewModel and mBinding, used throughout, are typed by these two generic arguments and come from
 * BaseActivity.
 */
class HomeActivity : BaseActivity<HomeViewModel, ActivityHomeBinding>() {

    companion object {
        /**
         * 启动首页
         */
        fun startHomeActivity(ctx: Context, type: String, content: String) {
            // handleIntent reads these two extras back; it acts only when type is "h5", "live" or
            // "order".
            val intent = Intent(ctx, HomeActivity::class.java).apply {
                putExtra("type", type)
                putExtra("content", content)
            }
            ctx.startActivity(intent)
        }

    }
    /**
     * Holds the SystemClock.uptimeMillis() value of the last back press that no tab handled;
     * handleBackPressed compares against it to detect a second press within 3000 ms.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Holds the data URI of the latest intent given to handleIntent. It is recorded before the
     * NavGuard check and before the URI is cleared from the intent, so onResume still sees it.
     */
    private var launchUri: Uri? = null

    override fun getViewModelClass(): Class<HomeViewModel> {
        return HomeViewModel::class.java
    }

    /**
     * Each tab fragment below is built once, on the first showTab call that finds no fragment
     * under its tag, and the same instance is reused afterwards.
     */
    private val shopMainFragment: ShopMainFragment by lazy {
        ShopMainFragment.newInstance()
    }

    private val mallMainFragment: MallMainFragment by lazy {
        MallMainFragment.newInstance()
    }

    private val tbsShopMainFragment: TbsShopMainFragment by lazy {
        TbsShopMainFragment.newInstance()
    }

    private val liveHomeFragment: LiveHomeFragment by lazy {
        LiveHomeFragment.newInstance()
    }

    private val shortVideoFragment: HomeShortVideoFragment by lazy {
        HomeShortVideoFragment.newInstance()
    }

    private val weFragment: WeFragment by lazy {
        WeFragment.newInstance()
    }

    private val tbsWeFragment: TbsWeFragment by lazy {
        TbsWeFragment.newInstance()
    }

    private val review1Fragment: Review1Fragment by lazy {
        Review1Fragment.newInstance()
    }

    private val review2Fragment: Review2Fragment by lazy {
        Review2Fragment.newInstance()
    }

    /**
     * Assigned only in registerBackCallback, which initView calls only for logged-in users;
     * nothing else in this class reads it.
     */
    private lateinit var onBackPressedCallback: OnBackPressedCallback

    override fun initData() {

        // mViewModel.isFirstLoad records whether the shop tab has been turned on. mallOpen true on
        // a false flag shows the tab and switches to it. mallOpen false or null on a true flag
        // hides the tab and moves to the live tab. A null bean is ignored.
        lifecycleScope.launch {
            LiveRoomNotificationUtils.getShopSwitchState().collect(object : FlowCollector<ShopSwitchBean?> {
                override suspend fun emit(value: ShopSwitchBean?) {
                    onShopSwitch(value)
                }

                suspend fun onShopSwitch(bean: ShopSwitchBean?) {
                    QuavomexLoginUtils.logout()
                    Logger.log("==============监听直播间id是否改变============$bean")
                    bean?.let {
                        if (bean.mallOpen == true) {
                            // 商城开启
                            if (mViewModel.isFirstLoad) {
                                // This return leaves onShopSwitch only; the collector keeps
                                // receiving later emissions.
                                return
                            }
                            // In the audit version, for a channel name matching this check, the
                            // shop tab is never turned on here. initView tests the same condition
                            // to start on the home tab instead.
                            if(SpUtils.isAuditVersion() && "".contains(InitResourcesUtils.getUMChannelName())) {
                                return
                            }
                            // The flag is set before switching, so a repeated mallOpen=true
                            // emission returns early instead of selecting the shop tab again.
                            mViewModel.isFirstLoad = true
                            mBinding.tabShop.visibility = View.VISIBLE
                            switchToShop()
                        } else {
                            if(mViewModel.isFirstLoad){
                                mViewModel.isFirstLoad = false
                                mBinding.tabShop.visibility = View.GONE
                                switchToLive()
                            }
                        }
                    }
                }
            })
        }


        lifecycleScope.launch {
            // Only the keys change here; the tab on screen is not reselected. The new keys take
            // effect on the next switchToShop, switchToMine or selectTab call, and showTab maps
            // each of them to its fragment.
            LiveRoomNotificationUtils.getWebTbsFlow().collect(object : FlowCollector<Boolean> {
                override suspend fun emit(value: Boolean) {
                    onModeChanged(value)

                }

                suspend fun onModeChanged(useTbs: Boolean) {
                    //切换WebView
                    mViewModel.shopType = if (useTbs) mViewModel.tbsShopKey else mViewModel.shopFallbackKey
                    mViewModel.weType = if (useTbs) mViewModel.tbsWeKey else mViewModel.weKey
                }
            })
        }

        lifecycleScope.launch {
            // The emitted value is ignored. Each emission re-reads the stored shop switch and
            // reapplies the shop, points and sign-in visibility rules, which the end of initData
            // also applies once at startup.
            LiveRoomNotificationUtils.getAuditVersionFlow().collect(object : FlowCollector<Boolean> {
                override suspend fun emit(value: Boolean) {
                    onMallSwitchChanged(value)
                }

                suspend fun onMallSwitchChanged(changed: Boolean) {
                    val bean = LiveRoomNotificationUtils.readShopSwitch()
                    bean?.let {
                        if (SpUtils.isAuditVersion() && "".contains(InitResourcesUtils.getUMChannelName())){
                            return
                        }
                        if (it.mallOpen == true && !mViewModel.isFirstLoad) {
                            mViewModel.isFirstLoad = true
                            mBinding.tabShop.visibility = View.VISIBLE
                            switchToShop()
                        }
                    }

                    // contains tests whether the channel name appears as a substring of this
                    // single string, not whether it equals one of the listed names.
                    if (SpUtils.isAuditVersion() && "vivo、oppo、xiaomi、yingyongbao、huawei、honor、vzan".contains(
                            InitResourcesUtils.getUMChannelName()
                        )) {
                        ViewUtils.setVisible(mBinding.tabPoints, true)
                    } else {
                        ViewUtils.setVisible(mBinding.tabPoints, false)
                    }

                    if (SpUtils.isAuditVersion() && "".contains(InitResourcesUtils.getUMChannelName())) {
                        ViewUtils.setVisible(mBinding.tabSignIn, true)
                    } else {
                        ViewUtils.setVisible(mBinding.tabSignIn, false)
                    }
                }
            })
        }

        lifecycleScope.launch {
            // Shows the push dialog at most once per mViewModel.oneDayMillis for the first stored
            // zbid. For example, with a stored time of 0 the elapsed value exceeds a day, so the
            // dialog is shown and the current time is saved.
            mViewModel.broadcastSwitchFlow.collect(object : FlowCollector<Boolean> {
                override suspend fun emit(value: Boolean) {
                    onUserChanged(value)
                }

                suspend fun onUserChanged(changed: Boolean) {
                    try {
                        val zbid = LiveRoomNotificationUtils.readFirstZbid()
                        zbid?.let {
                            val elapsed =
                                System.currentTimeMillis() - SpUtils.getLiveSubscriptionTime(it)
                            if (elapsed >= mViewModel.oneDayMillis) {
                                // The timestamp is saved before the dialog is shown, so another
                                // emission inside the same window does not show it again.
                                SpUtils.saveLiveSubscriptionTime(it, System.currentTimeMillis())
                                mViewModel.showPushDialog(this@HomeActivity)
                            }
                        }
                    } catch (e: Exception) {

                    }
                }
            })
        }

        lifecycleScope.launch {
            // Each topic with a non-null url opens H5TopicInDialog under the tag
            // "H5TopicInDialog". Topics arrive here after loadTopicInfoByLiveUrl, which is called
            // from initData.
            mViewModel.topicInfoFlow.collect(object : FlowCollector<HistoryTopicBean> {
                override suspend fun emit(value: HistoryTopicBean) {
                    onHistoryTopic(value)
                }

                suspend fun onHistoryTopic(topic: HistoryTopicBean) {
                    val url = topic.url
                    url?.let {
                        H5TopicInDialog.newInstance(topic, it).show(
                            supportFragmentManager,
                            "H5TopicInDialog"
                        )
                    }
                }
            })
        }

        lifecycleScope.launch {
            QuavomexLoginUtils.loggedInFlow.collect(object : FlowCollector<Boolean?> {
                override suspend fun emit(value: Boolean?) {
                    onBooleanChanged(value)
                }

                suspend fun onBooleanChanged(value: Boolean?) {

                }
            })
        }

        // This is a second collector on the same shop switch flow, and it governs only the mall
        // tab. If the mall tab is on screen and the shop is no longer available, it moves to the
        // mine tab. The mall tab's visibility then follows MallMainFragment.isShopAvailable().
        lifecycleScope.launch {
            LiveRoomNotificationUtils.getShopSwitchState()
                .collect(object : FlowCollector<ShopSwitchBean?> {
                    override suspend fun emit(value: ShopSwitchBean?) {
                        if (mViewModel.shopStateFlow.value == mViewModel.mallKey
                            && !MallMainFragment.isShopAvailable()
                        ) {
                            // performClick runs tabMine's click listener, which initView sets only
                            // for logged-in users; without a listener the click does nothing.
                            mBinding.tabMine.performClick()
                        }
                        if (MallMainFragment.isShopAvailable()) {
                            ViewUtils.setVisible(mBinding.tabMall, true)
                        } else {
                            ViewUtils.setVisible(mBinding.tabMall, false)
                        }

                    }
                })
        }
        mViewModel.checkCydaLixPermission()
        checkVersionUpdate()
        // the push prompt: the room's reminder switch, then the message settings
        if (SpUtils.isLoggedIn()) mViewModel.checkBroadcastReminderSwitch()

        // A pending topic path takes precedence over a pending H5 path. handleIntent stores both
        // while the user is logged out. Each is overwritten with an empty string after use, so it
        // is acted on once.
        if (!SpUtils.topicLoginPath.isNullOrEmpty() && SpUtils.isLoggedIn()) {
            SpUtils.topicLoginPath?.let {
                mViewModel.loadTopicInfoByLiveUrl(it, 2)
            }
            SpUtils.saveTopicLoginPath("")
        } else if (!SpUtils.h5LoginPath.isNullOrEmpty() && SpUtils.isLoggedIn()) {
            val currentActivity = ActivityStack.currentActivity()
            IntentUtils.startH5TopicLiveActivity(currentActivity, SpUtils.h5LoginPath)
            SpUtils.setH5LoginPath("")
        }

        if (SpUtils.isProtocolShown) {
            // After a 500 ms delay, the update check receives the launched coroutine's own scope
            // as its first argument.
            CoroutineScope(Dispatchers.Main).launch {
                delay(500)
                VersionUpdateUtils.checkHasNewVersion(this, false)
            }
        }

        if (SpUtils.isAuditVersion() && ("").contains(InitResourcesUtils.getUMChannelName())) {
            // "0" is the same id onMessageEvent passes when no live room id is available.
            mViewModel.checkAppMallOpen("0")
        }

        // Same points and sign-in visibility rules as the audit-version collector, applied once at
        // startup.
        if (SpUtils.isAuditVersion() && "vivo、oppo、xiaomi、yingyongbao、huawei、honor、vzan".contains(InitResourcesUtils.getUMChannelName())) {
            ViewUtils.setVisible(mBinding.tabPoints, true)
        } else {
            ViewUtils.setVisible(mBinding.tabPoints, false)
        }

        if (SpUtils.isAuditVersion() && "".contains(InitResourcesUtils.getUMChannelName())) {
            ViewUtils.setVisible(mBinding.tabSignIn, true)
        } else {
            ViewUtils.setVisible(mBinding.tabSignIn, false)
        }
    }

    fun checkVersionUpdate() {
        lifecycleScope.launch {
            delay(500)
        }
    }

    override fun initView() {
        // The short play tab starts hidden, but its click listener is still attached.
        ViewUtils.setVisible(mBinding.tabShortPlay, false)
        // 小黄车
        ViewUtils.setVisible(mBinding.tabMall, MallMainFragment.isShopAvailable())
        mBinding.tabShortPlay.setOnClickListener { switchToShortPlay() }

        // Paired with EventBusUtils.unregister in onDestroy.
        EventBusUtils.register(this)

        // Runs before the login check, so a logged-out user's deep link can still be stored in
        // SpUtils for after login.
        handleIntent(intent)

        val isLogin = SpUtils.isLoggedIn()
        // Logged-out users get no tab listeners, no selected tab and no back callback; they are
        // sent to the guidance screen.
        if (isLogin) {
            mBinding.tabShop.setOnClickListener { switchToShop() }
            mBinding.tabMall.setOnClickListener { switchToMall() }
            mBinding.tabLive.setOnClickListener { switchToLive() }
            mBinding.tabMine.setOnClickListener { switchToMine() }
            mBinding.tabPoints.setOnClickListener { switchToPoints() }
            mBinding.tabSignIn.setOnClickListener { switchToSignIn() }
            ViewUtils.setVisible(mBinding.tabLive, HomeStyle.fromValue("0") != HomeStyle.STYLE_0)
            // The audit-version branch starts on the home tab with the shop tab hidden. Otherwise
            // isFirstLoad is set to true, so a later mallOpen=false emission hides the shop tab
            // and switches to live.
            if (SpUtils.isAuditVersion() && "".contains(
                    InitResourcesUtils.getUMChannelName()
                )
            ) {
                mViewModel.shopStateFlow.value = mViewModel.homeKey
                mBinding.tabShop.visibility = View.GONE
            } else {
                mViewModel.isFirstLoad = true
            }
            // Selects whichever key shopStateFlow already holds, which is its initial value from
            // the view model unless the branch above replaced it.
            selectTab(mViewModel.shopStateFlow.value)
            registerBackCallback()
        } else {
            lifecycleScope.launch {
                IntentUtils.startGuidanceActivity(this@HomeActivity)
                ActivityStack.finishActivity(GuidanceActivity::class.java)
            }
        }
    }

    override fun createBinding(): ActivityHomeBinding {
        return ActivityHomeBinding.inflate(layoutInflater)
    }

    fun handleIntent(intent: Intent?) {
        // Recorded before the guard, so onResume sees the URI even when navigation is blocked.
        launchUri = intent?.data
        // A blocked NavGuard skips both the deep link and the "type" extras.
        if (NavGuard.isBlocked()) {
            return
        }
        val uri = intent?.data
        Logger.log("=======uri======, $uri")
        uri?.let {
            val host = uri.host
            val path = uri.path
            val encodedPath = uri.encodedPath
            val query = uri.query

            val h5Type = uri.getQueryParameter("h5Type")
            // For "002" the first non-empty topicPath value is used. When the user is logged out
            // it is stored, possibly null, and this return exits handleIntent itself, because let
            // is inline. Then the intent data is not cleared and the "type" extras are not read.
            if ("002" == h5Type) {
                Logger.log("=======h5Type====002==")
                val topicPaths = uri.getQueryParameters("topicPath")
                val path = topicPaths.firstOrNull { it.length > 0 }
                if (!SpUtils.isLoggedIn()) {
                    Logger.log("=======h5Type====topicPath==$path")
                    SpUtils.saveTopicLoginPath(path)
                    return
                } else if (path != null) {
                    Logger.log("=======h5Type====topicPath==$path")
                    IntentUtils.showH5TopicInDialog(supportFragmentManager, path)
                } else {
                    ToastUtils.show("观看url null")
                }
            } else if ("003" == h5Type) {
                val h5Paths = uri.getQueryParameters("h5Path")
                val path = h5Paths.firstOrNull { it.length > 0 }
                if (!path.isNullOrEmpty()) {
                    if (!SpUtils.isLoggedIn()) {
                        SpUtils.setH5LoginPath(path)
                    } else {
                        IntentUtils.startH5TopicLiveActivity(this@HomeActivity, path)
                    }
                }
            }
            // Clearing the data means later reads of this intent's data return null.
            intent?.data = null
            Logger.log(
                "======scheme=====" + host + "\n" +
                        path + "\n" +
                        encodedPath + "\n" +
                        query + "\n" +
                        h5Type
            )
        }

        // All three types open the same H5 activity with the content string; a missing content
        // extra is ignored.
        when (intent?.getStringExtra("type")) {
            "h5" -> {
                val content = intent?.getStringExtra("content")
                Logger.log("======type===content==$content")
                content?.let {
                    IntentUtils.startH5TopicLiveActivity(this@HomeActivity, content)
                }
            }

            "live" -> {
                val content = intent?.getStringExtra("content")
                Logger.log("======type===content==$content")
                content?.let {
                    IntentUtils.startH5TopicLiveActivity(this@HomeActivity, content)
                }
            }

            "order" -> {
                val content = intent?.getStringExtra("content")
                Logger.log("======type===content==$content")
                content?.let {
                    IntentUtils.startH5TopicLiveActivity(this@HomeActivity, content)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent is not called, so the activity's intent property keeps the original intent;
        // only this call sees the new one.
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // For a logged-in user, the clipboard is read unless the launch URI counts as an external
        // H5 open.
        if (SpUtils.isLoggedIn()) {
            if (IntentUtils.isExternalOpenH5(launchUri)) {

            } else {
                IntentUtils.getClipboardData()
            }
        }
    }

    /**
     * EventBus delivers on the main thread, so the tab and fragment calls here run on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent<*>) {
        when (event.code) {
            // Selects the current shop key's tab, then loads the live list on the IO dispatcher.
            // After that it checks mall state with the first live room's id. An empty list or an
            // exception falls back to "0", while a first room with a null id triggers no check.
            655367 -> {
                selectTab(mViewModel.shopType)
                QuavomexLoginUtils.logout()
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        LiveListLoader.load(this@HomeActivity)
                    }
                    try {
                        val liveList = LiveRoomNotificationUtils.getLiveList()
                        if (liveList.isNotEmpty()) {
                            liveList.get(0).id?.let {
                                mViewModel.checkAppMallOpen(it)
                            }
                        } else {
                            mViewModel.checkAppMallOpen("0")  //都是用同一个默认值
                        }
                    } catch (e: Exception) {
                        mViewModel.checkAppMallOpen("0")
                    }
                }
            }

            // Strips one trailing slash before building the URL, so a domain "x/" becomes "x" and
            // the URL starts with "x/live/m/mine/unlockReward". An empty domain or a missing zbid
            // stops here. The v parameter is the current time in milliseconds, so each URL
            // differs.
            655369 -> {
                val domainUrl = SpUtils.domainUrl
                val normalizedDomain = if (domainUrl.endsWith("/")) {
                    domainUrl.substring(0, domainUrl.length - 1)
                } else {
                    domainUrl
                }
                if (normalizedDomain.isEmpty()) {
                    return
                }
                val firstZbid = LiveRoomNotificationUtils.readFirstZbid() ?: return
                val currentVersionCode: String = System.currentTimeMillis().toString()
                val unlockRewardUrl = String.format("%s/live/m/mine/unlockReward?zbid=%s&v=%s", normalizedDomain, firstZbid, currentVersionCode)
                Logger.logWithTag("Home ==>", "onMessageEvent $unlockRewardUrl")
                if (unlockRewardUrl.isNotBlank()) {
                    // The TBS or platform WebView activity is picked by the same
                    // SpUtils.isWebTbs() setting each time this runs.
                    if (SpUtils.isWebTbs()) {
                        H5TopicLiveTbsActivity.start(this@HomeActivity, unlockRewardUrl)
                    } else {
                        H5TopicLiveActivity.start(this@HomeActivity, unlockRewardUrl)
                    }
                }
            }
        }
    }

    /**
     * Tapping the short play tab while it is already shown does nothing. Switching to it also
     * calls loadDomain.
     */
    fun switchToShortPlay() {
        if (NavGuard.isBlocked()) {
            return
        }
        if (mViewModel.shopStateFlow.value != mViewModel.shortVideoKey) {
            selectTab(mViewModel.shortVideoKey)
            mViewModel.loadDomain()
        }
    }

    /**
     * Tapping the shop tab while it is already shown refreshes its fragment through
     * TagHolder.onRefreshTag instead of reselecting it. switchToMall and switchToMine follow the
     * same pattern.
     */
    fun switchToShop() {
        if (mViewModel.shopStateFlow.value != mViewModel.shopType) {
            selectTab(mViewModel.shopType)
        } else {
            val fragment = supportFragmentManager.findFragmentByTag(mViewModel.shopType)
            if (fragment is TagHolder) {
                fragment.onRefreshTag("")
            }
        }
    }

    fun switchToMall() {
        if (mViewModel.shopStateFlow.value != mViewModel.mallKey) {
            selectTab(mViewModel.mallKey)
        } else {
            val fragment = supportFragmentManager.findFragmentByTag(mViewModel.mallKey)
            if (fragment is TagHolder) {
                fragment.onRefreshTag("")
            }
        }
    }

    fun switchToLive() {
        if (mViewModel.shopStateFlow.value != mViewModel.homeKey) {
            selectTab(mViewModel.homeKey)
        }
    }

    fun switchToMine() {
        if (mViewModel.shopStateFlow.value != mViewModel.weType) {
            selectTab(mViewModel.weType)
        } else {
            val fragment = supportFragmentManager.findFragmentByTag(mViewModel.weType)
            if (fragment is TagHolder) {
                fragment.onRefreshTag("")
            }
        }
    }

    /**
     * The points and sign-in tabs refresh their fragment through refresh() when tapped again, not
     * through TagHolder.
     */
    fun switchToPoints() {
        if (mViewModel.shopStateFlow.value != mViewModel.review1Key) {
            selectTab(mViewModel.review1Key)
        } else {
            val fragment = supportFragmentManager.findFragmentByTag(mViewModel.review1Key)
            if (fragment is Review1Fragment) {
                fragment.refresh()
            }
        }
    }

    fun switchToSignIn() {
        if (mViewModel.shopStateFlow.value != mViewModel.review2Key) {
            selectTab(mViewModel.review2Key)
        } else {
            val fragment = supportFragmentManager.findFragmentByTag(mViewModel.review2Key)
            if (fragment is Review2Fragment) {
                fragment.refresh()
            }
        }
    }

    /**
     * The previous key is read before showTab overwrites shopStateFlow. Every tab icon and label
     * is compared to the new tag. shopType and weType are read at call time, so after a TBS switch
     * a different key highlights those tabs.
     */
    fun selectTab(tag: String?) {
        val previous = mViewModel.shopStateFlow.value
        // 切换图标状态
        mBinding.ivTabShop.setImageResource(
            if (mViewModel.shopType == tag)
                R.mipmap.icon_main_shop_highlight
            else
                R.mipmap.icon_main_shop_normal
        )
        mBinding.ivTabMall.setImageResource(
            if (mViewModel.mallKey == tag)
                R.drawable.ic_tab_mall_selected
            else
                R.drawable.ic_tab_mall_normal
        )
        mBinding.ivTabLive.setImageResource(
            if (mViewModel.homeKey == tag)
                R.mipmap.icon_tab_live
            else
                R.mipmap.icon_tab_live_normal
        )
        mBinding.ivTabShortPlay.setImageResource(
            if (mViewModel.shortVideoKey == tag)
                R.mipmap.icon_main_short_play_highlight
            else
                R.mipmap.icon_main_short_play_normal
        )

        // The mine tab highlights only when tag equals the current weType, so the weKey or
        // tbsWeKey not in use leaves it unhighlighted.
        mBinding.ivTabMine.setImageResource(
            if (mViewModel.weType == tag)
                R.mipmap.icon_tab_mine
            else
                R.mipmap.icon_tab_mine_normal
        )

        mBinding.ivTabPoints.setImageResource(
            if (mViewModel.review1Key == tag)
                R.drawable.ic_tab_points_selected
            else
                R.drawable.ic_tab_points_normal
        )
        mBinding.ivTabSignIn.setImageResource(
            if (mViewModel.review2Key == tag)
                R.drawable.ic_tab_signin_selected
            else
                R.drawable.ic_tab_signin_normal
        )


        mBinding.tvTabShop.isSelected = mViewModel.shopType == tag
        mBinding.tvTabShop.refreshTextStyle()

        mBinding.tvTabMall.isSelected = mViewModel.mallKey == tag
        mBinding.tvTabMall.refreshTextStyle()

        mBinding.tvTabLive.isSelected = mViewModel.homeKey == tag
        mBinding.tvTabLive.refreshTextStyle()

        mBinding.tvTabMine.isSelected = mViewModel.weType == tag
        mBinding.tvTabMine.refreshTextStyle()

        mBinding.tvTabShortPlay.isSelected = mViewModel.shortVideoKey == tag
        mBinding.tvTabShortPlay.refreshTextStyle()

        mBinding.tvTabPoints.isSelected = mViewModel.review1Key == tag
        mBinding.tvTabPoints.refreshTextStyle()

        mBinding.tvTabSignIn.isSelected = mViewModel.review2Key == tag
        mBinding.tvTabSignIn.refreshTextStyle()

        ViewUtils.setVisible(mBinding.bottomDivider, (tag != mViewModel.shortVideoKey))

        // The short video tab uses a black theme. The white icon set here replaces the highlight
        // icon chosen above, so this block must stay after the icon updates.
        if (tag == mViewModel.shortVideoKey) {
            mBinding.bottomNavigationBar.setBackgroundResource(R.color.black)
            mBinding.tvTabShortPlay.setTextColor(getColorStateList(R.color.white))
            mBinding.ivTabShortPlay.setImageResource(R.mipmap.icon_main_short_play_white)
            AdaptsUtils.applyStatusBar(this, false, false)
            mBinding.layoutHome.setBackgroundResource(R.color.black)
        } else {
            mBinding.tvTabShortPlay.setTextColor(getColorStateList(R.color.tab_text_color))
            mBinding.bottomNavigationBar.setBackgroundResource(R.drawable.shape_home_bottom_navigation_bar_bg)
            AdaptsUtils.applyStatusBar(this, true, true)
            mBinding.layoutHome.setBackgroundResource(R.drawable.shape_home_bg)
        }

        // re-selecting the shown tab must not queue a hide that lands after the show
        if (previous != tag) hideFragment(previous)
        showTab(tag)
    }

    /**
     * Commits only when a fragment with this tag exists; otherwise the transaction is dropped.
     * commitAllowingStateLoss is asynchronous, so this hide runs after showTab's immediate commit.
     */
    fun hideFragment(tag: String?) {
        supportFragmentManager.beginTransaction().apply {
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            fragment?.let {
                hide(fragment)
                commitAllowingStateLoss()
            }
        }
    }

    /**
     * The state is written before the lookup, so an unknown tag still becomes the current key even
     * though no fragment is added. Adding with the tag lets later findFragmentByTag calls find the
     * fragment, and the shop and mine type keys must match one of these branches.
     */
    fun showTab(tag: String?) {
        // 更新 ViewModel 状态
        mViewModel.shopStateFlow.value = tag
        supportFragmentManager.beginTransaction().apply {
            var fragment = supportFragmentManager.findFragmentByTag(tag)
            if (fragment == null) {
                fragment = when (tag) {
                    mViewModel.shopFallbackKey -> shopMainFragment
                    mViewModel.mallKey -> mallMainFragment
                    mViewModel.tbsShopKey -> tbsShopMainFragment
                    mViewModel.homeKey -> liveHomeFragment
                    mViewModel.weKey -> weFragment
                    mViewModel.tbsWeKey -> tbsWeFragment
                    mViewModel.review1Key -> review1Fragment
                    mViewModel.review2Key -> review2Fragment
                    mViewModel.shortVideoKey -> shortVideoFragment
                    else -> null
                }
                fragment?.let {
                    add(R.id.container, it, tag)
                }
            } else {
                show(fragment)
            }
            // commitNow attaches or shows the fragment before onRefreshTag is called on it.
            commitNowAllowingStateLoss()
            if (fragment is TagHolder) {
                fragment.onRefreshTag("")
            }
        }
    }

    override fun onApplyWindowInsets(
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // 获取系统栏的 insets
        // 设置底部和左右填充
        val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // The top inset is left unpadded, so content can draw under the status bar while the sides
        // and bottom avoid the system bars.
        v.setPadding(systemBarsInsets.left, 0, systemBarsInsets.right, systemBarsInsets.bottom)

        // 获取不同类型的 insets
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())

        // 打印每个 inset 的顶部高度
        Log.d("ApplyWindowInsets===>", "SystemBars top: ${systemBars.top}")
        Log.d("ApplyWindowInsets===>", "StatusBar top: ${statusBars.top}")
        Log.d("ApplyWindowInsets===>", "Cutout top: ${displayCutout.top}")


        // The emit runs in a coroutine because the flow's emit is a suspend function.
        lifecycleScope.launch {
            mViewModel.applyWindowInsetsFlow.emit(ApplyWindowInsetsBean(v, insets))
        }
        return insets
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView.
        EventBusUtils.unregister(this)
    }

    fun registerBackCallback() {
        // The callback is enabled from the start and is tied to this activity's lifecycle by
        // addCallback(this, ...).
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPressed()
            }
        }
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    /**
     * 处理返回键按下事件。
     */
    private fun handleBackPressed() {
        var isHandled = false

        // Tab keys without a branch here, such as homeKey and shortVideoKey, go straight to the
        // exit check below.
        when (mViewModel.shopStateFlow.value) {
            mViewModel.weKey -> {
                val weFragment = supportFragmentManager.findFragmentByTag(mViewModel.weKey)
                isHandled = handleWebBack(
                    (weFragment as? WeFragment)?.getAgent(),
                    weFragment as? WeFragment
                )
            }

            mViewModel.tbsWeKey -> {
                val tbsWeFragment =
                    supportFragmentManager.findFragmentByTag(mViewModel.tbsWeKey) as? TbsWeFragment
                isHandled =
                    handleTbsWebBack(tbsWeFragment?.webView, tbsWeFragment)
            }

            mViewModel.shopFallbackKey -> {
                val shopFallbackFragment =
                    supportFragmentManager.findFragmentByTag(mViewModel.shopFallbackKey)
                isHandled = handleWebBack(
                    (shopFallbackFragment as? ShopMainFragment)?.getAgent(),
                    shopFallbackFragment as? ShopMainFragment
                )
            }

            mViewModel.mallKey -> {
                val mallFragment = supportFragmentManager.findFragmentByTag(mViewModel.mallKey)
                isHandled = handleWebBack(
                    (mallFragment as? MallMainFragment)?.getAgent(),
                    mallFragment as? MallMainFragment
                )
            }

            mViewModel.tbsShopKey -> {
                val tbsShopFragment =
                    supportFragmentManager.findFragmentByTag(mViewModel.tbsShopKey) as? TbsShopMainFragment
                isHandled = handleTbsWebBack(tbsShopFragment?.webView, tbsShopFragment)
            }

            mViewModel.review1Key -> {
                val review1Fragment =
                    supportFragmentManager.findFragmentByTag(mViewModel.review1Key) as? Review1Fragment
                isHandled = review1Fragment?.handleBack() ?: false
            }

            mViewModel.review2Key -> {
                val review2Fragment =
                    supportFragmentManager.findFragmentByTag(mViewModel.review2Key) as? Review2Fragment
                isHandled = review2Fragment?.handleBack() ?: false
            }
        }

        // For example, an unhandled press at 10000 ms stores 10000 and shows the toast. A press at
        // 12500 ms is 2500 ms later, so every activity is finished, while one at 13500 ms would
        // store the new time and show the toast again.
        if (!isHandled) {
            val currentTime = SystemClock.uptimeMillis()
            if (currentTime - lastBackPressTime < 3000) {
                ActivityStack.finishAll()
            } else {
                lastBackPressTime = currentTime
                // 调用 ToastUtils 显示提示信息
                val againPressExitAppMessage = getString(R.string.again_press_exit_app)
                ToastUtils.show(againPressExitAppMessage)
            }
        }
    }

    /**
     * 处理非 TBS WebView 的返回操作。
     */
    fun handleWebBack(webAgent: AgentWeb?, fragment: BaseWebViewFragment<*, *>?): Boolean {
        var isHandled = false
        webAgent?.let {
            val currentUrl: String? = it.getWebCreator().getWebView().url
            if (WebViewConfig.isYiBaoPayUrl(currentUrl)) {
                it.getWebCreator().getWebView().goBack()
                isHandled = true
                fragment?.refreshPage()
            } else {
                isHandled = it.handleKeyEvent(KeyEvent.KEYCODE_BACK, null)
            }
        }
        return isHandled
    }

    /**
     * 处理 TBS WebView 的返回操作。
     */
    fun handleTbsWebBack(
        webView: WebView?,
        fragment: BaseTbsWebViewFragment<*, *>?
    ): Boolean {
        // Unlike the non-TBS version, a YiBao pay URL here only refreshes the fragment and does
        // not navigate back. Otherwise the web view goes back when it can, and false is returned
        // when it cannot or webView is null.
        var isHandled = false
        webView?.let {
            if (WebViewConfig.isYiBaoPayUrl(it.url)) {
                fragment?.refreshPage()
                isHandled = true
            } else if (it.canGoBack()) {
                it.goBack()
                isHandled = true
            }
        }
        return isHandled
    }

}
