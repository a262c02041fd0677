/*
 * Thin wrappers over one private SharedPreferences file. Reads fall back to the given default, and
 * writes go through edit, which applies asynchronously by default.
 */
package app.cydalix

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.core.MainApplication

/**
 * 本地键值存储（SharedPreferences），SpUtils、TeenModeManager 等的持久化基础
 */
object CookieUtils {
    private const val PREFS_NAME = "vzan_cookie"

    /**
     * Fetched on each access instead of cached; getSharedPreferences returns the same instance per
     * name within a process.
     */
    private val prefs: SharedPreferences
        get() = MainApplication.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A stored null string also yields defValue.
     */
    fun getString(key: String, defValue: String): String = prefs.getString(key, defValue) ?: defValue

    fun putString(key: String, value: String?) = prefs.edit { putString(key, value) }

    fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) = prefs.edit { putBoolean(key, value) }

    fun remove(key: String) = prefs.edit { remove(key) }

    fun clear() = prefs.edit { clear() }
}
