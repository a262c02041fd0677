package com.vellevik.lib_base.bean

/**
 * 店铺开关与店铺（直播间）信息
 */
data class ShopSwitchBean @JvmOverloads constructor(
    val id: String? = null,
    val name: String? = null,
    val logoImg: String? = null,
    val mallOpen: Boolean? = null,
    var mallUrl: String? = null,
    val shopOpen: Boolean? = null,
    val shopUrl: String? = null,
)
