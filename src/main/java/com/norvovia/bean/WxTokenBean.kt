package com.norvovia.bean

/**
 * 服务端下发的新 token
 */
data class WxTokenBean @JvmOverloads constructor(
    val token: String? = null
)
