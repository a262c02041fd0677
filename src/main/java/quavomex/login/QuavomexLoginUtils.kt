/*
 * Signs the app's logged-in user into the DJX SDK and tracks whether that sign-in holds.
 * tryAutoLogin gets a QuavomexSignBean through requestSign, which serves the cached sign or
 * fetches one with retries. From its serverKey, a random nonce, a seconds timestamp and the user's
 * vzId it asks the SDK for a sign string, then passes that to loginWithToken, which turns the SDK
 * callback into a suspend result. The outcome goes to loginState, seen through loggedInFlow and
 * isLoggedIn. logout cancels loginJob and clears sign and the cached user and session state.
 */
package quavomex.login

import android.content.Context
import android.content.SharedPreferences
import app.core.MainApplication
import app.cydalix.Logger
import app.cydalix.SpUtils
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.model.DJXUser
import java.util.HashMap
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import api.QuavomexManager
import vzan.live.chuan_shan_jia.bean.QuavomexSignBean

object QuavomexLoginUtils {
    const val QUAVOMEX_TAG = "QuavomexLogin ==>"

    /**
     * Reused by requestSign while its serverKey is non-empty. It is cleared by logout and after a
     * failed login, so the next attempt fetches a new one.
     */
    var sign: QuavomexSignBean? = null
        private set
    /**
     * 用于标记登录任务
     * */
    private var loginJob: Job? = null


    /**
     * 用于标记是否登录
     * */
    private val  loginState: MutableStateFlow<Boolean?> by lazy { MutableStateFlow<Boolean?>(null) }

    /**
     * Null until the first login attempt finishes or logout runs.
     */
    val loggedInFlow: StateFlow<Boolean?> by lazy { loginState.asStateFlow() }

    /**
     * 登录失败次数
     * */
    private val failCount: MutableStateFlow<Int> by lazy { MutableStateFlow(0) }

    val djxService: IDJXService?
        get() = DJXSdk.service()

    fun isLoggedIn(): Boolean {
        val service = djxService ?: return false
        // Both must agree: the SDK's own login flag and the result this object recorded.
        return service.isLogin() && loginState.value == true
    }

    /**
     * An empty token resumes with false at once and never reaches the SDK.
     */
    private suspend fun loginWithToken(token: String): Boolean = suspendCancellableCoroutine { cont ->
        if (token.isEmpty()) {
            cont.resume(false)
            return@suspendCancellableCoroutine
        }
        val service = djxService

        service?.login(token, object : IDJXService.IDJXCallback<DJXUser> {
            override fun onSuccess(data: DJXUser?, others: DJXOthers?) {
                Logger.debug(QUAVOMEX_TAG,"login onSuccess user = $data ,others = $others")
                cont.resume(true)
            }

            override fun onError(error: DJXError) {
                Logger.info(QUAVOMEX_TAG,"login onError error = $error")
                // Only error codes 4 and 12 count as failures, and failCount is only ever
                // incremented. After two of them, tryAutoLogin's failCount check stops every
                // further auto-login attempt.
                if (error.code == 4 || error.code == 12) {
                    failCount.value = failCount.value + 1
                }
                cont.resume(false)
            }
        })
    }

