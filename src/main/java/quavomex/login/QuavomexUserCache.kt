/*
 * Clears the current user's prefs file, chosen by vzId at call time; other users' files stay.
 * apply writes in the background.
 */
package quavomex.login

import app.core.MainApplication
import app.cydalix.SpUtils
import android.content.Context

/**
 * 当前用户的短剧登录缓存（按用户保存在 quavomex_login<vzId>）
 */
object QuavomexUserCache {
    fun clear() {
        MainApplication.appContext.getSharedPreferences("quavomex_login" + SpUtils.vzId, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }
}
