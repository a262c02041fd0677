/*
 * Asks whether to turn on live-start reminders and hands the answer to a listener. Confirming
 * builds settings from the stored message settings, with the alert enabled and the first stored
 * room subscribed; declining passes null and false. The dialog dismisses before it notifies the
 * listener.
 */
package com.norvovia.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.SpUtils
import com.norvovia.databinding.DialogPushBinding
import com.vellevik.lib_base.bean.LiveSubscribeBean
import com.vellevik.lib_base.bean.MsgSettingBean

/**
 * 开播提醒弹窗：开启时交回打开提醒并订阅当前直播间的消息设置，暂不开启时交回 (null, false)
 */
class PushDialog : DialogFragment() {

    interface PushDialogListener {
        fun onDialogResult(bean: MsgSettingBean?, isOpen: Boolean)
    }

    /**
     * Set only by newInstance and kept as a plain field. A dialog recreated by the system has no
     * listener, so its buttons only dismiss.
     */
    private var listener: PushDialogListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogPushBinding.inflate(inflater, container, false)
        binding.tvConfirm.setOnClickListener {
            dismissAllowingStateLoss()
            listener?.onDialogResult(subscribedSetting(), true)
        }
        binding.tvCancel.setOnClickListener {
            dismissAllowingStateLoss()
            listener?.onDialogResult(null, false)
        }
        return binding.root
    }

    private fun subscribedSetting(): MsgSettingBean {
        // Starts from the stored settings, or from a new empty bean when none are stored.
        val setting = SpUtils.getMsgSetting() ?: MsgSettingBean()
        // "1" is the string form used for enabled flags here, as in subscribeFlag below.
        setting.liveStreamAlertEnable = "1"
        val zbId = LiveRoomNotificationUtils.readFirstZbid()
        // A null list is replaced by a new one attached to the setting, so entries added below
        // reach the returned bean.
        val subscribes = setting.liveSubscribe ?: mutableListOf<LiveSubscribeBean>().also { setting.liveSubscribe = it }
        if (!zbId.isNullOrEmpty()) {
            // Marks an existing entry for this room as subscribed or appends a new one. With
            // [A:"0"], zbId A gives [A:"1"], and zbId B appends LiveSubscribeBean("1", B). The let
            // returns Unit, so the elvis runs only when no entry matched. An empty zbId leaves the
            // list untouched.
            subscribes.firstOrNull { it.zbId == zbId }?.let { it.subscribeFlag = "1" } ?: subscribes.add(LiveSubscribeBean("1", zbId))
        }
        return setting
    }

    companion object {
        fun newInstance(listener: PushDialogListener) = PushDialog().apply { this.listener = listener }
    }
}
