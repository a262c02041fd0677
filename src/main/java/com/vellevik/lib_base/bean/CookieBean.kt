package com.vellevik.lib_base.bean

/**
 * 登录接口返回的用户 Cookie 信息（SpUtils.saveCookie 持久化）
 */
data class CookieBean @JvmOverloads constructor(
    val key: String? = null,
    val domain: String? = null,
    val id: String? = null,
    val encryId: String? = null,
    val nickname: String? = null,
    val headimgurl: String? = null,
    val openid: String? = null,
    var unionid: String? = null,
    val acc_uid: String? = null,
    val province: String? = null,
    val country: String? = null,
    val city: String? = null,
    val domainUrl: String? = null,
    val serverUrl: String? = null,
    val phone: String? = null,
    val hasAccount: Boolean = false,
    val roles: String? = null,
    val authorization: String? = null,
    /** 是否需要更新本地用户信息（微信授权后） */
    val needChangeUserInfo: Boolean? = null,
    /** 是否为多账号，需要在 H5 选择账号 */
    val allowMultiAccount: Boolean? = null,
    /** 是否需要先进行微信授权 */
    val needWechatAuth: Boolean? = null,
)
