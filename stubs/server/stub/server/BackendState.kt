/*
 * In-memory state of the backend stand-in (BackendStub): users and sessions, SMS codes, WeChat
 * OAuth codes and tokens, rooms and topics, message settings, version info, log uploads and the
 * short-drama data. Tests arrange it (a room, a WeChat user, the latest version) like an operator
 * would; every reply is computed from it.
 */
package stub.server

import java.util.UUID
import kotlin.random.Random

class BackendState {

    class User(val id: String, val phone: String?) {
        val encryId = "enc$id"
        var nickname = "用户$id"
        var unionid: String? = null
    }

    class WeChatUser(val openid: String, val unionid: String, val nickname: String)

    class Room(val zbId: String, val name: String, val mallOpen: Boolean = true, val shopOpen: Boolean = true,
               val broadcastReminder: Boolean = true) {
        fun shop() = mapOf("id" to zbId, "name" to name, "logoImg" to "", "mallOpen" to mallOpen, "shopOpen" to shopOpen,
            "mallUrl" to "${BackendStub.url("h5/mall")}?zbid=$zbId", "shopUrl" to "${BackendStub.url("h5/shop")}?zbid=$zbId")
        fun item() = mapOf("id" to zbId, "name" to name, "userPic" to "")
    }

    val users = linkedMapOf<String, User>()
    private val tokens = mutableMapOf<String, User>()
    val smsCodes = mutableMapOf<String, String>()
    val wechatCodes = mutableMapOf<String, WeChatUser>()
    private val wechatTokens = mutableMapOf<String, WeChatUser>()
    val multiAccountPhones = mutableSetOf<String>()
    val wechatAuthPhones = mutableSetOf<String>()
    var newLogin = true

    val rooms = linkedMapOf<String, Room>()
    var demoRoom: String? = null
    var fullScreen = false
    val topics = linkedMapOf<String, Map<String, Any?>>()
    val history = mutableMapOf<String, MutableList<Map<String, Any?>>>()
    var domain = "https://h5.example.test/"
    val msgSettings = mutableMapOf<String, String>()

    var latestVersion = "1.0.0"
    var forceUpdate = false
    val auditVersions = mutableSetOf<String>()
    val apks = mutableMapOf<String, ByteArray>()

    /** Every request, as "METHOD /path"; read by tests while the server adds to it. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    val logUploads: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    val dramas = mutableListOf(1001L, 1002L, 1003L)
    val rewardIds = mutableListOf(1L, 2L)
    val points = mutableMapOf<String, Int>()
    /** The points a watched reward gives, and the seconds of watching it takes. */
    var rewardPoints = 10
    var rewardSeconds = 60
    val dramaReports = mutableListOf<String>()
    private val serverKeys = mutableMapOf<String, String>()
    /** The next sign requests the short-drama sign service turns away (an outage an operator arranges). */
    var signOutages = 0

    fun sendSms(phone: String): String = (100000 + Random.nextInt(900000)).toString().also { smsCodes[phone] = it }

    /** A code is good once. */
    fun checkSms(phone: String, code: String?): Boolean = code != null && smsCodes[phone] == code && smsCodes.remove(phone) != null

    fun userByPhone(phone: String): User = users.values.firstOrNull { it.phone == phone } ?: newUser(phone)

    fun newUser(phone: String?): User = User((users.size + 1).toString(), phone).also { users[it.id] = it }

    fun newToken(user: User): String = UUID.randomUUID().toString().also { tokens[it] = user }

    fun userByToken(token: String): User? = tokens[token]

    /** One-click login token of the carrier stand-in: "jv-" + the phone number. */
    fun phoneOfLoginToken(token: String?): String? = token?.removePrefix("jv-")?.takeIf { token.startsWith("jv-") && Regex("1\\d{10}").matches(it) }

    fun wechatUser(code: String, openid: String, unionid: String, nickname: String) {
        wechatCodes[code] = WeChatUser(openid, unionid, nickname)
    }

    fun wechatToken(user: WeChatUser): String = "wx-" + UUID.randomUUID().toString().also { wechatTokens["wx-$it"] = user }

    fun wechatByToken(token: String?): WeChatUser? = wechatTokens[token]

    fun room(zbId: String, name: String, mallOpen: Boolean = true, broadcastReminder: Boolean = true) =
        Room(zbId, name, mallOpen, broadcastReminder = broadcastReminder).also { rooms[zbId] = it }

    /** A topic page of a room, found again from any text that holds its /live/page/<tpId> link. */
    fun topic(tpId: String, zbId: String, title: String): Map<String, Any?> = mapOf(
        "tpId" to tpId, "zbId" to zbId, "title" to title, "cover" to "",
        "liveUrl" to "${domain}live/page/$tpId", "topicUrl" to "${domain}live/page/$tpId", "url" to "${domain}live/page/$tpId",
    ).also { topics[tpId] = it }

    fun recognizeTopic(text: String?): Map<String, Any?>? =
        text?.let { Regex("/live/(?:page/|tvchat-)(\\d+)").find(it) }?.let { topics[it.groupValues[1]] }

    fun recentRooms(user: User): List<Room> = history[user.id].orEmpty().mapNotNull { rooms[it["zbId"]] }.distinct()

    fun serverKey(user: User): String = serverKeys.getOrPut(user.id) { UUID.randomUUID().toString().replace("-", "") }

    fun versionCheck(current: String, apkBase: String): Map<String, Any?> {
        val newer = compareVersions(latestVersion, current) > 0
        return mapOf(
            "upgradeStatus" to if (!newer) 0 else if (forceUpdate) 2 else 1,
            "detail" to mapOf("version" to latestVersion, "renewContent" to "新版本 $latestVersion",
                "renewAddress" to "${apkBase}app-$latestVersion.apk", "auditVersion" to (current in auditVersions)),
        )
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
