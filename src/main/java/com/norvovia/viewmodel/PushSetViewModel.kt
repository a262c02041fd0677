/*
 * Loads and saves the user's message notification settings through AppManager, keeps each
 * successful server copy in SpUtils, and reports the live stream alert state through alertChannel.
 * fetchMsgSetting only refreshes that stored copy. saveMsgSetting sends a whole bean and also
 * refreshes the push tags. updateLiveStreamAlert sends only the alert flag, plus the id from the
 * stored copy when there is one. Every request runs in viewModelScope, and when the server reports
 * failure its message, if present, is shown as a toast.
 */
package com.norvovia.viewmodel

import androidx.lifecycle.viewModelScope
import app.core.MainApplication
import app.cydalix.JsonUtils
import app.cydalix.Logger
import app.cydalix.ToastUtils
import app.cydalix.SpUtils
import app.network.AppManager
import cn.jpush.android.api.JPushInterface
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.network.BaseResponse
import com.norvovia.utils.JPushNotificationUtils
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlinx.coroutines.flow.MutableSharedFlow

import java.util.HashMap

class PushSetViewModel : BaseViewModel(){
    /**
     * There is no replay, so a value emitted while nobody collects is dropped, and emit suspends
     * until the active collectors take it.
     */
    val alertChannel: MutableSharedFlow<Boolean> by lazy {
        createChannel()
    }

    private fun createChannel(): MutableSharedFlow<Boolean> {
        return MutableSharedFlow()
    }

    fun fetchMsgSetting() {
        viewModelScope.launch {
            val map = HashMap<String, String>()
            map["appid"] = "YOUR_APP_ID"
            val baseBean: BaseResponse<MsgSettingBean?> = AppManager.fetchMsgSetting(map)
            // The loading indicator is hidden before the result is checked, so it closes on both
            // success and failure.
            hideLoading()
            if (baseBean.isSuccess) {
                baseBean.data?.let {
                    SpUtils.saveMsgSetting(it)
                }

            } else {
                baseBean.msg?.let { ToastUtils.showToast(it) }
            }
        }
    }


    fun saveMsgSetting(bean: MsgSettingBean?) {
        showLoading()
        viewModelScope.launch {
            // The appid is written into the caller's own bean before it is turned into JSON, so
            // the caller sees the change.
            bean?.appid="YOUR_APP_ID"
            val enCodeStr = JsonUtils.toJson(bean)
            Logger.debug("=======json====$enCodeStr")
            val baseBean = AppManager.saveMsgSetting(enCodeStr)
            hideLoading()
            if (baseBean.isSuccess) {
                baseBean.data?.let {
                    SpUtils.saveMsgSetting(it)
                    JPushNotificationUtils.setTags()
                }


                baseBean.data?.let {
                    SpUtils.saveMsgSetting(it)
                    // The alert state comes from the bean the server returned: only "1" emits
                    // true, and any other value, null included, emits false.
                    if (it.liveStreamAlertEnable == "1") {
                        alertChannel.emit(true)
                    } else {
                        alertChannel.emit(false)
                    }
                }
            } else {
                baseBean.msg?.let { ToastUtils.showToast(it) }
            }

        }
    }



    fun updateLiveStreamAlert(liveStreamAlertEnable: String) {
        showLoading()
        viewModelScope.launch {
            val json = JSONObject()
            json.put("appid", "YOUR_APP_ID")
            val msg: MsgSettingBean? = SpUtils.getMsgSetting()
            if (msg != null) {
                // The id is added only when a stored setting exists and has one; otherwise the
                // request carries just the appid and the flag.
                msg.id?.let {
                    json.put("id", it)
                }
            }
            json.put("liveStreamAlertEnable", liveStreamAlertEnable)

            val baseBean = AppManager.saveMsgSetting(json.toString())
            hideLoading()
            if (baseBean.isSuccess) {
                Logger.debug("============推送停止===" + JPushInterface.isPushStopped(MainApplication.appContext))
                baseBean.data?.let {
                    SpUtils.saveMsgSetting(it)
                }

                // Here the emitted state comes from the argument that was sent, not from the
                // server's reply, and only "1" counts as enabled.
                if (liveStreamAlertEnable == ("1")) {
                    alertChannel.emit(true)

                } else {
                    alertChannel.emit(false)

                }
            } else {
                baseBean.msg?.let { ToastUtils.showToast(it) }
            }
        }
    }


}
