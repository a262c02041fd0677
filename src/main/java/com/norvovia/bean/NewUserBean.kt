package com.norvovia.bean

/**
 * 是否为新用户（尚未绑定手机号）
 */
data class NewUserBean @JvmOverloads constructor(
    val newUser: Boolean? = null
)
