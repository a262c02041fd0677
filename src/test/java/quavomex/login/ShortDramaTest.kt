package quavomex.login

import app.cydalix.SpUtils
import app.network.AppManager
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.norvovia.ui.HomeActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stub.server.BackendStub
import testing.clockPastEarlierTests
import testing.signIn
import testing.waitFor
import testing.waitForStart
import vzan.live.chuan_shan_jia.fragments.HomeShortVideoFragment
import vzan.live.chuan_shan_jia.fragments.QuavomexPageActivity

/** In name order: the DJX failure count only grows, so the error cases come last. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ShortDramaTest {

    @Before
    fun backend() {
        BackendStub.start()
        // Each call advances the Robolectric clock one hour further than the call before, so a
        // last-click time kept in static state by an earlier test always lies in the past.
        clockPastEarlierTests()
        SpUtils.acceptProtocol()
        SpUtils.setAuditVersion(false)
        // Starts every test signed out of DJX, whatever the previous test left behind.
        QuavomexLoginUtils.logout()
    }


    /** I2 rule: no DJX sign-in without an app session. */
    @Test
    fun a_noSignInWhenSignedOut() {
        SpUtils.clearSession(null)
        // Baseline count; the stub's request log spans all tests, so only the difference is
        // compared.
        val before = BackendStub.state.requests.count { it.endsWith("/quavomex/sign") }
        QuavomexLoginUtils.tryAutoLogin()
        // A test that expects no request can only wait a fixed time for a background call that
        // might still reach the stub.
        Thread.sleep(300)
        assertEquals(before, BackendStub.state.requests.count { it.endsWith("/quavomex/sign") })
        assertFalse(QuavomexLoginUtils.isLoggedIn())
    }

    /** I1: the short-play tab signs the app user in to DJX and shows the feed. */
    @Test
    fun b_shortPlayTab() {
        signIn("13400000001")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.switchToShortPlay()
        // The cast throws if the "ShortVideo" tag holds another fragment type.
        val tab = home.supportFragmentManager.findFragmentByTag("ShortVideo") as HomeShortVideoFragment
        waitFor("DJX sign-in") { QuavomexLoginUtils.isLoggedIn() }
        waitFor("feed") {
            // singleOrNull gives null for zero or several child fragments, so the check stays
            // false and waitFor keeps polling until its 10 s limit.
            val feed = tab.childFragmentManager.fragments.singleOrNull()?.view as? android.view.ViewGroup
            feed != null && (0 until feed.childCount).any { (feed.getChildAt(it) as? android.widget.TextView)?.text?.contains("霸道总裁爱上我") == true }
        }
    }

    /** I2: the sign comes from the server (a busy first answer is retried), is cached, and logout clears the session and stops a sign-in under way. */
    @Test
    fun c_signInRetriesAndLogout() {
        signIn("13400000002")
        // The stub answers the next sign request with an outage, so one failed request and one
        // retry are expected.
        BackendStub.state.signOutages = 1
        val before = BackendStub.state.requests.count { it.endsWith("/quavomex/sign") }
        QuavomexLoginUtils.tryAutoLogin()
        waitFor("DJX sign-in") { QuavomexLoginUtils.isLoggedIn() }
        assertEquals(before + 2, BackendStub.state.requests.count { it.endsWith("/quavomex/sign") })
        assertTrue(DJXSdk.service().isLogin())

        QuavomexLoginUtils.logout()
        assertFalse(QuavomexLoginUtils.isLoggedIn())
        // Logout must also drop the cached sign, or a later sign-in would reuse it.
        assertNull(QuavomexLoginUtils.sign)
        assertFalse(DJXSdk.service().isLogin())

        QuavomexLoginUtils.preloadSign()
        waitFor("sign cached") { QuavomexLoginUtils.sign != null }
        val cached = BackendStub.state.requests.count { it.endsWith("/quavomex/sign") }
        QuavomexLoginUtils.tryAutoLogin()
        waitFor("DJX sign-in") { QuavomexLoginUtils.isLoggedIn() }
        // An unchanged count shows the sign-in used the preloaded sign instead of fetching a new
        // one.
        assertEquals(cached, BackendStub.state.requests.count { it.endsWith("/quavomex/sign") })

        // a logout while a sign-in waits for its sign stops that sign-in
        QuavomexLoginUtils.logout()
        BackendStub.state.signOutages = 1
        val waiting = BackendStub.state.requests.count { it.endsWith("/quavomex/sign") }
        QuavomexLoginUtils.tryAutoLogin()
        // Waits for the first request, which fails, so the logout falls between it and the retry.
        waitFor("first sign request") { BackendStub.state.requests.count { it.endsWith("/quavomex/sign") } == waiting + 1 }
        QuavomexLoginUtils.logout()
        // The retry is still sent; what matters is that its answer does not sign in.
        waitFor("retried sign request") { BackendStub.state.requests.count { it.endsWith("/quavomex/sign") } == waiting + 2 }
        // Runs any callbacks posted to the main looper within a second, so a late sign-in would
        // already show.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertFalse(DJXSdk.service().isLogin())
        assertNull(QuavomexLoginUtils.sign)
    }

    /** I3: the page's short-play calls open the tab and the collection / unlocked pages. */
    @Test
    fun d_bridgeCalls() {
        signIn("13400000003")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Opens the H5 page from an Intent built on the home activity, with its url extra.
        val page = com.norvovia.ui.web.H5TopicLiveActivity::class.java.let {
            Robolectric.buildActivity(it, android.content.Intent(home, it).putExtra("url", "https://h5.example.test/drama")).setup().get()
        }
        val fragment = page.supportFragmentManager.fragments.single() as com.norvovia.ui.web.H5TopicLiveActivity.H5TopicLiveFragment
        // The JavaScript interface registered under "android" is read through Robolectric's
        // WebView shadow and called directly, as page script would.
        val bridge = org.robolectric.Shadows.shadowOf(fragment.getAgent()!!.getWebCreator().getWebView()).getJavascriptInterface("android") as app.jsbridge.NewAndroidInterface
        bridge.go2watchShortPlay()
        waitFor("short-play tab") { home.supportFragmentManager.findFragmentByTag("ShortVideo")?.isVisible == true }
        // Jumping to the short-play tab also finishes the H5 page.
        assertTrue(page.isFinishing)

        bridge.toQuavomexUIPage("""{"pageName":"Collection"}""")
        assertEquals("Collection", waitForStart(QuavomexPageActivity::class.java).getStringExtra("page"))
        // Without moving the clock, the navigation guard could treat the second bridge call as a
        // repeated click.
        clockPastEarlierTests()
        bridge.toQuavomexUIPage("""{"pageName":"unlock"}""")
        val unlocked = waitForStart(QuavomexPageActivity::class.java)
        val screen = Robolectric.buildActivity(QuavomexPageActivity::class.java, unlocked).setup().get()
        assertTrue(screen.supportFragmentManager.fragments.single().requireView().let { it as android.view.ViewGroup }.let {
            (it.getChildAt(0) as android.widget.TextView).text == "已解锁短剧"
        })
    }

    /** I2: a DJX error 4 or 12 is counted; after two, no automatic sign-in is tried. */
    @Test
    fun e_djxErrorIsCounted() {
        signIn("13400000004")
        IDJXService.nextLoginErrors += 12
        QuavomexLoginUtils.tryAutoLogin()
        // An empty queue shows the queued error was consumed by this attempt.
        waitFor("failed attempt") { QuavomexLoginUtils.loggedInFlow.value == false && IDJXService.nextLoginErrors.isEmpty() }
        assertNull(QuavomexLoginUtils.sign) // a failed sign-in drops the cached sign
        // One counted error still allows sign-in.
        QuavomexLoginUtils.tryAutoLogin()
        waitFor("DJX sign-in") { QuavomexLoginUtils.isLoggedIn() }

        // a second counted error: from then on no automatic sign-in is tried (the count only grows)
        QuavomexLoginUtils.logout()
        IDJXService.nextLoginErrors += 4
        QuavomexLoginUtils.tryAutoLogin()
        // The sign is dropped after a failed attempt, so null marks this attempt's end.
        waitFor("second failed attempt") { IDJXService.nextLoginErrors.isEmpty() && QuavomexLoginUtils.sign == null }
        val signs = BackendStub.state.requests.count { it.endsWith("/quavomex/sign") }
        QuavomexLoginUtils.tryAutoLogin()
        Thread.sleep(300)
        // After two counted errors tryAutoLogin sends no sign request at all.
        assertEquals(signs, BackendStub.state.requests.count { it.endsWith("/quavomex/sign") })
        assertFalse(QuavomexLoginUtils.isLoggedIn())
    }
}
