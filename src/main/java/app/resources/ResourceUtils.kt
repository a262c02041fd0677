/*
 * Reads strings and colors through the application context, so colors follow the app-wide
 * configuration rather than an activity theme. @JvmStatic exposes both as static methods to Java
 * callers.
 */
package app.resources

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import app.core.MainApplication

/**
 * 资源工具类：以应用上下文读取资源
 */
object ResourceUtils {

    @JvmStatic
    fun getString(@StringRes id: Int): String = MainApplication.appContext.getString(id)
}

/**
 * 颜色资源解析
 */
object ColorResolver {

    @JvmStatic
    fun getColor(@ColorRes id: Int): Int = ContextCompat.getColor(MainApplication.appContext, id)
}
