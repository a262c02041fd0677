/*
 * Masks 11-digit mobile numbers inside text by hiding their middle four digits.
 */
package app.cydalix

import kotlin.jvm.JvmStatic

/**
 * 电话号码脱敏工具类
 */
object PhoneMasker {

    /**
     * 对字符串中包含的手机号进行脱敏处理
     * 11位数字，中间4位替换为*
     *
     * @param text 原始文本
     * @return 脱敏后的文本
     */
    @JvmStatic
    fun maskPhoneNumber(text: String?): String? {
        if (text.isNullOrEmpty()) return text
        // 手机号正则：1开头，第二位是3-9，共11位，前后不能有其他数字（防止匹配更长的数字串）
        return text.replace(phoneRegex) {
            val prefix = it.groupValues[1]
            val suffix = it.groupValues[2]
            "$prefix****$suffix"
        }
    }
    /**
     * Keeps the first three and last four digits, so "13812345678" becomes "138****5678". The
     * digit lookarounds skip longer runs of digits.
     */
    private val phoneRegex = "(?<!\\d)(1[3-9]\\d)\\d{4}(\\d{4})(?!\\d)".toRegex()



}
