/*
 * Wraps a key-value store reached through CookieUtils with typed getters and setters for login
 * session fields, the token, feature switches, H5 paths, per-room subscription times, message
 * settings and a user-editable list of custom cookies. Most accessors read the store on every call
 * instead of caching, so each read reflects the latest write. Structured values are kept as JSON
 * strings: they are written with JsonUtils and read back with Gson type tokens, and a failed parse
 * falls back to an empty or default object. Calls that change the login identity (saveCookie,
 * saveUnionId, clearSession) emit a fresh random UUID on eventFlow so that collectors can react.
 * addCustomCookies stores its new list and then pushes the same list into customCookiesFlow.
 */
package app.cydalix

import android.content.Context
import android.text.TextUtils
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.CustomCookiesBean
import com.vellevik.lib_base.bean.CustomCookiesRequest
import com.vellevik.lib_base.bean.MsgSettingBean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * Single instance whose only in-memory state is the two lazily created flows; every other value
 * lives in the store.
 */
object SpUtils {

    /**
     * Matching rule for the delete branch of addCustomCookies: two entries match when their key
     * strings are equal, whatever their values.
     */
    private fun isSameKey(bean: CustomCookiesBean, other: CustomCookiesBean): Boolean {
        return other.key == bean.key
    }

    /**
     * Prefix passed to Logger by the custom cookies code, so those log lines can be filtered
     * together.
     */
    const val LOG_TAG = "VzanSPUtils ==>"

       /**
        * The shared flow is built on the first access of eventFlow, not when the object is loaded.
        */
       private val eventFlowLazy = lazy { createEventFlow() }

    /**
     * 全局共享的用户登录/退出登录事件流。
     *
     * 每次登录成功、更新 UnionId 或清除会话时会发射一个新的 UUID 字符串。
     */
    val eventFlow: MutableSharedFlow<String> by eventFlowLazy

    /**
     * The flow has no replay and no buffer. Under kotlinx semantics, an emit with no active
     * collectors completes at once and the event is dropped, so only subscribers that are already
     * collecting see a change.
     */
    private fun createEventFlow(): MutableSharedFlow<String> {
        return MutableSharedFlow()
    }
    /**
     * 是否为审核版本。
     *
     * 优先从 [CookieUtils] 中读取，默认值取决于构建名称是否包含 "Prod"。
     */
    fun isAuditVersion(): Boolean =
        (CookieUtils.getBoolean(
            "isAuditVersion",
            "sampleProd".contains("Prod")
        ))

    /**
     * 当前用户是否已登录。
     *
     * 登录判定逻辑：
     * 1. 本地保存了显式的 is_login = true；或
     * 2. vz_uid 不为空。
     */
    fun isLoggedIn(): Boolean =
        CookieUtils.getBoolean("is_login", false) || !TextUtils.isEmpty(
            CookieUtils.getString("vz_uid", ""),
        )


     /**
     * 获取 Token。
     *
     * 自动去除开头的 "Bearer " 前缀。
     */
    fun getToken(): String? {
        // An unset token reads as the empty string, which is returned unchanged.
        val token = CookieUtils.getString("Token", "")

        return if (!TextUtils.isEmpty(token) && token.startsWith("Bearer ")) {
            // replace removes every occurrence of the text, not only the leading one; for example
            // "Bearer abc" becomes "abc".
            token.replace("Bearer ", "") // 去掉Bearer前缀
        } else {
            token
        }
    }

    /**
     * 保存 Token，自动去除 "Bearer " 前缀。
     */
    fun saveToken(token: String?) {
        // Null and empty tokens are stored as given. Only non-empty values are logged and
        // stripped, so the stored form and getToken's result never carry the prefix.
        val finalToken = if (!TextUtils.isEmpty(token)) {
            Logger.log("==========新的java接口调用时需要传token=======")
            // The non-null assertion holds because isEmpty returned false, and that excludes null.
            if (token!!.startsWith("Bearer ")) {
                token.replace("Bearer ", "") // 去掉Bearer前缀
            } else {
                token
            }
        } else {
            token
        }

        CookieUtils.putString("Token", finalToken)
    }

    /**
     * 上次调试 Web 的开关状态。
     */
    fun isDebugWebLastTime(): Boolean = CookieUtils.getBoolean("DEBUG_WEB_LAST_TIME", false)

