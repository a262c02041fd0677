/*
 * Stand-in for JiGuang's push SDK (JPush, not served; a push service): keeps the device's push
 * state (stopped or not, tags, alias, badge, notifications reported opened) in memory and opens
 * the system's notification settings.
 */
package cn.jpush.android.api

import android.content.Context
import android.content.Intent
import android.provider.Settings

object JPushInterface {
    var stopped = false
        private set
    val tags = mutableSetOf<String>()
    var alias: String? = null
    var badge = 0
        private set
    val openedMessages = mutableListOf<String>()

    @JvmStatic fun init(context: Context) { stopped = false }
    @JvmStatic fun isPushStopped(context: Context) = stopped
    @JvmStatic fun resumePush(context: Context) { stopped = false }
    @JvmStatic fun setTags(context: Context, sequence: Int, tags: Set<String>) { this.tags.clear(); this.tags += tags }
    @JvmStatic fun cleanTags(context: Context, sequence: Int) = tags.clear()
    @JvmStatic fun deleteAlias(context: Context, sequence: Int) { alias = null }
    @JvmStatic fun setBadgeNumber(context: Context, number: Int) { badge = number }
    @JvmStatic fun reportNotificationOpened(context: Context, msgId: String, romType: Byte) { openedMessages += msgId }

    @JvmStatic
    fun goToAppNotificationSettings(context: Context) {
        context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
