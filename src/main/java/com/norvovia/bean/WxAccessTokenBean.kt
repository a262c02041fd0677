package com.norvovia.bean

/**
 * 微信 OAuth 的 access_token（sns/oauth2/access_token），失败时带 errcode/errmsg
 */
data class WxAccessTokenBean @JvmOverloads constructor(
    val errcode: Int? = null,
    val errmsg: String? = null,
    val access_token: String? = null,
    val openid: String? = null,
)
