/*
 * Backs a web view screen by calling backend endpoints for message settings, live room binding,
 * account switching and text recognition, then either updates stored preferences, shows toasts, or
 * reports results to the screen through shared flows. Each request runs in viewModelScope, and
 * every one except getMsgSetting wraps it in showLoading and dismissLoading. Results reach the
 * screen through four MutableSharedFlow instances that have no replay. A value emitted while
 * nothing is collecting is therefore dropped, so the screen must start collecting before it
 * triggers a call. showPushDialog feeds its dialog result back into saveMsgSetting.
 */
package com.norvovia.viewmodel

import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import cn.jpush.android.api.JPushInterface
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.bean.MessageEvent
import com.vellevik.lib_base.bean.MsgSettingBean
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.dialog.PushDialog
import com.norvovia.uploadtool.LogUploadInfoUtils
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.JPushNotificationUtils
import app.core.MainApplication
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import app.cydalix.ActivityStack
import app.cydalix.EventBusUtils
import app.cydalix.JsonUtils
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.Logger
import app.cydalix.SpUtils
import app.cydalix.ToastUtils
import app.network.AppManager

class BaseWebViewViewModel : BaseViewModel() {
    private val tag = "BaseWebViewViewModel"

    /**
     * Only setLastCommand can write this; the class itself never reads it back.
     */
    var lastCommand: String? = null
        private set

    /**
     * Emits true only after a successful bindLive call, so a failed bind produces no event and
     * collectors see only the toast.
     */
    val bindFlow by lazy { MutableSharedFlow<Boolean>() }
    val accountFlow by lazy { MutableSharedFlow<Boolean>() }
    val historyFlow by lazy { MutableSharedFlow<HistoryTopicBean>() }

    val subscribeFlow by lazy { MutableSharedFlow<Boolean>() }

    /**
     * Neither URL field is assigned in this class; whoever loads the page sets both fields.
     */
    var loadedUrl: String? = null//记录实际加载的页面地址（含调试参数）
    var pageUrl: String? = null//记录首页url

    /**
     * The appid is written onto the caller's bean before serialization. A null bean is serialized
     * as is and still sent.
     */
    fun saveMsgSetting(bean: MsgSettingBean?) {
        showLoading()
        viewModelScope.launch {
            bean?.appid = "YOUR_APP_ID"
            val json = JsonUtils.toJson(bean)
            Logger.debug("=======json====$json")
            val response = AppManager.saveMsgSetting(json)
            dismissLoading()
            if (response.isSuccess) {
                response.data?.let { msgSetting ->
                    SpUtils.saveMsgSetting(msgSetting)
                    JPushNotificationUtils.setTags()
                }
                // The event is posted on every successful response, even when it carries no data
                // to store.
                EventBusUtils.post(MessageEvent(655368, null))
            } else {
                response.msg?.let { msg ->
                    ToastUtils.showError(msg)
                }
            }
        }
    }

    /**
     * The bound room is the first stored zbId; when none is stored, an empty string is sent
     * instead.
     */
    fun bindLive(path: String) {
        showLoading()
        viewModelScope.launch {
            val paramsMap = hashMapOf<String, String>()
            paramsMap["path"] = path
            paramsMap["zbId"] = LiveRoomNotificationUtils.readFirstZbid() ?: ""
            val response = AppManager.bindLiveRoom(paramsMap)
            dismissLoading()
            if (response.isSuccess) {
                ToastUtils.showToast("绑定成功")
                bindFlow.emit(true)
            } else {
                ToastUtils.showToast(response.msg)
            }
        }
    }

    fun setLastCommand(command: String?) {
        lastCommand = command
    }

    /**
     * The listener closes over the activity, which is reused to open the system notification
     * settings.
     */
    fun showPushDialog(activity: FragmentActivity) {
        val pushDialog = PushDialog.newInstance(object : PushDialog.PushDialogListener {
            override fun onDialogResult(bean: MsgSettingBean?, isReqService: Boolean) {
                // Push is resumed only when it was stopped, and the same call is repeated once 500
                // ms later from a coroutine.
                if (JPushInterface.isPushStopped(MainApplication.appContext)) {
                    JPushInterface.resumePush(MainApplication.appContext)
                    viewModelScope.launch {
                        delay(500)
                        JPushInterface.resumePush(MainApplication.appContext)
                    }
                }
                // When isReqService is true, the settings go to the server. Otherwise the only
                // action is sending the user to the channel settings, and only if the push channel
                // is disabled.
                if (isReqService) {
                    saveMsgSetting(bean)
                } else {
                    if (!JPushNotificationUtils.isChannelEnabled()) {
                        JPushNotificationUtils.openNewMsgSystemNotification(
                            activity,
                            JPushNotificationUtils.getJPushChannelId()
                        )
                    }
                }
            }
        })
        pushDialog.show(activity.supportFragmentManager, "PushDialog")
    }

