/*
 * Robolectric tests of AppManager and requestResponse against BackendStub, which is started before
 * each test. They sign in by SMS and round-trip message settings. They inspect the recorded
 * shop-switch request for the bearer header and the common query parameters. They also check how
 * HTTP errors, bad JSON and thrown exceptions map to result codes and messages.
 */
package app.network

import android.os.Looper
import app.cydalix.SpUtils
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import com.vellevik.lib_base.network.RequestResponseCode
import com.vellevik.lib_base.network.requestResponse
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.server.BackendStub
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

@RunWith(RobolectricTestRunner::class)
class AppManagerTest {

    @Before
    fun startBackend() {
        BackendStub.start()
    }

    /** C1: SMS code sent, login with it; a wrong code is refused with the server's message. */
    @Test
    fun smsLoginAgainstTheBackend() = runBlocking {
        val cookie = testing.signIn("13800000001")
        assertEquals("13800000001", cookie.phone)
        assertTrue(SpUtils.isLoggedIn())
        // The stub logs each request as method and path, so the last entry ending in the SMS login
        // path must be a POST.
        val sent = BackendStub.state.requests.last { it.endsWith("/login/sms") }
        assertEquals("POST /login/sms", sent)

        AppManager.sendSmsCode(hashMapOf("phone" to "13800000001"))
        // The code "000000x" is not the one the stub sent, so the session fetch fails and carries
        // the server's message.
        val wrong = AppManager.fetchSessionCookie(hashMapOf("phone" to "13800000001", "code" to "000000x"))
        assertFalse(wrong.isSuccess)
        assertEquals("验证码错误", wrong.msg)
    }

    /** C1: message settings saved and read back for the signed-in user. */
    @Test
    fun messageSettingsRoundTrip() = runBlocking {
        testing.signIn("13800000002")
        // The body is a raw JSON string; saving it for the signed-in user lets the fetch below
        // read back the same alert flag and the single subscription.
        val saved = AppManager.saveMsgSetting("""{"appid":"app","liveStreamAlertEnable":"1","liveSubscribe":[{"subscribeFlag":"1","zbId":"7"}]}""")
        assertTrue(saved.isSuccess)
        val read = AppManager.fetchMsgSetting(hashMapOf("appid" to "app")).dataObj!!
        assertEquals("1", read.liveStreamAlertEnable)
        assertEquals("7", read.liveSubscribe!!.single().zbId)
    }

    /** C3: the token travels as a header and the common parameters ride along; a "404" business code reaches the toast. */
    @Test
    fun interceptorsAndCommonParameters() = runBlocking {
        testing.signIn("13800000003")
        BackendStub.state.room("r3", "Room 3")
        AppManager.fetchShopSwitch(hashMapOf("zbid" to "r3"))
        // The stub's queue is drained lazily until the shop-switch request for r3 appears, which
        // skips the sign-in traffic; if the queue empties first, first throws
        // NoSuchElementException.
        val recorded = generateSequence { BackendStub.takeRequest() }.first { it.requestUrl!!.encodedPath == "/shop/switch" && it.requestUrl!!.queryParameter("zbid") == "r3" }
        assertEquals("Bearer ${SpUtils.getToken()}", recorded.getHeader("Authorization"))
        val url = recorded.requestUrl!!
        assertEquals("r3", url.queryParameter("zbid"))
        assertEquals("android", url.queryParameter("platform"))
        assertEquals("official", url.queryParameter("channel"))
        assertEquals(SpUtils.getEncryId(), url.queryParameter("encryId"))

        // An unknown room id makes the stub answer with business code "404", which becomes the
        // result code and is also shown as a toast.
        val missing = AppManager.fetchShopSwitch(hashMapOf("zbid" to "nope"))
        assertEquals("404", missing.code)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("直播间不存在", ShadowToast.getTextOfLatestToast())
    }

    /** requestResponse: each kind of failure becomes its code and message. */
    @Test
    fun failuresBecomeCodes() = runBlocking {
        // real failures from the server: an HTTP error status and a body that is no JSON
        val httpError = AppManager.postRequestBody(BackendStub.url("no/such/path"), "x".toRequestBody("text/plain".toMediaType()))
        // An HTTP 404 status becomes the code "404", the same string form a business code takes.
        assertEquals("404", httpError.code)
        BackendStub.state.apks["broken.apk"] = "{oops".toByteArray()
        val malformed = AppManager.postRequestBody(BackendStub.url("apk/broken.apk"), "x".toRequestBody("text/plain".toMediaType()))
        // The stub serves "{oops" as the file body, so parsing fails and the result carries parse
        // code 1002.
        assertEquals("1002", malformed.code)

        // codeOf throws the given exception inside requestResponse and returns the resulting code
        // and message as a pair.
        suspend fun codeOf(e: Exception) = requestResponse<Any> { throw e }.let { it.code to it.msg }
        assertEquals("1002" to RequestResponseCode.ERROR_PARSE_MSG, codeOf(JsonParseException("x")))
        assertEquals("1002" to RequestResponseCode.ERROR_PARSE_MSG, codeOf(MalformedJsonException("x")))
        assertEquals("1001" to RequestResponseCode.ERROR_CONNECT_MSG, codeOf(ConnectException()))
        assertEquals("1004" to RequestResponseCode.ERROR_SSL_MSG, codeOf(SSLHandshakeException("x")))
        assertEquals("1005" to RequestResponseCode.ERROR_SOCKET_MSG, codeOf(SocketException()))
        assertEquals("1006" to RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG, codeOf(SocketTimeoutException()))
        assertEquals("1007" to RequestResponseCode.ERROR_UNKNOWN_HOST_MSG, codeOf(UnknownHostException()))
        assertEquals("1003" to RequestResponseCode.ERROR_IO_MSG, codeOf(java.io.EOFException()))
        // An exception of no listed kind falls to code 1000 and keeps its own message.
        assertEquals("1000" to "odd", codeOf(IllegalStateException("odd")))
    }
}
