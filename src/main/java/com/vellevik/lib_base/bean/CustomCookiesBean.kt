package com.vellevik.lib_base.bean

/**
 * H5 页面设置的自定义 Cookie
 */
data class CustomCookiesBean(
    val key: String,
    val value: String,
)
