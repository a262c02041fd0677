/*
 * Fetches a token from AppManager using the encrypted user id read from cookies, and stores it
 * through SpUtils when the response succeeds. Both auto-update entry points poll updateToken the
 * same way: one immediate attempt, then a retry every 3 seconds until a non-empty token arrives or
 * 30 seconds pass. The suspend variant returns the token or null to its caller, while the listener
 * variant reports onSuccess or onFail for Java callers. Each call launches its work on a newly
 * created IO-dispatcher scope.
 */
package com.norvovia.utils

import app.cydalix.CookieUtils
import app.cydalix.Logger
import app.cydalix.SpUtils
import app.network.AppManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object WXTokenHelper {
    private const val TAG = "WXTokenHelper"

    /**
     * A failed response gives null; a successful one saves and returns dataObj?.token, which can
     * still be null or empty, so the pollers test isNullOrEmpty.
     */
    suspend fun updateToken(): String? {
        val params = HashMap<String, String>()
        params["encryptUserId"] = CookieUtils.getString("vz_encryid", "")
        val response = AppManager.fetchWxToken(params)
        if (response.isSuccess) {
            SpUtils.saveToken(response.dataObj?.token)
            return response.dataObj?.token
        }
        return null
    }

    suspend fun autoUpdateToken(): String? {
        // The caller stays suspended until the launched IO coroutine calls resume with the token,
        // or with null after the timeout.
        return suspendCoroutine { continuation ->
            val scope = CoroutineScope(Dispatchers.IO)

            scope.launch {
                // 每3秒重试一次，最多等待30秒
                val result = withTimeoutOrNull(30_000) {
                    var token = updateToken()
                    while (token.isNullOrEmpty()) {
                        delay(3_000)
                        token = updateToken()
                    }
                    token
                }
                continuation.resume(result)
            }
        }
    }

    fun autoUpdateToken2Java(listener: WXTokenUpdateListener<String>?) {
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {

            val result = withTimeoutOrNull(30_000) {
                var token = updateToken()
                while (token.isNullOrEmpty()) {
                    delay(3_000)
                    token = updateToken()
                }
                token
            }
            // Both branches end in exactly one listener call.
            if (this.isActive){
                if (result.isNullOrEmpty()) {
                    listener?.onFail("获取微信token失败")
                } else {
                    listener?.onSuccess(result)
                }
            }else {
                Logger.log("$TAG--autoUpdateToken2Java, coroutine is not running")
                listener?.onFail("获取微信token失败")

            }

        }


    }
}
