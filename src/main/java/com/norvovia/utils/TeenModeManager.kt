/*
 * Stores teen-mode state in CookieUtils: a boolean under is_enabled that defaults to false, and a
 * password string under TeenModePassword that defaults to empty.
 */
package com.norvovia.utils

import app.cydalix.CookieUtils

object TeenModeManager {
    fun isTeenModeEnabled(): Boolean {
        return CookieUtils.getBoolean("is_enabled", false)
    }

    /**
     * Mirrors the teen-mode flag, so it is true exactly when teen mode is on.
     */
    fun isTopicShow(): Boolean {
        return isTeenModeEnabled()
    }

    fun setTeenModeEnabled(enabled: Boolean) {
        CookieUtils.putBoolean("is_enabled", enabled)
    }

    fun setPassword(password: String) {
        CookieUtils.putString("TeenModePassword", password)
    }

    fun getPassword(): String {
        return CookieUtils.getString("TeenModePassword", "")
    }

    fun verifyPassword(inputPassword: String): Boolean {
        // The stored text is compared exactly with the input.
        return CookieUtils.getString("TeenModePassword", "") == inputPassword
    }
}
