/*
 * Maps the home style string to an enum, so any other value, such as "2", falls back to STYLE_0.
 */
package com.norvovia.utils

/**
 * 首页样式
 */
enum class HomeStyle(val value: String) {
    STYLE_0("0"),
    STYLE_1("1");

    companion object {
        /** 未知值按 STYLE_0 处理 */
        fun fromValue(value: String): HomeStyle = entries.firstOrNull { it.value == value } ?: STYLE_0
    }
}
