/*
 * Robolectric tests that call the app's standalone request helpers and managers against
 * BackendStub, which is started before each test. One test checks each helper by watching the
 * stub's request log grow, then reads typed fields from three responses. The others cover HTTP
 * error codes, user-info caching that keeps the token, flow notification, the server-driven
 * new-login switch, WeChat token refresh and an asynchronous log upload.
 */
package app.network

import app.api.BaseApiManager
import app.core.UserInfoUtils
import app.cydalix.CookieUtils
import app.cydalix.SpUtils
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.utils.LoginUtils
import com.norvovia.utils.WXTokenHelper
import com.vellevik.lib_base.bean.UserInfo
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.BackendStub

@RunWith(RobolectricTestRunner::class)
class RequestHelpersTest {

    @Before
    fun startBackend() {
        BackendStub.start()
    }

    /** C2: each of the 23 request helpers reaches its request. */
    @Test
    fun everyHelperReachesItsRequest() = runBlocking {
        val user = testing.signIn("13800000011")
        BackendStub.state.room("h1", "Helper room")
        BackendStub.state.topic("501", "h1", "Topic")
        val requests = BackendStub.state.requests
        // reached records the log size, runs the call and then looks only at the new entries for a
        // path ending in the given suffix, so earlier requests can't satisfy it. runBlocking is
        // needed because call is suspend and reached is not.
        fun reached(path: String, call: suspend () -> Any?) = runBlocking {
            val before = requests.size
            call()
            assertTrue("$path not reached: ${requests.drop(before)}", requests.drop(before).any { it.endsWith(path) })
        }
        val body = """{"liveStreamAlertEnable":"0"}"""
        reached("/live/status") { booleanRequest(hashMapOf()) }
        reached("/login/token") { cookieLoginTokenRequest("jv-13800000011") }
        reached("/login/wechat/bind") { cookieMapRequest(hashMapOf()) }
        reached("/login/switch") { cookieParamsRequest(hashMapOf("cookieVal" to user.encryId!!)) }
        // Both switch helpers hit the same path, so each one is checked against its own fresh
        // slice of the log.
        reached("/login/switch") { cookieParamsRequest2(hashMapOf("cookieVal" to user.encryId!!)) }
        reached("/login/wechat/code") { CookieRequestLambda("c")() }
        reached("/msg/setting") { generalParamsRequest(hashMapOf()) }
        reached("/topic/recognize") { historyTopicRequest(hashMapOf("url" to "x/live/page/501")) }
        reached("/topic/recommend") { historyTopicsRequest(hashMapOf()) }
        reached("/topic/recommend") { historyTopicsRequest2(hashMapOf()) }
        reached("/msg/setting") { jsonBodyRequest(body) }
        reached("/live/list") { liveItemsRequest(hashMapOf()) }
        reached("/login/config") { newLoginRequest() }
        reached("/sms/account") { ObjectRequestLambda(hashMapOf("phone" to "13800000011"))() }
        reached("/msg/broadcast/switch") { requestBroadcastReminderSwitch(hashMapOf("zbid" to "h1")) }
        reached("/topic/recognize") { requestHistoryTopic(hashMapOf("url" to "x/live/page/501")) }
        reached("/msg/setting") { requestMsgSetting(hashMapOf()) }
        reached("/sms/send") { requestStringResponse(hashMapOf("phone" to "13800000011")) }
        reached("/shop/switch") { shopSwitchRequest(hashMapOf("zbid" to "h1")) }
        reached("/log/sink") { sinkConfigRequest("1.0.0", hashMapOf()) }
        reached("/log/upload") { stringBodyRequest(BackendStub.url("log/upload"), "a=1".toRequestBody("text/plain".toMediaType())) }
        reached("/domain") { StringRequestLambda(hashMapOf())() }
        reached("/user/token") { wxTokenRequest(mapOf("encryptUserId" to user.encryId!!)) }

        // The url has extra words around the "/live/page/501" segment and still resolves to topic
        // 501.
        assertEquals("501", historyTopicRequest(hashMapOf("url" to "share /live/page/501 now")).data!!.tpId)
        assertEquals("Helper room", shopSwitchRequest(hashMapOf("zbid" to "h1")).data!!.name)
        assertEquals(true, requestBroadcastReminderSwitch(hashMapOf("zbid" to "h1")).data!!.appBroadcastReminderSwitch)
    }

    /** C2: a helper maps its own failures: an HTTP error keeps its status as the code. */
    @Test
    fun helperFailureCodes() = runBlocking {
        val notFound = stringBodyRequest(BackendStub.url("no/such"), "a".toRequestBody("text/plain".toMediaType()))
        assertFalse(notFound.isSuccess)
        assertEquals("404", notFound.code)
    }

    /** C4: user info fetched and cached, keeping the old token when none comes; saving notifies. */
    @Test
    fun userInfoKeepsTheOldToken() = runBlocking {
        val user = testing.signIn("13800000012")
        assertEquals(user.encryId, BaseApiManager.fetchUserInfo().data!!.encryId)
        // The saved cache supplies "old-token", and after loadUserInfo the authorization must
        // still read that value.
        UserInfoUtils.saveUserInfo(UserInfo(user.id, user.encryId, "old-token"))
        // The collector is launched and given a turn by yield before loading; the later await
        // requires at least one emission on UserInfoUtils.flow.
        val notified = async { UserInfoUtils.flow.first() }
        yield()
        val loaded = UserInfoUtils.loadUserInfo()!!
        assertEquals("old-token", loaded.authorization)
        assertEquals("old-token", UserInfoUtils.getAuthorization())
        notified.await()

        SpUtils.saveToken("")
        // Once an empty token is saved, the user-info fetch is refused.
        assertFalse(BaseApiManager.fetchUserInfo().isSuccess)
    }

    /** C5: the new or old login endpoint switch comes from the server. */
    @Test
    fun newLoginSwitch() = runBlocking {
        BackendStub.state.newLogin = false
        // refreshNewLoginApi returns the server's flag and also publishes it to isNewLoginFlow.
        assertFalse(LoginUtils.refreshNewLoginApi())
        assertEquals(false, LoginUtils.isNewLoginFlow.value)
        BackendStub.state.newLogin = true
        assertTrue(LoginUtils.refreshNewLoginApi())
    }

    /** C6: a new token for the signed-in user replaces the saved one. */
    @Test
    fun wechatTokenRefresh() = runBlocking {
        testing.signIn("13800000013")
        val old = SpUtils.getToken()
        val token = WXTokenHelper.updateToken()!!
        assertEquals(token, SpUtils.getToken())
        assertTrue(token != old)
        CookieUtils.putString("vz_encryid", "unknown")
        // An encryId the stub doesn't know makes updateToken return null.
        assertNull(WXTokenHelper.updateToken())
    }

    /** C7: an event report reaches the log endpoint named by the sink config. */
    @Test
    fun logUploadReachesTheSink() {
        LogUploadInfoUtils.uploadInfo(7001, "9", 12L, "&event=load")
        val deadline = System.currentTimeMillis() + 5000
        // The upload completes off the test thread, so the loop polls the stub every 20 ms for up
        // to five seconds.
        while (BackendStub.state.logUploads.none { it.contains("event=load") } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The call's arguments appear as type, id and duration, with the extra string appended as
        // is.
        assertTrue(BackendStub.state.logUploads.contains("type=7001&id=9&duration=12&event=load"))
    }
}
