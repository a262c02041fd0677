package com.vellevik.lib_base.bean

/**
 * 直播间的开播提醒订阅："1" 已订阅，"0" 未订阅
 */
data class LiveSubscribeBean @JvmOverloads constructor(
    var subscribeFlag: String? = null,
    val zbId: String? = null,
)
