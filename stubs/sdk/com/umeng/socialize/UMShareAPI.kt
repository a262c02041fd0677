/*
 * Stand-in for Umeng's share SDK (com.umeng.socialize, not served; a sign-in/share service): the
 * WeChat authorisation it keeps is removed by deleteOauth, which answers onStart then onComplete.
 */
package com.umeng.socialize

import android.app.Activity
import android.content.Context
import com.umeng.socialize.bean.SHARE_MEDIA

class UMShareAPI private constructor() {
    val authorized = mutableSetOf<SHARE_MEDIA>()

    fun deleteOauth(activity: Activity, platform: SHARE_MEDIA, listener: UMAuthListener) {
        listener.onStart(platform)
        authorized -= platform
        listener.onComplete(platform, ACTION_DELETE, mutableMapOf())
    }

    companion object {
        const val ACTION_DELETE = 1
        private val instance = UMShareAPI()

        @JvmStatic
        fun get(context: Context) = instance
    }
}

interface UMAuthListener {
    fun onStart(platform: SHARE_MEDIA?)
    fun onComplete(platform: SHARE_MEDIA?, action: Int, data: MutableMap<String, String>?)
    fun onError(platform: SHARE_MEDIA?, action: Int, t: Throwable?)
    fun onCancel(platform: SHARE_MEDIA?, action: Int)
}