    /**
     * On success, accountFlow emits true even when dataObj is null and no cookie gets saved.
     */
    fun onAccountChanged(cookieVal: String) {
        showLoading()
        viewModelScope.launch {
            val response = AppManager.fetchSwitchAccountCookie(hashMapOf<String, String>().apply {
                put("cookieVal", cookieVal)
            })
            dismissLoading()
            if (response.isSuccess) {//成功
                val bean = response.dataObj
                // An empty or missing unionid is filled from the stored one before saving, so a
                // stored identity is never overwritten by a blank one.
                if (TextUtils.isEmpty(bean?.unionid)) {
                    bean?.unionid = SpUtils.getUnionId()
                }
                if (bean != null) {
                    SpUtils.saveCookie(bean)
                }
                accountFlow.emit(true)
            } else {
                ToastUtils.showToast(response.msg)
            }
        }
    }

    fun getCommandRecognize(url: String) {
        showLoading()
        viewModelScope.launch {
            val response = AppManager.fetchRecognizedTopic(hashMapOf<String, String>().apply {
                put("url", url)
                put("cookieVal", SpUtils.getEncryId())
                //审核
                if (SpUtils.isAuditVersion()) {
                    if (url.contains("147876")) {
                        put("url", "1478768880 >I<4s\$Te7WUSktM5@deX 【示例家园，您身边的贴心生活管家】开播了！复制文案到【示例家园】app打开观看")
                        put("isDemo", "1")
                    }
                }
            })
            dismissLoading()
            if (response.isSuccess) {
                val historyTopic = response.dataObj
                if (historyTopic != null) {
                    // A blank url means the result is a live room: liveUrl opens the live activity
                    // directly. A non-blank url is handed to historyFlow for the screen instead.
                    // Both paths log and upload the same event string first.
                    if (historyTopic.url.isNullOrEmpty()) {
                        val liveUrl = historyTopic.liveUrl
                        if (liveUrl != null) {
                            Logger.info(
                                tag,
                                "&event=getCommandRecognize&url=${liveUrl}&Recognize=$url"
                            )
                            LogUploadInfoUtils.uploadInfo(
                                7007,
                                "0",
                                0L,
                                "&event=getCommandRecognize&url=${liveUrl}&Recognize=$url"
                            )
                            IntentUtils.startH5TopicLiveActivity(
                                ActivityStack.currentActivity(),
                                liveUrl
                            )
                        } else {
                            ToastUtils.showError("接口异常")
                        }
                    } else {
                        Logger.info(
                            tag,
                            "&event=getCommandRecognize&url=${historyTopic.url}&Recognize=$url"
                        )
                        LogUploadInfoUtils.uploadInfo(
                            7007,
                            "0",
                            0L,
                            "&event=getCommandRecognize&url=${historyTopic.url}&Recognize=$url"
                        )
                        historyFlow.emit(historyTopic)
                    }
                } else {
                    ToastUtils.showError("接口异常")
                }
            } else {
                // When msg is null, let is skipped, so the elvis branch shows the generic error
                // text.
                response.msg?.let { msg ->
                    ToastUtils.showError(msg)
                } ?: ToastUtils.showError("接口异常")
            }
        }
    }

    /**
     * Emits true on subscribeFlow when the user should be offered a subscription, and false when
     * they are already subscribed to the first stored room.
     */
    fun getMsgSetting(){
        viewModelScope.launch {
            val response = AppManager.fetchMsgSetting(hashMapOf<String, String>().apply {
                put("appid","YOUR_APP_ID")
            })
            dismissLoading()
            if (response.isSuccess){//成功
                response.data?.let {msg->
                    SpUtils.saveMsgSetting(msg)
                    // Alerts switched off ("0") or unset count as not subscribed, so true is
                    // emitted. return@let leaves only the lambda, and since let then yields Unit,
                    // the elvis fallback does not run again.
                    if (msg.liveStreamAlertEnable == "0"
                        || msg.liveStreamAlertEnable == null
                    ) {
                        subscribeFlow.emit(true)
                        return@let
                    }
                    var isSubscribe = false
                    val zbId = LiveRoomNotificationUtils.readFirstZbid()
                    if (zbId != null) {
                        // Any matching item sets the flag. For example, with stored zbId "12" and
                        // entries (12,"0"), (12,"1"), the second entry matches and false is
                        // emitted.
                        msg.liveSubscribe?.filter { item -> item.zbId == zbId && item.subscribeFlag == "1" }?.forEach {
                            isSubscribe = true
                        }
                    }
                    if (isSubscribe) {
                        subscribeFlow.emit(false)
                    } else {
                        subscribeFlow.emit(true)
                    }
                } ?: subscribeFlow.emit(true)
            }else{
                response.msg?.let { msg->
                    ToastUtils.showError(msg)
                }
            }
        }
    }
}
