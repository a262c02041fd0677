/*
 * Stand-in for the app's own backend server (not available here): an okhttp3 MockWebServer on a
 * loopback port whose Dispatcher serves every path of app.network.RequestServers and
 * api.QuavomexApi, and WeChat's two OAuth calls (under /wx/), computing each reply from the
 * request and the in-memory [BackendState]. Tests and the start run it in-process; the build points
 * the app's api_base_url / wx_api_base_url / h5_domain settings at it (pom.xml, stub.port).
 */
package stub.server

import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.net.URLDecoder

object BackendStub {

    val state = BackendState()
    private val gson = Gson()
    private var server: MockWebServer? = null

    /** Starts the server once, on the port the build reserved (stub.port), and returns its base URL. */
    @Synchronized
    fun start(): String {
        val running = server ?: MockWebServer().also {
            it.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = handle(request)
            }
            it.start(InetAddress.getByName("127.0.0.1"), System.getProperty("stub.port")?.toInt() ?: 0)
            server = it
        }
        return running.url("/").toString()
    }

    /** Every request the server received, in order. */
    fun takeRequest(): RecordedRequest = server!!.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS)!!

    fun url(path: String): String = server!!.url(path).toString()

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val params = params(request, url)
        val user = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { state.userByToken(it) }
        val path = url.encodedPath.removePrefix("/")
        state.requests += "${request.method} /$path"
        return when {
            path.startsWith("wx/") -> json(wechat(path.removePrefix("wx/"), params))
            path.startsWith("apk/") -> state.apks[path.removePrefix("apk/")]
                ?.let { MockResponse().setBody(okio.Buffer().write(it)) } ?: MockResponse().setResponseCode(404).setBody("no such file")
            path == "log/upload" -> { state.logUploads += request.body.readUtf8(); ok("ok") }
            else -> route(path, params, user, request)
        }
    }

    private fun route(path: String, p: Map<String, String>, user: BackendState.User?, request: RecordedRequest): MockResponse = when (path) {
        "sms/send", "sms/account" -> {
            val phone = p["phone"].orEmpty()
            if (!Regex("1[3-9]\\d{9}").matches(phone)) fail("手机号格式错误")
            else ok("验证码已发送").also { state.sendSms(phone) }
        }
        "login/session", "login/sms" -> {
            val phone = p["phone"].orEmpty()
            if (!state.checkSms(phone, p["code"])) fail("验证码错误")
            else ok(cookie(state.userByPhone(phone)))
        }
        "login/token" -> state.phoneOfLoginToken(p["loginToken"])?.let { ok(cookie(state.userByPhone(it))) } ?: fail("一键登录失败，token无效")
        "login/wechat/bind" -> {
            val info = p["userinfo"]?.let { JsonParser.parseString(it).asJsonObject }
            val phone = p["phone"].orEmpty()
            val bound = info?.get("unionid")?.asString?.let { u -> state.users.values.firstOrNull { it.unionid == u } }
            when {
                info == null || !info.has("unionid") -> fail("缺少微信用户信息")
                bound != null -> ok(cookie(bound))
                p["forcePhoneCheck"] == "1" && phone.isEmpty() -> ok(cookie(state.newUser(null).apply {
                    unionid = info["unionid"].asString
                    nickname = info["nickname"]?.asString ?: nickname
                }))
                !state.checkSms(phone, p["code"]) -> fail("验证码错误")
                else -> ok(cookie(state.userByPhone(phone).apply {
                    unionid = info["unionid"].asString
                    nickname = info["nickname"]?.asString ?: nickname
                }))
            }
        }
        "login/wechat/code" -> {
            val wx = state.wechatCodes.remove(p["code"])
            when {
                wx == null -> fail("微信授权失败")
                user != null -> ok(cookie(user.apply { unionid = wx.unionid }, needChangeUserInfo = true))
                else -> state.users.values.firstOrNull { it.unionid == wx.unionid }
                    ?.let { ok(cookie(it, needChangeUserInfo = true)) } ?: fail("请先绑定手机号")
            }
        }
        "login/switch" -> state.users.values.firstOrNull { it.encryId == p["cookieVal"] }?.let { ok(cookie(it)) } ?: fail("账号不存在", NOT_FOUND)
        "login/config" -> ok(mapOf("isNewLogin" to state.newLogin))
        "user/new" -> {
            val unionid = p["userinfo"]?.let { JsonParser.parseString(it).asJsonObject["unionid"]?.asString }
            ok(mapOf("newUser" to state.users.values.none { it.unionid != null && it.unionid == unionid }))
        }
        "user/info" -> user?.let { ok(mapOf("id" to it.id, "encryId" to it.encryId)) } ?: fail("未登录", "401")
        "user/token" -> state.users.values.firstOrNull { it.encryId == p["encryptUserId"] }
            ?.let { ok(mapOf("token" to state.newToken(it))) } ?: fail("用户不存在", NOT_FOUND)
        "msg/setting" -> {
            val key = user?.id ?: "guest"
            if (request.method == "POST") {
                val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
                state.msgSettings[key] = body.toString()
            }
            ok(JsonParser.parseString(state.msgSettings[key] ?: """{"liveStreamAlertEnable":"0","liveSubscribe":[]}"""))
        }
        "msg/setting/bind" -> {
            val key = user?.id ?: "guest"
            val zbId = p["zbId"].orEmpty()
            if (zbId.isEmpty() || zbId !in state.rooms) fail("直播间不存在", NOT_FOUND)
            else {
                val setting = JsonParser.parseString(state.msgSettings[key] ?: """{"liveSubscribe":[]}""").asJsonObject
                val subs = setting.getAsJsonArray("liveSubscribe") ?: com.google.gson.JsonArray().also { setting.add("liveSubscribe", it) }
                if (subs.none { it.asJsonObject["zbId"]?.asString == zbId }) {
                    subs.add(gson.toJsonTree(mapOf("subscribeFlag" to "1", "zbId" to zbId)))
                }
                state.msgSettings[key] = setting.toString()
                ok(setting)
            }
        }
        "msg/broadcast/switch" -> ok(mapOf("appBroadcastReminderSwitch" to (p["zbid"]?.let { state.rooms[it]?.broadcastReminder } ?: false)))
        "shop/switch" -> {
            val room = state.rooms[if (p["isDemo"] == "1") state.demoRoom else p["zbid"]]
            room?.let { ok(it.shop()) } ?: fail("直播间不存在", NOT_FOUND)
        }
        "live/list" -> ok(user?.let { state.recentRooms(it) }?.map { it.item() } ?: emptyList<Any>())
        "live/status" -> ok(state.fullScreen)
        "topic/recognize", "topic/guest" -> state.recognizeTopic(p["url"])?.let { ok(it) } ?: fail("未识别到直播间", NOT_FOUND)
        "topic/recommend", "topic/history" -> {
            val size = p["pagesize"]?.toIntOrNull() ?: 10
            val index = (p["pageindex"]?.toIntOrNull() ?: 1) - 1
            val list = if (path == "topic/history") user?.let { state.history[it.id] }.orEmpty() else state.topics.values.toList()
            ok(list.drop(index * size).take(size))
        }
        "domain" -> ok(state.domain)
        "version/check" -> ok(state.versionCheck(p["curVersion"].orEmpty(), url("apk/")))
        "quavomex/sign" -> when {
            user == null -> fail("未登录", "401")
            state.signOutages > 0 -> fail("签名服务繁忙").also { state.signOutages-- }
            else -> ok(mapOf("serverKey" to state.serverKey(user)))
        }
        "quavomex/points" -> user?.let { state.points.merge(it.id, p["points"]?.toIntOrNull() ?: 0, Int::plus); ok(state.points[it.id]) } ?: fail("未登录", "401")
        "quavomex/rewards" -> ok(state.rewardIds)
        "quavomex/points/config" -> ok(mapOf("points" to state.rewardPoints, "seconds" to state.rewardSeconds))
        "quavomex/names" -> ok(state.points.keys.mapNotNull { id -> state.users.values.firstOrNull { it.id == id }?.nickname })
        "quavomex/plays" -> ok(mapOf("ids" to state.dramas, "total" to state.dramas.size))
        "quavomex/play" -> p["id"]?.toLongOrNull()?.takeIf { it in state.dramas }?.let { ok(mapOf("ids" to listOf(it), "total" to 1)) } ?: fail("短剧不存在", NOT_FOUND)
        "quavomex/records", "quavomex/unlock" -> { state.dramaReports += "$path ${request.body.readUtf8()}"; ok("ok") }
        "log/sink" -> ok(mapOf("url" to url("log/upload?version=${p["version"]}")))
        else -> MockResponse().setResponseCode(404).setBody("no such path: /$path")
    }

    /**
     * The OAuth code exchange reads only code and never checks appid, secret or grant_type, and it
     * looks the code up without removing it, so the same code can be exchanged any number of
     * times; WeChat rejects a wrong appid or secret and accepts each code only once and only for a
     * short time, and its reply also carries expires_in, refresh_token and scope. The userinfo
     * reply here always has an empty headimgurl and leaves out fields such as sex and privilege,
     * where WeChat returns the user's avatar URL and those fields.
     */
    private fun wechat(path: String, p: Map<String, String>): Any = when (path) {
        "sns/oauth2/access_token" -> state.wechatCodes[p["code"]]
            ?.let { mapOf("access_token" to state.wechatToken(it), "openid" to it.openid) }
            ?: mapOf("errcode" to 40029, "errmsg" to "invalid code")
        "sns/userinfo" -> state.wechatByToken(p["access_token"])?.takeIf { it.openid == p["openid"] }
            ?.let { mapOf("openid" to it.openid, "unionid" to it.unionid, "nickname" to it.nickname, "headimgurl" to "") }
            ?: mapOf("errcode" to 40014, "errmsg" to "invalid access_token")
        else -> mapOf("errcode" to 404, "errmsg" to "no such api")
    }

    private fun cookie(user: BackendState.User, needChangeUserInfo: Boolean = false) = mapOf(
        "key" to "vz${user.id}", "id" to user.id, "encryId" to user.encryId, "nickname" to user.nickname,
        "unionid" to user.unionid, "phone" to user.phone, "hasAccount" to true,
        "domainUrl" to state.domain, "authorization" to "Bearer ${state.newToken(user)}",
        "allowMultiAccount" to (user.phone in state.multiAccountPhones),
        "needWechatAuth" to (user.phone in state.wechatAuthPhones && user.unionid == null),
        "needChangeUserInfo" to needChangeUserInfo,
    )

    private fun params(request: RecordedRequest, url: HttpUrl): Map<String, String> {
        val form = if (request.getHeader("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true)
            request.body.clone().readUtf8().split("&").filter { it.contains("=") }.associate {
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            } else emptyMap()
        return url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() } + form
    }

    /** Business code of a reply about something that does not exist (the app's interceptor watches for it). */
    const val NOT_FOUND = "404"

    private fun ok(data: Any?) = json(mapOf("isok" to true, "code" to "0", "msg" to "ok", "data" to data))

    private fun fail(msg: String, code: String = "1") = json(mapOf("isok" to false, "code" to code, "msg" to msg))

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))
}