    /**
     * 设置上次调试 Web 的开关状态。
     */
    fun setDebugWebLastTime(value: Boolean) {
            CookieUtils.putBoolean("DEBUG_WEB_LAST_TIME", value)
        }

    /**
     * 是否启用了 WebView TBS 内核。
     */
    fun isWebTbs(): Boolean = CookieUtils.getBoolean("WEB_TBS", false)

    /**
     * 设置是否启用 WebView TBS 内核。
     */
    fun setWebTbs(value: Boolean) {
            CookieUtils.putBoolean("WEB_TBS", value)
        }

    // 保存Map<String, Long>类型的数据
    fun saveLongMap(key: String, map: Map<String, Long>?) {
        // A null map deletes the key instead of storing a JSON null, so a later loadLongMap
        // returns its default.
        if (map == null) {
            CookieUtils.remove(key)
            return
        }
        // A serialization failure is only logged and nothing is written, so the previously stored
        // map stays in place.
        try {
            val json = JsonUtils.toJson(map)
            CookieUtils.putString(key, json)
        } catch (e: Exception) {
            Logger.log("保存Map数据失败: ${e.message}")
        }
    }

    /**
     * 保存完整的用户登录信息。
     *
     * 包含了用户 openId、UnionId、昵称、头像、手机号、Token 等字段，
     * 同时写入登录状态标记，并通过 [eventFlow] 广播登录事件（发射一个新的 UUID）。
     */
    fun saveCookie(bean: CookieBean) {
        // Each bean field is copied to its own key. is_login is then set to true, so isLoggedIn
        // reports true even when vz_uid is empty.
        CookieUtils.putString("vz_key", bean.key)
        CookieUtils.putString("vz_domain", bean.domain)
        CookieUtils.putString("vz_id", bean.id)
        CookieUtils.putString("vz_encryid", bean.encryId)
        CookieUtils.putString("vz_nickname", bean.nickname)
        CookieUtils.putString("vz_headimgurl", bean.headimgurl)
        CookieUtils.putString("vz_openid", bean.openid)
        CookieUtils.putString("vz_unionid", bean.unionid)
        CookieUtils.putString("acc_uid", bean.acc_uid)
        CookieUtils.putString("vz_province", bean.province)
        CookieUtils.putString("vz_country", bean.country)
        CookieUtils.putString("vz_city", bean.city)
        CookieUtils.putString("vz_share_host", bean.domainUrl)
        CookieUtils.putString("vz_backstate_host", bean.serverUrl)
        CookieUtils.putString("vz_phone", bean.phone)
        CookieUtils.putBoolean("Has_Account", bean.hasAccount)
        CookieUtils.putString("Roles", bean.roles)
        CookieUtils.putBoolean("is_login", true)
        // 保存Token
        saveToken(bean.authorization)

        // The emit runs in a new coroutine on the Main dispatcher, so saveCookie returns before
        // collectors see the event. By the time it fires, every write above, including the token,
        // is already done.
        CoroutineScope(Dispatchers.Main).launch {
            eventFlow.emit(UUID.randomUUID().toString())
        }
    }

    /**
     * 保存 agent_encryid。
     */
    fun saveAgentEncryId(agentEncryId: String?) {
        CookieUtils.putString("agent_encryid", agentEncryId)

    }

    /**
     * 保存 UnionId。
     *
     * 仅更新本地缓存，并通过 [eventFlow] 广播一次登录/信息变更事件。
     */
    fun saveUnionId(unionId: String?) {
        // Only the union id key is replaced, but collectors still receive the same kind of event
        // as after a full saveCookie.
        CookieUtils.putString("vz_unionid", unionId)
        CoroutineScope(Dispatchers.Main).launch {
            eventFlow.emit(UUID.randomUUID().toString())
        }
    }

    /**
     * 设置审核版本开关。
     *
     * 状态变更后会通知相关工具类刷新。
     */
    fun setAuditVersion(isAuditVersion: Boolean) {
        // The value is written first, so anything the refresh reads from the store already sees
        // the new flag.
        CookieUtils.putBoolean("isAuditVersion", isAuditVersion)
        LiveRoomNotificationUtils.refreshAuditVersion()
    }

    /**
     * 用户是否已同意协议。
     */
    val isProtocolShown: Boolean
        get() = CookieUtils.getBoolean("show_protocol", false)

