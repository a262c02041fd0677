/*
 * Shares one lazily created Gson instance; gson and getGson return the same object.
 */
package app.cydalix

import com.google.gson.Gson

/**
 * JSON 工具（Gson）
 */
object JsonUtils {
    private val instance by lazy { Gson() }

    fun gson(): Gson = instance

    fun getGson(): Gson = instance

    fun toJson(any: Any?): String = instance.toJson(any)
}
