package util

import androidx.annotation.StringRes
import app.core.MainApplication

/**
 * 资源工具类：以应用上下文读取资源
 */
object ResourceUtils {

    @JvmStatic
    fun getString(@StringRes id: Int): String = MainApplication.appContext.getString(id)
}
