/*
 * Drives the app's H5 page hosts under Robolectric against a stubbed backend with a signed-in
 * user. Each test builds a page activity, reaches its single fragment and web view, then replays
 * WebViewClient callbacks or calls the JavaScript bridge objects directly. Results are read back
 * from the shadow web view (the loaded URL and the evaluated script), the cookie store, the stub's
 * uploaded log lines, toasts and the intents the app started. Helpers fake a failed main-frame
 * load, check the error page and its browser button, and check that the session cookie stays on
 * the page's host. Asynchronous effects are awaited with waitFor instead of being asserted at
 * once.
 */
package com.norvovia.ui.web

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.SpUtils
import app.jsbridge.NewAndroidInterface
import app.jsbridge.WebJsBridge
import app.network.AppManager
import com.norvovia.R
import com.norvovia.ui.HomeActivity
import com.norvovia.ui.login.GuidanceActivity
import com.norvovia.ui.web.tbs.H5TopicLiveTbsActivity
import com.norvovia.utils.WebViewConfig
import com.norvovia.viewmodel.BaseWebViewViewModel
import com.tencent.mm.opensdk.modelpay.PayResp
import com.vellevik.lib_base.bean.MessageEvent
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.BackendStub
import testing.clockPastEarlierTests
import testing.lastToast
import testing.startedIntents
import testing.waitFor
import testing.waitForStart

@RunWith(RobolectricTestRunner::class)
class WebTest {

    /**
     * Runs before every test. Audit mode is turned off because, as WebViewConfigTest shows,
     * getDebugStr returns an empty string while it is on. The sign-in gives every page an
     * encrypted id, which session() looks for in cookies.
     */
    @Before
    fun signedIn() {
        BackendStub.start()
        clockPastEarlierTests()
        SpUtils.acceptProtocol()
        SpUtils.setAuditVersion(false)
        testing.signIn("13600000001")
    }

    /**
     * Starts H5TopicLiveActivity with the url extra and runs it to the resumed state. single()
     * throws unless the activity holds exactly one fragment, so a second fragment would fail every
     * test that uses this helper.
     */
    private fun page(url: String): H5TopicLiveActivity.H5TopicLiveFragment {
        val intent = Intent(RuntimeEnvironment.getApplication(), H5TopicLiveActivity::class.java).putExtra("url", url)
        val activity = Robolectric.buildActivity(H5TopicLiveActivity::class.java, intent).setup().get()
        return activity.supportFragmentManager.fragments.single() as H5TopicLiveActivity.H5TopicLiveFragment
    }

    /**
     * Reaches the WebView through the fragment's agent; the !! fails the test with a
     * NullPointerException when no agent exists yet.
     */
    private fun H5TopicLiveActivity.H5TopicLiveFragment.web(): WebView = getAgent()!!.getWebCreator().getWebView()

    /** Plays a failed main-frame load of [url] in [web] (host lookup). */
    private fun failLoading(web: WebView, url: String) {
        // The request is marked as the main frame, so the error counts as the failure of the page
        // itself. The remaining fields are fixed values that these tests never check.
        val mainFrame = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        // Calls the client the page registered on this web view directly, the way the framework
        // would after a failed host lookup.
        shadowOf(web).webViewClient.onReceivedError(web, mainFrame, error)
    }

    /** The error page is on screen with its message; its button opens [url] in the browser, and does nothing where no browser is. */
    private fun assertErrorPageOpens(page: View, url: String) {
        // Searches from the root view rather than the fragment's view. isShown also requires every
        // ancestor to be visible, so a hidden error container fails the check.
        val message = page.rootView.findViewById<android.widget.TextView>(R.id.tv_error_message)!!
        assertTrue(message.isShown && message.text.contains("无法解析域名"))
        val button = page.rootView.findViewById<View>(R.id.btn_open_in_browser)!!
        // The first click runs with activity checks on, where Robolectric throws if no activity
        // resolves the VIEW intent; passing means the button survives that case. The second click,
        // with checks off, records the intent that is then compared with url.
        withoutOtherApps { button.performClick() }
        button.performClick()
        assertEquals(Uri.parse(url), startedIntents().last { it.action == Intent.ACTION_VIEW }.data)
    }

