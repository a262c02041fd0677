/*
 * Keeps push tags in line with the saved live-alert subscriptions. It also checks or opens the
 * system settings of the live_notice notification channel.
 */
package com.norvovia.utils

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import app.core.MainApplication
import app.cydalix.SpUtils
import cn.jpush.android.api.JPushInterface

/**
 * 开播提醒推送：JPush 标签与系统通知渠道
 */
object JPushNotificationUtils {
    private const val CHANNEL_ID = "live_notice"
    private const val TAG_SEQUENCE = 1

    /**
     * 以已保存的消息设置中订阅的直播间为推送标签（开播提醒总开关关闭时不订阅）
     * @param resumePush 推送已停止时是否恢复
     */
    fun setTags(resumePush: Boolean = true) {
        val context = MainApplication.appContext
        // With resumePush false, stopped push stays stopped, but the tags are still sent.
        if (resumePush && JPushInterface.isPushStopped(context)) JPushInterface.resumePush(context)
        val setting = SpUtils.getMsgSetting()
        val tags = if (setting?.liveStreamAlertEnable == "1") {
            // Only subscriptions flagged "1" that have an id count, without duplicates: 1/a, 0/b,
            // 1/a and 1/null give {a}.
            setting.liveSubscribe.orEmpty().filter { it.subscribeFlag == "1" }.mapNotNull { it.zbId }.toSet()
        } else emptySet()
        // Every call uses the same sequence number, 1.
        JPushInterface.setTags(context, TAG_SEQUENCE, tags)
    }

    fun getJPushChannelId(): String = CHANNEL_ID

    /** 应用通知与开播提醒渠道都开启时为 true */
    fun isChannelEnabled(): Boolean = isOrderJPushChannelEnable(MainApplication.appContext)

    fun isOrderJPushChannelEnable(context: Context): Boolean {
        val manager = NotificationManagerCompat.from(context)
        val channel = manager.getNotificationChannel(CHANNEL_ID)
        // A channel that does not exist yet has a null importance, which counts as enabled when
        // app notifications are on.
        return manager.areNotificationsEnabled() && channel?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /** 打开该通知渠道的系统设置页 */
    fun openNewMsgSystemNotification(activity: Activity, channelId: String) {
        activity.startActivity(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId))
    }
}
