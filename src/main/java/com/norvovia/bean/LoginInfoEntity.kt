package com.norvovia.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 微信用户信息（sns/userinfo），失败时带 errcode/errmsg
 */
@Parcelize
data class LoginInfoEntity @JvmOverloads constructor(
    val errcode: Int? = null,
    val errmsg: String? = null,
    val openid: String? = null,
    val unionid: String? = null,
    val nickname: String? = null,
    val headimgurl: String? = null,
) : Parcelable
