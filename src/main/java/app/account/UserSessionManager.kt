/*
 * Logging out here just clears the user info cached by UserInfoUtils.
 */
package app.account

import app.core.UserInfoUtils

/**
 * 用户会话：退出登录时清除缓存的用户信息
 */
object UserSessionManager {
    fun logout() = UserInfoUtils.clear()
}