    /**
     * 标记用户已经接受协议。
     */
    fun acceptProtocol() {
        CookieUtils.putBoolean("show_protocol", true)
    }

    /**
     * 清理当前会话信息（退出登录）。
     *
     * 会清空本地登录态信息，并通过 [eventFlow] 广播一次“会话已清理”的事件。
     */
    fun clearSession(context: Context?) {
        // The store is cleared before the event is emitted, so collectors that react by reading
        // login state find it already empty.
        CookieUtils.clear()

        CoroutineScope(Dispatchers.Main).launch {
            eventFlow.emit(UUID.randomUUID().toString())
        }
    }

    /**
     * 当前登录用户的 encryId（加密后的用户 ID）。
     */
    fun getEncryId(): String =
        CookieUtils.getString("vz_encryid", "")

    /**
     * 当前登录用户的名称。
     */
    val nickname: String
        get() = CookieUtils.getString("vz_nickname", "")

    /**
     * 当前登录用户的 ID。
     */
    val vzId:String
        get() = CookieUtils.getString("vz_id", "")

    /**
     * 获取当前用户绑定或保存的手机号。
     *
     * @return 手机号，可能为空字符串或 null
     */
    val phone: String?
        get() = CookieUtils.getString("vz_phone", "")

    /**
     * 获取 UnionId。
     */
    fun getUnionId(): String =
        CookieUtils.getString("vz_unionid", "")

    /**
     * 当前登录用户的 key。
     */
    fun getVzKey(): String =
        CookieUtils.getString("vz_key", "")

    /**
     * 当前 agent 的 encryId。
     */
    fun getAgentEncryId(): String? =
        CookieUtils.getString("agent_encryid", "")

    /**
     * 保存直播间订阅时间。
     */
    fun saveLiveSubscriptionTime(zbId: String, time: Long) {
        // 获取现有的订阅时间列表
        val subscriptionMap = loadLongMap("LIVE_SUBSCRIPTION_TIME")
        // loadLongMap returns a fresh empty map when nothing is stored, so the first subscription
        // creates the map. An existing entry for the same zbId is overwritten, and the whole map
        // is then saved back.
        subscriptionMap[zbId] = time
        saveLongMap("LIVE_SUBSCRIPTION_TIME", subscriptionMap)
    }

    /**
     * 获取直播间订阅时间
     *
     * @param zbId 直播ID
     * @return 订阅时间，如果不存在返回 0
     */
    fun getLiveSubscriptionTime(zbId: String): Long {
        val subscriptionMap = loadLongMap("LIVE_SUBSCRIPTION_TIME")
        // Returns 0 both for an unknown zbId and when the stored JSON cannot be parsed, because
        // both cases leave an empty map.
        return subscriptionMap[zbId] ?: 0L
    }

    // 加载Map<String, Long>类型的数据
    fun loadLongMap(key: String, defaultValue: MutableMap<String, Long> = mutableMapOf()): MutableMap<String, Long> {
        // There are two catch layers: the inner one turns a Gson parse failure into null, and the
        // outer one covers failures while reading the store. Every fallback returns the very
        // defaultValue instance that was passed in, so a caller that mutates the result also
        // mutates its own default.
        return try {
            val json = CookieUtils.getString(key, "")

            if (TextUtils.isEmpty(json)) {
                return defaultValue
            }

            val result = try {
                // The private TypeToken subclass keeps the generic Map<String, Long> arguments
                // that erasure would otherwise drop. The result is then typed as a MutableMap so
                // that callers can add entries.
                JsonUtils.gson().fromJson<MutableMap<String, Long>>(json, LiveSubscriptionMapType().type)
            }catch (e:Exception){
                e.printStackTrace()
                null
            }
            result ?: defaultValue
        } catch (e: Exception) {
            Logger.log("获取Map数据失败: ${e.message}")
            defaultValue
        }
    }

    // 获取H5FULLSCREEN状态
    fun isH5FullScreen(): Boolean {
        // Defaults to false when the flag was never set.
        return CookieUtils.getBoolean("vz_is_h5_full_screen", false)
    }

    // 设置H5FULLSCREEN状态
    fun setH5FullScreen(isFullScreen: Boolean) {
        CookieUtils.putBoolean("vz_is_h5_full_screen", isFullScreen)
    }

    // 获取域名地址
    val domainUrl: String
        get() = CookieUtils.getString("domainUrl", "https://web.shop.example")

