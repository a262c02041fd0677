package com.vellevik.lib_base.bean

/**
 * 消息推送设置
 */
data class MsgSettingBean @JvmOverloads constructor(
    val id: String? = null,
    var appid: String? = null,
    /** 开播提醒总开关："1" 开，"0" 关 */
    var liveStreamAlertEnable: String? = null,
    var liveSubscribe: MutableList<LiveSubscribeBean>? = null,
)
