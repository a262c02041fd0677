/*
 * Keeps the signed-in user in a memory cache backed by a JSON string in private SharedPreferences.
 * The getters read through the cache, loading and parsing the stored JSON on first use.
 * saveUserInfo updates the cache and the preferences, then emits a random Int on a shared flow so
 * collectors know the user changed. loadUserInfo fetches from the API and saves only complete
 * results. The preferences need MainApplication.appContext, so use this only after onCreate.
 */
package app.core

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.api.BaseApiManager
import app.cydalix.JsonUtils
import kotlin.random.Random
import com.vellevik.lib_base.bean.UserInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableSharedFlow

object UserInfoUtils {
    private const val PREFS_NAME = "user_info_pref"
    private const val KEY_USER_INFO = "user_info"

    private val prefsLazy: Lazy<SharedPreferences> = lazy { createPrefs() }
    private val flowLazy: Lazy<MutableSharedFlow<Any>> = lazy { createEmitter() }

    private fun createPrefs(): SharedPreferences =
        MainApplication.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun createEmitter(): MutableSharedFlow<Any> = MutableSharedFlow()
    private val prefs: SharedPreferences get() = prefsLazy.value
    val flow: MutableSharedFlow<Any> get() = flowLazy.value

    private var cachedUserInfo: UserInfo? = null

    fun getCachedUserInfo(): UserInfo? {
        if (cachedUserInfo == null) {
            val json = prefs.getString(KEY_USER_INFO, "") ?: ""
            // A parse failure is logged and gives null. A null cache means the next call reads the
            // preferences again.
            cachedUserInfo = try {
                val t = object : TypeToken<UserInfo>() {}.type
                JsonUtils.gson().fromJson<UserInfo>(json, t)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        return cachedUserInfo
    }

    fun getUserId(): String? = getCachedUserInfo()?.id
    fun getEncryptedId(): String? = getCachedUserInfo()?.encryId
    fun getAuthorization(): String? = getCachedUserInfo()?.authorization

    fun saveUserInfo(userInfo: UserInfo) {
        cachedUserInfo = userInfo
        prefs.edit { putString(KEY_USER_INFO, JsonUtils.toJson(userInfo)) }
        // Emitting suspends, so it is launched on a new IO scope. The emitted number carries no
        // data and only signals a change.
        CoroutineScope(Dispatchers.IO).launch {
            flow.emit(Random.nextInt())
        }
    }

    /**
     * Unlike saveUserInfo, clearing emits nothing on the flow, so collectors are not told about
     * it.
     */
    fun clear() {
        cachedUserInfo = null
        prefs.edit { remove(KEY_USER_INFO) }
    }

    /**
     * This is fire-and-forget: the result and any failure are not passed back to the caller.
     */
    fun refresh() {
        CoroutineScope(Dispatchers.IO).launch {
            loadUserInfo()
        }
    }

    suspend fun loadUserInfo(): UserInfo? {
        // When the request fails, data is null, so this returns null and leaves the stored user
        // untouched.
        val data = BaseApiManager.fetchUserInfo().data
        // keep the cached token when the response carries none
        val bean = data?.copy(
            authorization = if (!data.authorization.isNullOrEmpty()) data.authorization else getAuthorization()
        )
        // For example, a response with id "42" and an empty authorization, while the cache holds
        // "abc", saves the user with authorization "abc". With no cached token it is returned but
        // not saved.
        if (!bean?.id.isNullOrEmpty() && !bean?.authorization.isNullOrEmpty()) {
            saveUserInfo(bean ?: return null)
        }
        return bean
    }
}
