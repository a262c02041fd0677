/*
 * Robolectric tests for the session store SpUtils and the room state in LiveRoomNotificationUtils.
 * They cover sign-in by saved cookie, per-room subscription times and what clearSession removes.
 * They also cover merging custom cookies from page JSON by key, rejecting bad cookie payloads with
 * a toast, flows for audit, shop and room id, and a recent-room list scoped to the cookie's user
 * id. The tests share singleton state, so expectations allow for leftovers such as queued
 * emissions.
 */
package app.cydalix

import android.os.Looper
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.CustomCookiesBean
import com.vellevik.lib_base.bean.ShopSwitchBean
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SpUtilsTest {

    /**
     * B1: the saved cookie signs the user in, its token without "Bearer "; subscription times are
     * kept per room; the session clear removes the sign-in and the accepted protocol (logout sets
     * the protocol and the audit flag again, D8).
     */
    @Test
    fun sessionRules() {
        assertFalse(SpUtils.isLoggedIn())
        SpUtils.saveCookie(CookieBean(id = "42", authorization = "Bearer tok"))
        assertTrue(SpUtils.isLoggedIn())
        assertEquals("tok", SpUtils.getToken())
        SpUtils.saveLiveSubscriptionTime("room1", 100L)
        SpUtils.saveLiveSubscriptionTime("room2", 200L)
        assertEquals(100L, SpUtils.getLiveSubscriptionTime("room1"))
        // An unknown room reads as 0, the same value room1 gives after clearSession.
        assertEquals(0L, SpUtils.getLiveSubscriptionTime("room3"))

        SpUtils.acceptProtocol()
        SpUtils.clearSession(null)
        assertFalse(SpUtils.isLoggedIn())
        assertEquals("", SpUtils.getToken())
        assertEquals(0L, SpUtils.getLiveSubscriptionTime("room1"))
        assertFalse(SpUtils.isProtocolShown)
    }

    /** B1: the page's custom cookies, added, updated and deleted by key. */
    @Test
    fun customCookiesFromThePageJson() {
        SpUtils.addCustomCookies("""{"type":"add","customCookies":[{"key":"a","value":"1"},{"key":"b","value":"2"}]}""")
        // Type matching ignores case here: "ADD" updates key a to 3, and the entry with an empty
        // key is dropped, leaving a=3 then b=2 in first-insertion order.
        SpUtils.addCustomCookies("""{"type":"ADD","customCookies":[{"key":"a","value":"3"},{"key":"","value":"x"}]}""")
        assertEquals(listOf(CustomCookiesBean("a", "3"), CustomCookiesBean("b", "2")), SpUtils.customCookiesFlow.value)
        SpUtils.addCustomCookies("""{"type":"delete","customCookies":[{"key":"a","value":""}]}""")
        // Deletion matches by key alone, so the value sent with it does not matter; both the
        // stored JSON and the flow end with only b.
        assertEquals("""[{"key":"b","value":"2"}]""", SpUtils.customCookiesJson)
        assertEquals(listOf(CustomCookiesBean("b", "2")), SpUtils.customCookiesFlow.value)
    }

    @Test
    fun customCookiesRefuseBadInput() {
        SpUtils.addCustomCookies("""{"type":"add","customCookies":[{"key":"b","value":"2"}]}""")
        val before = SpUtils.customCookiesJson
        SpUtils.addCustomCookies("{not json")
        SpUtils.addCustomCookies("""{"type":"add","customCookies":[]}""")
        SpUtils.addCustomCookies("""{"type":"replace","customCookies":[{"key":"c","value":"3"}]}""")
        // Idling the main looper runs any posted toast before the latest toast text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("type类型错误，只能是add或delete", ShadowToast.getTextOfLatestToast())
        SpUtils.addCustomCookies("""{"customCookies":[{"key":"c","value":"3"}]}""") // no type
        // None of the four bad payloads (malformed JSON, empty list, unknown type, missing type)
        // changes the stored JSON.
        assertEquals(before, SpUtils.customCookiesJson)
    }

    /** B2: room state flows out of LiveRoomNotificationUtils. */
    @Test
    fun roomStateFlows() = runBlocking {
        // an emission still queued by an earlier test's setAuditVersion(false) may come first
        val audit = async { withTimeout(5_000) { LiveRoomNotificationUtils.getAuditVersionFlow().first { it } } }
        // yield lets the collector start, and the short sleep gives it time to subscribe before
        // true is set.
        yield()
        Thread.sleep(50)
        SpUtils.setAuditVersion(true)
        // first { it } skips any false emission and completes on true, bounded by the 5-second
        // timeout.
        assertTrue(audit.await())

        LiveRoomNotificationUtils.saveShopSwitch(ShopSwitchBean(id = "shop1", name = "Shop", mallUrl = "https://m"))
        assertEquals("shop1", LiveRoomNotificationUtils.readShopSwitch()!!.id)
        assertEquals("shop1", LiveRoomNotificationUtils.getShopSwitchState().first { it?.id == "shop1" }!!.id)
        LiveRoomNotificationUtils.saveFirstZbid("room9")
        assertEquals("room9", LiveRoomNotificationUtils.getZbidState().first { it == "room9" })
        assertEquals("room9", LiveRoomNotificationUtils.readFirstZbid())
        LiveRoomNotificationUtils.saveFirstZbid(null)
        // Saving null reads back as an empty string, not null.
        assertEquals("", LiveRoomNotificationUtils.readFirstZbid())
    }

    /** B2: the recent room list is per user, newest first, without repeats. */
    @Test
    fun recentRoomsPerUser() {
        LiveRoomNotificationUtils.addShopToLiveList(ShopSwitchBean(id = "r1"))
        // With no signed-in user id, the add is discarded.
        assertTrue(LiveRoomNotificationUtils.getLiveList().isEmpty()) // no user: nothing kept
        SpUtils.saveCookie(CookieBean(id = "u1"))
        LiveRoomNotificationUtils.addShopToLiveList(ShopSwitchBean(id = "r1", name = "one", logoImg = "p1"))
        LiveRoomNotificationUtils.addShopToLiveList(ShopSwitchBean(id = "r2"))
        LiveRoomNotificationUtils.addShopToLiveList(ShopSwitchBean(id = "r1", name = "one"))
        // Re-adding r1 moves it to the front rather than duplicating it, so the list is newest
        // first.
        assertEquals(listOf("r1", "r2"), LiveRoomNotificationUtils.getLiveList().map { it.id })
        SpUtils.saveCookie(CookieBean(id = "u2"))
        // After switching the cookie to u2 the list is empty, since it is kept per user id.
        assertTrue(LiveRoomNotificationUtils.getLiveList().isEmpty())
    }
}
