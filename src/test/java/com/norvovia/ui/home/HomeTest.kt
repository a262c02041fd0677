package com.norvovia.ui.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.SpUtils
import app.network.AppManager
import com.norvovia.R
import com.norvovia.dialog.H5TopicInDialog
import com.norvovia.dialog.PushDialog
import com.norvovia.dialog.TopicSearchDialog
import com.norvovia.jpush.JPushActivity
import com.norvovia.ui.HomeActivity
import com.norvovia.ui.activity.SoftwareSettingsActivity
import com.norvovia.ui.fragment.LiveHomeFragment
import com.norvovia.ui.web.H5TopicLiveActivity
import com.norvovia.ui.web.ShopMainFragment
import com.norvovia.ui.web.WeFragment
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.TeenModeManager
import com.vellevik.lib_base.bean.MessageEvent
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stub.server.BackendStub
import testing.clockPastEarlierTests
import testing.lastToast
import testing.waitFor
import testing.waitForStart

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private val room = BackendStub.state.room("2001", "直播间2001")

    @Before
    fun signedIn() {
        BackendStub.start()
        clockPastEarlierTests()
        SpUtils.acceptProtocol()
        SpUtils.setAuditVersion(false)
        testing.signIn("13700000001")
    }

    /** Home screens built by a test; closed after it, so work they still have queued can't run in the next one. */
    private val screens = mutableListOf<ActivityController<HomeActivity>>()

    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    private fun home(intent: Intent? = null) =
        (if (intent == null) Robolectric.buildActivity(HomeActivity::class.java) else Robolectric.buildActivity(HomeActivity::class.java, intent)).setup().also { screens += it }.get()

    private fun HomeActivity.visibleTab(): androidx.fragment.app.Fragment {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return supportFragmentManager.fragments.single { it.isVisible }
    }

    /** E1: the tabs for a signed-in user, switching, re-tap, and back that exits on the second press. */
    @Test
    fun tabsSwitchAndBack() {
        val home = home()
        assertTrue(home.visibleTab() is ShopMainFragment)
        assertEquals(View.GONE, home.findViewById<View>(R.id.tab_short_play)!!.visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.tab_points)!!.visibility)
        home.findViewById<View>(R.id.tab_mine)!!.performClick()
        assertTrue(home.visibleTab() is WeFragment)
        home.findViewById<View>(R.id.tab_mine)!!.performClick() // re-tap: the page is refreshed, the tab stays
        assertTrue(home.visibleTab() is WeFragment)

        home.onBackPressedDispatcher.onBackPressed()
        assertEquals(home.getString(R.string.again_press_exit_app), lastToast())
        assertFalse(home.isFinishing)
        home.onBackPressedDispatcher.onBackPressed()
        assertTrue(home.isFinishing)
    }

    /** E1: with the TBS switch on, the shop and mine tabs are the X5 pages. */
    @Test
    fun tbsSwitchPicksTheX5Pages() {
        SpUtils.setWebTbs(true)
        val home = home()
        assertTrue(home.visibleTab().javaClass.simpleName, home.visibleTab() is com.norvovia.ui.web.tbs.TbsShopMainFragment)
        SpUtils.setWebTbs(false)
    }

    /** E2: the shop tab loads the mall of the room's shop switch. */
    @Test
    fun shopTabLoadsTheMall() {
        val home = home()
        LiveRoomNotificationUtils.saveFirstZbid(room.zbId)
        home.findViewById<View>(R.id.tab_shop)!!.performClick()
        val shop = home.visibleTab() as ShopMainFragment
        runBlocking { AppManager.fetchShopSwitch(hashMapOf("zbid" to room.zbId)).dataObj }!!.let { LiveRoomNotificationUtils.saveShopSwitch(it) }
        waitFor("mall page") { shadowOf(shop.getAgent()!!.getWebCreator().getWebView()).lastLoadedUrl?.contains("h5/mall?zbid=2001") == true }
    }

    /** E5: the Mine tab shows the mine page, and its settings entry opens the settings screen. */
    @Test
    fun mineTabReachesSettings() {
        val home = home()
        home.findViewById<View>(R.id.tab_mine)!!.performClick()
        val mine = home.visibleTab() as WeFragment
        waitFor("mine page") { shadowOf(mine.getAgent()!!.getWebCreator().getWebView()).lastLoadedUrl?.contains("/h5/mine") == true }
        mine.requireView().findViewById<View>(R.id.iv_setting)!!.performClick()
        waitForStart(SoftwareSettingsActivity::class.java)
    }

    /** E4: the live tab lists the viewing history from the server. */
    @Test
    fun liveTabShowsHistory() {
        val user = BackendStub.state.users.values.single { it.phone == "13700000001" }
        BackendStub.state.history[user.id] = mutableListOf(BackendStub.state.topic("301", room.zbId, "看过的直播"))
        val home = home()
        home.selectTab("home")
        val live = home.visibleTab() as LiveHomeFragment
        waitFor("history") { (live.requireView().findViewById<android.view.ViewGroup>(R.id.ll_history))!!.childCount == 1 }
        live.requireView().findViewById<View>(R.id.tv_search)!!.performClick()
        waitFor("search dialog") { live.childFragmentManager.findFragmentByTag("TopicSearchDialog") != null }
    }

    /** E8: a deep link while signed in opens its page; while signed out it is kept and replayed after login. */
    @Test
    fun deepLinks() {
        home(Intent(Intent.ACTION_VIEW, Uri.parse("norvovia://open?h5Type=003&h5Path=https%3A%2F%2Fh5.test%2Fpage")))
        assertEquals("https://h5.test/page", waitForStart(H5TopicLiveActivity::class.java).getStringExtra("url"))

        val token = SpUtils.getToken()
        SpUtils.clearSession(null)
        SpUtils.acceptProtocol()
        home(Intent(Intent.ACTION_VIEW, Uri.parse("norvovia://open?h5Type=003&h5Path=https%3A%2F%2Fh5.test%2Flater")))
        assertEquals("https://h5.test/later", SpUtils.h5LoginPath)
        SpUtils.saveCookie(com.vellevik.lib_base.bean.CookieBean(id = "1", authorization = token))
        home()
        assertEquals("https://h5.test/later", waitForStart(H5TopicLiveActivity::class.java).getStringExtra("url"))
        assertEquals("", SpUtils.h5LoginPath)
    }

    /** E8: a push notification opened reaches Home with its type and link. */
    @Test
    fun pushOpen() {
        val payload = """{"msg_id":"m1","rom_type":1,"n_extras":{"type":"live","link":"https://h5.test/live/page/9"}}"""
        Robolectric.buildActivity(JPushActivity::class.java, Intent().putExtra("JMessageExtra", payload)).setup()
        val open = waitForStart(HomeActivity::class.java)
        assertEquals("live", open.getStringExtra("type"))
        home(open)
        assertEquals("https://h5.test/live/page/9", waitForStart(H5TopicLiveActivity::class.java).getStringExtra("url"))
    }

    /** E9: a share text on the clipboard opens the topic dialog once. */
    @Test
    fun clipboardShareCode() {
        BackendStub.state.topic("401", room.zbId, "剪贴板话题")
        val home = home()
        val clipboard = home.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("share", "快来看 https://h5.example.test/live/page/401 直播"))
        IntentUtils.getClipboardData()
        waitFor("topic dialog") { home.supportFragmentManager.findFragmentByTag("H5TopicInDialog") is H5TopicInDialog }
        (home.supportFragmentManager.findFragmentByTag("H5TopicInDialog") as H5TopicInDialog).dismissNow()
        val before = BackendStub.state.requests.count { it.endsWith("/topic/recognize") }
        IntentUtils.getClipboardData()
        waitFor("clipboard read") { true.also { Thread.sleep(700) } }
        assertEquals(before, BackendStub.state.requests.count { it.endsWith("/topic/recognize") })
    }

    /** E10: a typed link opens the live page; an empty one is refused; teen mode blocks the search. */
    @Test
    fun topicSearch() {
        BackendStub.state.topic("501", room.zbId, "搜索的话题")
        val home = home()
        val dialog = TopicSearchDialog()
        dialog.show(home.supportFragmentManager, "search")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val input = dialog.requireView().findViewById<EditText>(R.id.search_input)!!
        val search = dialog.requireView().findViewById<View>(R.id.search_button)!!
        search.performClick()
        assertTrue(lastToast()!!.isNotEmpty())
        input.setText("https://h5.example.test/live/page/501")
        search.performClick()
        assertTrue(waitForStart(H5TopicLiveActivity::class.java).getStringExtra("url")!!.endsWith("live/page/501"))
        assertEquals("2001", LiveRoomNotificationUtils.readFirstZbid())

        TeenModeManager.setTeenModeEnabled(true)
        val blocked = BackendStub.state.requests.size
        search.performClick()
        assertEquals(blocked, BackendStub.state.requests.size)
        TeenModeManager.setTeenModeEnabled(false)
    }

    /** E11: with the room's reminder on and alerts off, Home prompts once a day per room; subscribing saves it. */
    @Test
    fun pushPrompt() {
        LiveRoomNotificationUtils.saveFirstZbid(room.zbId)
        val home = home()
        waitFor("push prompt") { home.supportFragmentManager.findFragmentByTag("PushDialog") is PushDialog }
        val dialog = home.supportFragmentManager.findFragmentByTag("PushDialog") as PushDialog
        dialog.requireView().findViewById<View>(R.id.tv_confirm)!!.performClick()
        waitFor("settings saved") { SpUtils.getMsgSetting()?.liveStreamAlertEnable == "1" }
        assertTrue(SpUtils.getMsgSetting()!!.liveSubscribe!!.any { it.zbId == room.zbId && it.subscribeFlag == "1" })
        assertTrue(SpUtils.getLiveSubscriptionTime(room.zbId) > 0)

        // alerts off again on the server: still no second prompt for this room within the day
        runBlocking { AppManager.saveMsgSetting("""{"liveStreamAlertEnable":"0"}""") }
        val again = home()
        waitFor("settings re-read") { SpUtils.getMsgSetting()?.liveStreamAlertEnable == "0" }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(again.supportFragmentManager.findFragmentByTag("PushDialog"))
    }

    /** E12: an account change re-selects the shop tab, signs the short-drama user out and re-checks the mall. */
    @Test
    fun accountChange() {
        val home = home()
        val checks = BackendStub.state.requests.count { it.endsWith("/shop/switch") }
        EventBus.getDefault().post(MessageEvent<Any?>(655367, null))
        waitFor("mall re-checked") { BackendStub.state.requests.count { it.endsWith("/shop/switch") } > checks }
        assertTrue(home.visibleTab() is ShopMainFragment)
        assertFalse(quavomex.login.QuavomexLoginUtils.loggedInFlow.value == true)
    }

    /** E12: in the audit version the mall check asks for the demo room, which becomes the first room. */
    @Test
    fun auditModeMallCheck() {
        SpUtils.setAuditVersion(true)
        BackendStub.state.demoRoom = BackendStub.state.room("2999", "演示直播间").zbId
        home()
        EventBus.getDefault().post(MessageEvent<Any?>(655367, null))
        waitFor("demo room") { LiveRoomNotificationUtils.readFirstZbid() == "2999" }
    }

    /** E3: the mall tab loads the shop URL of an open shop. */
    @Test
    fun mallTab() {
        val home = home()
        runBlocking { AppManager.fetchShopSwitch(hashMapOf("zbid" to room.zbId)).dataObj }!!.let { LiveRoomNotificationUtils.saveShopSwitch(it) }
        waitFor("mall tab shown") { home.findViewById<View>(R.id.tab_mall)!!.visibility == View.VISIBLE }
        home.findViewById<View>(R.id.tab_mall)!!.performClick()
        val mall = home.visibleTab() as com.norvovia.ui.fragment.MallMainFragment
        waitFor("shop page") { shadowOf(mall.getAgent()!!.getWebCreator().getWebView()).lastLoadedUrl?.contains("h5/shop?zbid=2001") == true }
    }

    /** E6: the points and sign-in tabs load their pages. */
    @Test
    fun reviewTabs() {
        val home = home()
        home.selectTab("review1")
        val points = home.visibleTab() as com.norvovia.ui.fragment.Review1Fragment
        waitFor("points page") { shadowOf(points.getAgent()!!.getWebCreator().getWebView()).lastLoadedUrl?.contains("/h5/points") == true }
        assertFalse(points.handleBack())
        home.selectTab("review2")
        val signIn = home.visibleTab() as com.norvovia.ui.fragment.Review2Fragment
        waitFor("sign-in page") { shadowOf(signIn.getAgent()!!.getWebCreator().getWebView()).lastLoadedUrl?.contains("/h5/signin") == true }
    }

    /** E7: recent rooms, the device's first and then the server's; the pick is returned. */
    @Test
    fun switchLiveRoom() {
        val user = BackendStub.state.users.values.single { it.phone == "13700000001" }
        BackendStub.state.room("2002", "服务端直播间")
        BackendStub.state.history[user.id] = mutableListOf(BackendStub.state.topic("302", "2002", "服务端看过的"))
        LiveRoomNotificationUtils.addShopToLiveList(com.vellevik.lib_base.bean.ShopSwitchBean(id = "2001", name = "本机直播间"))
        val controller = Robolectric.buildActivity(ShopLiveSwitchActivity::class.java).setup()
        val list = controller.get().findViewById<android.widget.ListView>(R.id.list_view)!!
        waitFor("rooms") { list.adapter.count == 2 }
        assertEquals("2001", (list.adapter.getItem(0) as com.vellevik.lib_base.bean.LiveItemBean).id)
        assertEquals("2002", (list.adapter.getItem(1) as com.vellevik.lib_base.bean.LiveItemBean).id)
        list.performItemClick(null, 1, 1)
        assertEquals("2002", shadowOf(controller.get()).resultIntent.getStringExtra(ShopLiveSwitchActivity.DATA_ID))
        assertTrue(controller.get().isFinishing)
    }
}