    /**
     * Starts a sign-in only when no login is recorded, the app user is logged in and fewer than
     * two counted failures have happened. A previous loginJob is cancelled first.
     */
    fun tryAutoLogin() {
        if (loginState.value == true) {
            return
        }
        Logger.debug(QUAVOMEX_TAG,"login VZanIsLogin = ${SpUtils.isLoggedIn()}")
        if (SpUtils.isLoggedIn()) {
            if (failCount.value < 2){
                loginJob?.cancel()
                loginJob = CoroutineScope(Dispatchers.Main).launch {
                    val sign = try { requestSign() } catch (e: Exception) { null }
                    Logger.debug(QUAVOMEX_TAG,"login sign = $sign")
                    // The try/catch also swallows the CancellationException thrown when logout
                    // cancels this job, so the job's state must be rechecked here before going on.
                    if (loginJob?.isActive != true){
                        return@launch
                    }
                    if (sign == null || sign.serverKey.isNullOrEmpty()){
                        return@launch
                    }
                    val ouid = SpUtils.vzId
                    if (ouid.isEmpty()){
                        return@launch
                    }
                    val service = djxService ?: return@launch
                    var nonce = UUID.randomUUID().toString()
                    // A UUID string is 36 characters with hyphens, so this keeps the first 16,
                    // hyphens included.
                    nonce = nonce.substring(0, 16)
                    val now = System.currentTimeMillis()
                    // Seconds, not milliseconds: for example, 1700000000123 ms gives 1700000000.
                    val timestamp = (now / 1000)
                    val signKey = sign.serverKey
                    val extras: MutableMap<String, Any?> = HashMap()
                    extras["ouid"] = ouid
                    // The ouid in extras ties the signature to this app user.
                    val signStr = service.getSignString(signKey, nonce, timestamp, extras)
                    if (loginJob?.isActive != true){
                        return@launch
                    }
                    Logger.debug(QUAVOMEX_TAG,"login signString length = ${signStr?.length ?: 0}")
                    if (signStr.isNullOrEmpty()){
                        return@launch
                    }
                    val loginResult = try { loginWithToken(signStr) } catch (e: Exception) { false }

                    Logger.debug(QUAVOMEX_TAG,"login loginResult = $loginResult")
                    // A failed login is stored as false, so collectors of loggedInFlow see it.
                    loginState.value = loginResult
                    if (!loginResult){
                        this@QuavomexLoginUtils.sign = null
                    }
                }
                return
            }else{
                return
            }
        }
    }

    fun logout() {
        // Set before cancelling, so isLoggedIn is false even while the SDK logout is still
        // pending.
        loginState.value = false
        // A sign-in still running for the old session stops here.
        loginJob?.cancel()

        Logger.debug(QUAVOMEX_TAG,"logout")
        sign = null
        QuavomexUserCache.clear()
        QuavomexSessionState.reset()
        djxService?.logout(object : IDJXService.IDJXCallback<DJXUser?> {
            override fun onSuccess(data: DJXUser?, others: DJXOthers?) {
                Logger.debug(QUAVOMEX_TAG,"logout onSuccess")
            }

            override fun onError(error: DJXError) {
                Logger.info(QUAVOMEX_TAG,"logout onError $error")
            }
        })
    }

    /**
     * The file name uses the vzId read at first access. It stays fixed for the life of this
     * object.
     */
    private val prefs: SharedPreferences by lazy {
        MainApplication.appContext
            .getSharedPreferences("quavomex_login" + SpUtils.vzId, Context.MODE_PRIVATE)
    }

    /**
     * Warms the sign cache in the background. Any failure is dropped.
     */
    fun preloadSign() {
        CoroutineScope(Dispatchers.Main).launch {
            runCatching { requestSign() }
        }
    }

    /**
     * When the cached sign has a non-empty serverKey, it resumes at once without a request.
     */
    private suspend fun requestSign(): QuavomexSignBean? = suspendCancellableCoroutine { cont ->
        var sign = sign
        Logger.debug(QUAVOMEX_TAG,"getSignAPI sign = $sign")
        if (!sign?.serverKey.isNullOrEmpty()) {
            cont.resume(sign)
        } else {
            // Runs in its own scope, so the fetch goes on even if the caller is cancelled.
            CoroutineScope(Dispatchers.Main).launch {
                // 最多请求3次，失败后间隔3秒重试
                var index = 0
                do {
                    val apiResult = QuavomexManager.getSignInfo()
                    sign = apiResult.dataBean
                    Logger.debug(QUAVOMEX_TAG,"getSignAPI index = $index ,sign = $sign")
                    if (!sign?.serverKey.isNullOrEmpty()) {
                        break
                    }
                    // The delay also follows the last failed attempt. Three failed fetches
                    // therefore take about 9 seconds before resuming.
                    delay(3000)
                    index += 1
                } while (index < 3)

                // Only a sign with a non-empty serverKey is cached, so a failed fetch leaves no
                // empty cache entry behind; nor is one cached for a caller that was cancelled (logout).
                if (!sign?.serverKey.isNullOrEmpty() && cont.isActive){
                    this@QuavomexLoginUtils.sign = sign
                }
                Logger.debug(QUAVOMEX_TAG,"getSignAPI resume sign = $sign")
                // Resumes even when every attempt failed, with a null sign or one with an empty
                // serverKey. Callers must check serverKey themselves.
                cont.resume(sign)
            }
        }
    }

}
