/*
 * Checks teen mode again on every call; nothing is cached here.
 */
package common

import com.norvovia.utils.TeenModeManager

/**
 * 导航拦截：青少年模式开启时不打开直播/短剧等内容页
 */
object NavGuard {
    fun isBlocked(): Boolean = TeenModeManager.isTeenModeEnabled()
}
