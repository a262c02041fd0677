/*
 * Holds four stateless handlers, each reached through its companion's instance, plus an exception
 * reporter. Every handler takes the fragment as a parameter and keeps no reference to it, so one
 * shared instance can serve any page.
 */
package com.norvovia.ui.web

import androidx.fragment.app.Fragment
import app.cydalix.ActivityStack
import app.cydalix.EventBusUtils
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.Logger
import app.cydalix.SpUtils
import app.dialog.DialogUtils
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.dialog.H5TopicInDialog
import com.norvovia.ui.HomeActivity
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.utils.IntentUtils
import com.vellevik.lib_base.bean.MessageEvent

/*
 * What BaseWebViewFragment does with the results of its BaseWebViewViewModel flows; the same jobs
 * as BaseTbsWebViewFragment's collectors: account switched → Home anew, room bound → reload, topic
 * recognised → topic dialog, subscription → push prompt or unsubscribe confirm.
 */

class AccountFlowActions private constructor() {
    /** 以新账号重新打开首页并通知账号变更（655367），返回 true 表示已处理 */
    fun onAccountDataObtained(fragment: Fragment, accountChanged: Boolean): Boolean {
        // Returns false and does nothing when the fragment is detached or its activity is
        // finishing.
        val activity = fragment.activity ?: return false
        if (!fragment.isAdded || activity.isFinishing) return false
        // Checked before the new Home launch, so the event is posted only when a Home was already
        // on the stack.
        val homeOpen = ActivityStack.findActivity(HomeActivity::class.java) != null
        IntentUtils.startHomeActivityByAccountChanged(activity)
        if (homeOpen) EventBusUtils.post(MessageEvent<Any?>(655367, null))
        // Finishes the web page's activity after launching Home.
        activity.finish()
        return true
    }

    companion object {
        val instance = AccountFlowActions()
    }
}

class BindFlowActions private constructor() {
    /**
     * Only BaseWebViewFragment pages are refreshed; any other fragment type is ignored.
     */
    fun onBindDataObtained(fragment: Fragment, bound: Boolean) {
        (fragment as? BaseWebViewFragment<*, *>)?.refreshPage()
    }

    companion object {
        val instance = BindFlowActions()
    }
}

class HistoryFlowActions private constructor() {
    fun onHistoryListReceived(fragment: Fragment, topic: HistoryTopicBean) {
        // A topic without a url shows no dialog.
        val url = topic.url ?: return
        // Uses the activity's fragment manager; requireActivity throws if the fragment is
        // detached.
        H5TopicInDialog.newInstance(topic, url).show(fragment.requireActivity().supportFragmentManager, "H5TopicInDialog")
    }

    companion object {
        val instance = HistoryFlowActions()
    }
}

class SubscribeFlowActions private constructor() {
    /** 订阅：开播提醒弹窗；取消：确认后把当前直播间设为未订阅并保存 */
    fun onSubscribeDataObtained(fragment: BaseWebViewFragment<*, *>, subscribe: Boolean) {
        val activity = fragment.requireActivity()
        // Subscribing hands off to the ViewModel's push dialog and returns without showing the
        // confirm dialog.
        if (subscribe) return fragment.webViewModel.showPushDialog(activity)
        DialogUtils.showConfirmDialog(activity, "提示", "是否要取消接收当前直播间的通知栏推送？", "订阅", "取消订阅", {}, {
            val setting = SpUtils.getMsgSetting()
            // With no stored id the fallback "0" is used, which matches only entries whose zbId is
            // "0".
            val zbid = LiveRoomNotificationUtils.readFirstZbid() ?: "0"
            // Every matching entry is set to "0". A null setting or list changes nothing but is
            // still passed to saveMsgSetting.
            setting?.liveSubscribe?.filter { it.zbId == zbid }?.forEach { it.subscribeFlag = "0" }
            fragment.webViewModel.saveMsgSetting(setting)
        })
    }

    companion object {
        val instance = SubscribeFlowActions()
    }
}

object UploadLogUtils {
    /** 把页面处理中的异常上报到日志 */
    fun upload(e: Throwable) {
        Logger.error(e)
        // The detail joins class name and message, e.g. "IllegalStateException:boom"; a null
        // message appears as the text "null".
        LogUploadInfoUtils.uploadInfo(7000, "0", 0L, "&event=exception&detail=${e.javaClass.simpleName}:${e.message}")
    }
}
