package com.vellevik.lib_base.bean

/**
 * H5 页面添加/删除自定义 Cookie 的请求：type 为 add 或 delete
 */
data class CustomCookiesRequest(
    val type: String,
    val customCookies: List<CustomCookiesBean>,
)