    /** Runs [calls] on a device where no other app handles an Intent. */
    private fun withoutOtherApps(calls: () -> Unit) {
        // With checkActivities(true), Robolectric's startActivity throws ActivityNotFoundException
        // for any intent that no installed activity resolves. The finally switches checks back off
        // even if calls throws, so later steps of the same test record intents normally.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        try { calls() } finally { shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false) }
    }

    /** The session cookie (the signed-in user's encrypted id as a value). */
    private fun session() = Regex("=${SpUtils.getEncryId()}\\b")

    /** The session cookie is not set for a page on another host, and no load report carries it. */
    private fun assertSessionStaysHome(web: WebView, loaded: String) {
        // Starts a page on another host, whose cookies must hold no value equal to the encrypted
        // id. ?: "" turns a missing cookie string into a pass. The \b in session() stops a longer
        // value from matching: id abc does not match =abcd.
        shadowOf(web).webViewClient.onPageStarted(web, "https://other.example.org/p", null)
        assertFalse(session().containsMatchIn(CookieManager.getInstance().getCookie("https://other.example.org/p") ?: ""))
        // Waits for the load report first, because checking the uploads before any arrive would
        // pass without testing anything.
        waitFor("load report") { BackendStub.state.logUploads.any { it.startsWith("type=7001") && it.contains(loaded) } }
        assertTrue(BackendStub.state.logUploads.none { session().containsMatchIn(it) })
    }

    /** F1: a page loads with its cookies, the UA suffix and the debug/appTp parameters; errors show the error page; a pay result reaches the page. */
    @Test
    fun webHostLoadsAndReports() {
        // With the debug flag on and audit off, appTp is appended first and debug follows after an
        // ampersand, e.g. .../page/7?appTp=<13 digits>&debug=true.
        SpUtils.setDebugWebLastTime(true)
        val url = "https://h5.example.test/live/page/7"
        val page = page(url)
        val loaded = shadowOf(page.web()).lastLoadedUrl
        assertTrue(loaded, loaded.startsWith("$url?appTp=") && loaded.endsWith("&debug=true"))
        assertTrue(page.web().settings.userAgentString.endsWith(WebViewConfig.webUA))
        // The page's own URL must carry both the package-name cookie and the session cookie.
        val cookies = CookieManager.getInstance().getCookie(url)
        assertTrue(cookies, cookies.contains("packagename=com.norvovia") && session().containsMatchIn(cookies))
        assertSessionStaysHome(page.web(), url)

        // After the checks on the loaded page, a failed main-frame load must switch the same
        // fragment to its error page.
        failLoading(page.web(), url)
        assertErrorPageOpens(page.requireView(), url)

        // Posts a pay response with errCode 0 on the default EventBus. The page receives it
        // asynchronously as evaluated JavaScript, so the test waits for script containing
        // __VzanAppChannelMessage.
        EventBus.getDefault().post(MessageEvent<Any?>(655361, PayResp().apply { errCode = 0; extData = "order-1" }))
        waitFor("pay result in the page") { shadowOf(page.web()).lastEvaluatedJavascript?.contains("__VzanAppChannelMessage") == true }
    }