    // 设置域名地址
    fun setDomainUrl(domain: String?) {
        // The domainUrl getter falls back to a fixed default address only while this key is unset.
        CookieUtils.putString("domainUrl", domain)
    }

    // 获取直播话题H5地址
    val h5TopicLive: String?
        get() = CookieUtils.getString("h5_topic_live", "")

    // 设置直播话题H5地址
    fun setH5TopicLive(text: String?) {
        CookieUtils.putString("h5_topic_live", text)
    }

    // 获取H5LoginPath
    val h5LoginPath: String
        get() = CookieUtils.getString("H5LoginPath", "")

    // 设置H5LoginPath
    fun setH5LoginPath(path: String?) {
        CookieUtils.putString("H5LoginPath", path)
    }

    // 获取TopicLoginPath
    val topicLoginPath: String?
        get() = CookieUtils.getString("TopicLoginPath", "")

    // 设置TopicLoginPath
    fun saveTopicLoginPath(path: String?) {
        CookieUtils.putString("TopicLoginPath", path)
    }

    // 获取自定义Cookies
    val customCookiesJson: String
        get() = CookieUtils.getString("custom_cookies_data", "[]")

    /**
     * 内部存储自定义Cookies的 StateFlow。
     */
    private val customCookiesFlowLazy = lazy { createCustomCookiesFlow() }
    
    /**
     * 自定义Cookies的状态流，用于监听自定义Cookies的更新。
     */
    val customCookiesFlow: MutableStateFlow<List<CustomCookiesBean>> by customCookiesFlowLazy

    private fun createCustomCookiesFlow(): MutableStateFlow<List<CustomCookiesBean>> {
        // Seeds the flow with the list parsed at the moment of first access; after that, the flow
        // changes only through the assignment in addCustomCookies.
        return MutableStateFlow(customCookiesList)
    }

    /**
     * 获取自定义Cookies的列表。
     *
     * 从 SharedPreferences 中读取自定义Cookies数据并解析。
     *
     * @return 自定义Cookies的列表
     */
    val customCookiesList: MutableList<CustomCookiesBean>
        get() {
            // The getter's default is "[]", so an empty store parses to an empty list instead of
            // failing.
            val json = customCookiesJson
            Logger.warn(LOG_TAG, "getCustomCookiesList = $json")
            return try {
                val result = try {
                    // A JSON null or a parse failure gives null here, and the elvis operator turns
                    // it into an empty ArrayList, so callers never receive null.
                    JsonUtils.gson().fromJson<ArrayList<CustomCookiesBean>>(json, CustomCookiesListType().type)
                }catch (e:Exception){
                    e.printStackTrace()
                    null
                }
                (result ?: arrayListOf())
            } catch (e: Exception) {
                Logger.warn(LOG_TAG, "解析CustomCookiesList失败: ${e.message}")
                mutableListOf()
            }
        }

