/*
 * Stand-in for ByteDance's short-drama SDK (DJX, not served; a content/ad service): its user
 * service signs in with a sign made by getSignString (an HMAC of the app's parameters under the
 * server's key) and keeps the signed-in user. A test may make the next sign-ins answer an error.
 */
package com.bytedance.sdk.djx

import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.model.DJXUser
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object DJXSdk {
    private val service = Service()

    /** The stand-in's dramas: id to name. */
    val catalogue = linkedMapOf(1001L to "霸道总裁爱上我", 1002L to "重生之逆袭人生", 1003L to "我的神医女婿")

    @JvmStatic
    fun service(): IDJXService = service

    @JvmStatic
    fun factory(): IDJXWidgetFactory = Widgets

    private class Service : IDJXService {
        private val issued = mutableMapOf<String, String?>()
        private var user: DJXUser? = null

        override fun isLogin() = user != null

        override fun getSignString(key: String?, nonce: String, time: Long, extras: MutableMap<String, Any?>): String? {
            if (key.isNullOrEmpty()) return null
            val text = "nonce=$nonce&time=$time" + extras.toSortedMap().entries.joinToString("") { "&${it.key}=${it.value}" }
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
            return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }.also { issued[it] = extras["ouid"]?.toString() }
        }

        override fun login(sign: String, callback: IDJXService.IDJXCallback<DJXUser>) {
            IDJXService.nextLoginErrors.removeFirstOrNull()?.let { return callback.onError(DJXError(it, "login failed")) }
            if (sign !in issued) return callback.onError(DJXError(4, "invalid sign"))
            val signedIn = DJXUser(issued.getValue(sign))
            user = signedIn
            callback.onSuccess(signedIn, DJXOthers())
        }

        override fun logout(callback: IDJXService.IDJXCallback<DJXUser?>) {
            val old = user
            user = null
            callback.onSuccess(old, DJXOthers())
        }
    }
}

interface IDJXService {
    fun isLogin(): Boolean
    fun getSignString(key: String?, nonce: String, time: Long, extras: MutableMap<String, Any?>): String?
    fun login(sign: String, callback: IDJXCallback<DJXUser>)
    fun logout(callback: IDJXCallback<DJXUser?>)

    interface IDJXCallback<T> {
        fun onSuccess(data: T?, others: DJXOthers?)
        fun onError(error: DJXError)
    }

    companion object {
        /** Error codes the next sign-ins answer with, in order (set by a test). */
        val nextLoginErrors = ArrayDeque<Int>()
    }
}
