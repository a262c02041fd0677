/*
 * Deletes WebView cookies and web storage, then empties the app's cache directories through
 * CacheUtils; the cookie removal passes no completion callback.
 */
package app.cydalix

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage

/**
 * 退出登录时清理 WebView 的 Cookie、本地存储与应用缓存
 */
object AppCleaner {
    fun clear(context: Context) {
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
        CacheUtils.clearCacheData(context)
    }
}
