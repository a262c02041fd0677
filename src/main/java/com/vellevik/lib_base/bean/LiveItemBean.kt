package com.vellevik.lib_base.bean

/**
 * 直播间记录（最近观看/切换直播间列表）
 */
data class LiveItemBean @JvmOverloads constructor(
    val id: String? = null,
    val name: String? = null,
    val userPic: String? = null,
)