    /**
     * 添加自定义Cookies。
     *
     * 接收一个 JSON 字符串，格式为：
     * {
     *   "type": "add" | "delete",  // 必填，类型字段，只能是add或delete
     *   "customCookies": [
     *     {
     *       "key": "cookie key",
     *       "value": "cookie value"
     *     }
     *   ]
     * }
     *
     * 根据 type 字段决定是添加/更新Cookies还是删除指定的Cookies。
     *
     * @param json 自定义Cookies的列表的 JSON 字符串，包含 type 和 customCookies 字段
     */
    fun addCustomCookies(json: String?) {
        Logger.debug(LOG_TAG, "addCustomCookies json = $json")
        // Null or empty input returns silently: no toast, no write and no flow update.
        if (json.isNullOrEmpty()) {
            return
        }

        try {
            // 解析 JSON 字符串为 CustomCookiesRequest 对象
            val request = try {
                JsonUtils.gson().fromJson<CustomCookiesRequest>(json, CustomCookiesRequestType().type)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            // Malformed JSON and a request with no entries are treated the same way: they are
            // logged, and nothing is stored.
            if (request == null || request.customCookies.isEmpty()) {
                Logger.debug(LOG_TAG, "customCookies不能为空")
                return
            }

            // 验证type字段
            val type = request.type.lowercase()
            // The check runs after lowercase, so "ADD" or "Delete" are accepted. Any other type
            // shows a toast and changes nothing.
            if (type != "add" && type != "delete") {
                ToastUtils.show("type类型错误，只能是add或delete")
                return
            }

            // 获取当前列表
            val cookies = customCookiesList.toMutableList()

            // Example: with the stored list [a=1] and a request to add [a=2, b=3], a is replaced
            // in place and b is appended, giving [a=2, b=3]. If the same key appears twice in one
            // request, the later entry wins.
            if (type == "add") {
                // 添加或更新Cookies
                request.customCookies.forEach { newCookie ->
                    if (newCookie.key.length > 0) {
                        // Entries with an empty key are skipped by the surrounding check, so they
                        // are never added and never matched.
                        val existingIndex = cookies.indexOfFirst { it.key == newCookie.key }
                        if (existingIndex >= 0) {
                            // 已存在，更新元素
                            cookies[existingIndex] = newCookie
                            Logger.debug(LOG_TAG, "更新cookie key = ${newCookie.key}, value = ${newCookie.value}")
                        } else {
                            // 不存在，添加新元素
                            cookies.add(newCookie)
                            Logger.debug(LOG_TAG, "添加cookie key = ${newCookie.key}, value = ${newCookie.value}")
                        }
                    }
                }
            } else if (type == "delete") {
                // 删除指定的Cookies
                request.customCookies.forEach { removeCookie ->
                    if (removeCookie.key.length > 0) {
                        // removeIf drops every stored entry with that key, not just the first.
                        // Deleting a key that is not present leaves the list unchanged and logs
                        // nothing.
                        val removed = cookies.removeIf { cookie ->
                            isSameKey(removeCookie, cookie)
                        }
                        if (removed) {
                            Logger.debug(LOG_TAG, "删除cookie key = ${removeCookie.key}")
                        }
                    }
                }
            }

            // 保存更新后的列表
            val updatedJson = JsonUtils.toJson(cookies)
            // The list is persisted before the flow is updated, so a collector that rereads
            // customCookiesList sees the same data the flow carries.
            CookieUtils.putString("custom_cookies_data", updatedJson)

            // 🔥 主动通知 StateFlow 数据已更新，观察者会自动响应
            customCookiesFlow.value = cookies

            Logger.debug(LOG_TAG, "addCustomCookies 成功，当前数据: $cookies")
        } catch (e: Exception) {
            // If this catch runs, whatever step failed had not yet reached the flow assignment,
            // and the toast shows the exception message to the user.
            Logger.warn(LOG_TAG, "addCustomCookies 失败 e = ${e.message}")
            ToastUtils.show("Cookie操作失败: ${e.message}")
        }
    }

    // 获取MsgSetting
    fun getMsgSetting(): MsgSettingBean? {
            // Never returns null despite the nullable type: an empty store, a parse failure and a
            // read failure all produce a new default MsgSettingBean.
            return try {
                val json = CookieUtils.getString("MsgSetting", "")
                if (TextUtils.isEmpty(json)) {
                    return MsgSettingBean()
                }
                val setting = try {
                    JsonUtils.gson().fromJson<MsgSettingBean>(json, MsgSettingType().type)
                }catch (e:Exception){
                    e.printStackTrace()
                    null
                }
                setting ?: MsgSettingBean()// 如果解析TypeToken解析失败，则返回默认值
            } catch (e: Exception) {
                MsgSettingBean()
            }
        }

    // 保存MsgSetting
    fun saveMsgSetting(setting: MsgSettingBean?) {
        try {
            // Failures are swallowed without any log, so a caller cannot tell whether the setting
            // was saved. A null setting is passed straight to JsonUtils.
            val json = JsonUtils.toJson(setting)
            CookieUtils.putString("MsgSetting", json)
        } catch (_: Exception) {
        }
    }

    /**
     * 自定义Cookies列表的类型令牌。
     */
    private class CustomCookiesListType : TypeToken<ArrayList<CustomCookiesBean>>()

    /**
     * 自定义Cookies请求的类型令牌。
     */
    private class CustomCookiesRequestType : TypeToken<CustomCookiesRequest>()

    /**
     * 直播订阅时间 Map 的类型令牌。
     */
    private class LiveSubscriptionMapType : TypeToken<Map<String, Long>>()

    /**
     * 消息设置对象的类型令牌。
     */
    private class MsgSettingType : TypeToken<MsgSettingBean>()
}