    /** F2: the X5 host loads its page the same way, and a failed load shows its error page. */
    @Test
    fun tbsHostLoads() {
        // Debug is off here, so only the appTp prefix is checked, on the URL that the view model
        // recorded as loaded.
        SpUtils.setDebugWebLastTime(false)
        val url = "https://h5.example.test/live/page/8"
        val intent = Intent(RuntimeEnvironment.getApplication(), H5TopicLiveTbsActivity::class.java).putExtra("url", url)
        val activity = Robolectric.buildActivity(H5TopicLiveTbsActivity::class.java, intent).setup().get()
        val page = activity.supportFragmentManager.fragments.single() as H5TopicLiveTbsActivity.H5TopicLiveTbsFragment
        assertTrue(page.webViewModel.loadedUrl!!.startsWith("$url?appTp="))
        // The wrapper's view is cast to an Android WebView, whose shadow exposes the client
        // registered on it.
        val web = page.webView!!.view as WebView
        CookieManager.getInstance().setCookie(url, "site=kept") // set by the site: kept when its next page starts
        shadowOf(web).webViewClient.onPageStarted(web, "https://h5.example.test/live/page/9", null)
        assertTrue(CookieManager.getInstance().getCookie(url).contains("site=kept"))
        assertSessionStaysHome(web, url)
        failLoading(web, url)
        assertErrorPageOpens(page.requireView(), url)

        // Keeps a reference before the crash, because afterwards the fragment's webView is null.
        val tbsView = page.webView!!
        // Reports a crashed renderer. The fragment must then drop its view and detach it from its
        // parent, so the dead view does not stay in the layout.
        shadowOf(web).webViewClient.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        assertNull("the dead view is dropped", page.webView)
        assertNull(tbsView.parent)
    }

