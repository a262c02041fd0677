package com.norvovia.bean

/**
 * 开播提醒开关
 */
data class BroadcastReminderSwitchBean @JvmOverloads constructor(
    val appBroadcastReminderSwitch: Boolean? = null
)
