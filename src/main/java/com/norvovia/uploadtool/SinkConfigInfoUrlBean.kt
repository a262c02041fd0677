package com.norvovia.uploadtool

/**
 * 日志上报地址配置
 */
data class SinkConfigInfoUrlBean @JvmOverloads constructor(
    val url: String? = null
)