    /** F3: each page activity shows the URL it was started with. */
    @Test
    fun pageActivities() {
        // A bare FragmentActivity is enough to call the start helpers. waitForStart returns the
        // intent they started, and that intent builds the real activity.
        val home = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        AgentActivity.start(home, "https://h5.example.test/agent", "SC1", true)
        val agent = Robolectric.buildActivity(AgentActivity::class.java, waitForStart(AgentActivity::class.java)).setup().get()
        val agentPage = agent.supportFragmentManager.fragments.single() as AgentActivity.AgentFragment
        // The part from &appTp= on differs per load, so only the prefix is compared. It shows that
        // shareCode is the first query parameter and that appTp follows after an ampersand.
        assertEquals("https://h5.example.test/agent?shareCode=SC1", shadowOf(agentPage.getAgent()!!.getWebCreator().getWebView()).lastLoadedUrl.substringBefore("&appTp="))

        PrivacyPolicyActivity.start(home, "https://h5.example.test/privacy", true)
        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, waitForStart(PrivacyPolicyActivity::class.java)).setup().get()
        val policy = privacy.supportFragmentManager.fragments.single() as com.norvovia.ui.fragment.PrivacyPolicyFragment
        assertTrue(shadowOf(policy.getAgent()!!.getWebCreator().getWebView()).lastLoadedUrl.startsWith("https://h5.example.test/privacy"))
        // With the last start argument true, the privacy URL view is visible, and the close icon
        // finishes the activity.
        assertEquals(View.VISIBLE, privacy.findViewById<View>(R.id.tv_privacy_url)!!.visibility)
        privacy.findViewById<View>(R.id.iv_close)!!.performClick()
        assertTrue(privacy.isFinishing)
    }

    /** F4: window.android as the page calls it. */
    @Test
    fun androidBridge() {
        val page = page("https://h5.example.test/live/page/9")
        // Fetches the object registered under the JavaScript name android, so the calls below
        // reach its methods just as page script would.
        val bridge = shadowOf(page.web()).getJavascriptInterface("android") as NewAndroidInterface
        val app = RuntimeEnvironment.getApplication()

        bridge.copyText("分享口令")
        assertEquals("分享口令", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // Cookies added with type add are read back as only the customCookies array, in the same
        // JSON form.
        bridge.addCustomCookies("""{"type":"add","customCookies":[{"key":"k","value":"v"}]}""")
        assertEquals("""[{"key":"k","value":"v"}]""", bridge.getCustomCookies())

        // Sharing with a URL answers asynchronously, hence waitFor; the test device has no WeChat
        // client. Without a url, the empty-link toast is already shown when the call returns, so
        // it is asserted at once.
        bridge.doShareUrl2WeChat("""{"url":"https://h5.example.test/s","title":"t"}""")
        waitFor("share answer") { lastToast() == "您还未安装微信客户端" }
        bridge.doShareUrl2WeChat("""{"title":"no url"}""")
        assertEquals("链接为空", lastToast())

        // Without the checked package installed, the jump opens a fixed web URL in
        // H5TopicLiveActivity. Once the package is installed, the link itself is started with
        // thirdPartSchema appended after an ampersand.
        bridge.jumpToAliPayByMiniProgram("alipays://platformapi/startapp?x=1")
        assertEquals("https://d.alipay.com", waitForStart(H5TopicLiveActivity::class.java).getStringExtra("url"))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        bridge.jumpToAliPayByMiniProgram("alipays://platformapi/startapp?x=1")
        assertEquals("alipays://platformapi/startapp?x=1&thirdPartSchema=exampleapp://", startedIntents().last().data.toString())

        // Dialling starts ACTION_DIAL, and openBrowser starts its argument as the intent data. The
        // bar heights only need to be non-negative.
        bridge.phoneCallAction("10086")
        assertEquals(Intent.ACTION_DIAL, startedIntents().last().action)
        bridge.openBrowser("https://h5.example.test/out")
        assertEquals("https://h5.example.test/out", startedIntents().last().data.toString())
        assertTrue(bridge.getStatusBarHeight() >= 0 && bridge.getNavigationBarHeight() >= 0)
        // saveEncryptedUid stores its argument where SpUtils.getAgentEncryId reads it.
        bridge.saveEncryptedUid("agent-9")
        assertEquals("agent-9", SpUtils.getAgentEncryId())

        // Switching to a second stub user by its encrypted id leads to HomeActivity and makes that
        // id the signed-in one.
        val other = BackendStub.state.userByPhone("13600000002")
        bridge.switchAccount("""{"cookieVal":"${other.encryId}"}""")
        waitForStart(HomeActivity::class.java)
        assertEquals(other.encryId, SpUtils.getEncryId())

        // broken JSON and links that no app opens are refused without a crash
        for (call in listOf(bridge::appclickEvent, bridge::nativeWeChatPay, bridge::jumpToMiniProgramPay,
            bridge::jumpToAliPayByMiniProgramExt, bridge::toWebChatMiniProgram, bridge::switchAccount)) call("{not json")
        // Each call in the loop above only has to return without throwing. The same holds for a
        // null URL and for a URL that no app opens, where Robolectric's check would otherwise
        // throw.
        withoutOtherApps { bridge.openBrowser(null); bridge.openBrowser("https://h5.example.test/out") }

        // Logging out must start GuidanceActivity, which waitForStart waits for.
        bridge.logoutApp()
        waitForStart(GuidanceActivity::class.java)
    }

    /** F5: window.LKLWebObject opens the Lakala Alipay link. */
    @Test
    fun lakalaBridge() {
        val page = page("https://h5.example.test/pay")
        val bridge = shadowOf(page.web()).getJavascriptInterface("LKLWebObject") as WebJsBridge
        // This bridge passes the link through unchanged as the intent data, with no parameter
        // appended, unlike jumpToAliPayByMiniProgram above.
        bridge.jumpAlipay("alipays://platformapi/startapp?appId=1")
        assertEquals("alipays://platformapi/startapp?appId=1", startedIntents().last().data.toString())
        // A null link and a link that no app resolves must both return without throwing.
        bridge.jumpAlipay(null)
        withoutOtherApps { bridge.jumpAlipay("alipays://platformapi/startapp?appId=2") }
    }

    /** F6: the web view model against the backend: bind the scanned room, recognise a command. */
    @Test
    fun webViewModel() {
        // A stub room with a topic, 601, inside it. The room's zbId is saved before the page
        // opens.
        val room = BackendStub.state.room("3001", "绑定直播间")
        BackendStub.state.topic("601", room.zbId, "口令话题")
        LiveRoomNotificationUtils.saveFirstZbid(room.zbId)
        val page = page("https://h5.example.test/live/page/10")
        val model = page.webViewModel
        // The backend answers the bind, so success shows only as a later toast.
        model.bindLive("/live/page/10")
        waitFor("bound") { lastToast() == "绑定成功" }
        // Text holding a topic URL for topic 601 must lead to a dialog fragment tagged
        // H5TopicInDialog on the page's activity.
        model.getCommandRecognize("口令 https://h5.example.test/live/page/601")
        waitFor("topic dialog") { page.requireActivity().supportFragmentManager.findFragmentByTag("H5TopicInDialog") != null }
    }
}
