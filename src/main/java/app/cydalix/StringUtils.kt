/*
 * Null and zero-length text both count as empty; whitespace-only text does not.
 */
package app.cydalix

/**
 * 字符串工具
 */
object StringUtils {
    fun isEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()
}
