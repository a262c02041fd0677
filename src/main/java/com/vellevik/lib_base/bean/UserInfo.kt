package com.vellevik.lib_base.bean

/**
 * 用户信息
 */
data class UserInfo @JvmOverloads constructor(
    val id: String? = null,
    val encryId: String? = null,
    val authorization: String? = null,
)
