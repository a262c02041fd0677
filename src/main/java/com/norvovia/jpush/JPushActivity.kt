/*
 * Acts as a transparent activity opened from a push notification. It reads the message JSON from
 * the intent's data URI, or else from the "JMessageExtra" extra, takes the nested n_extras
 * object's type and link, and opens HomeActivity with them. The notification is then reported as
 * opened. Every path, including a missing payload or bad JSON, ends in finish.
 */
package com.norvovia.jpush

import android.text.TextUtils
import app.cydalix.Logger
import cn.jpush.android.api.JPushInterface
import com.vellevik.lib_base.base.BaseActivity
import com.norvovia.databinding.ActivityJpushBinding
import com.norvovia.ui.HomeActivity
import org.json.JSONException
import org.json.JSONObject

class JPushActivity : BaseActivity<JPushViewModel, ActivityJpushBinding>() {

    private val msgIdKey = "msg_id"

    private val romTypeKey = "rom_type"

    private val extrasKey = "n_extras"
    override fun getViewModelClass(): Class<JPushViewModel> {
        return JPushViewModel::class.java
    }

    override fun createBinding(): ActivityJpushBinding {
        return ActivityJpushBinding.inflate(layoutInflater)
    }

    override fun initView() {
        window.apply {
            setBackgroundDrawableResource(android.R.color.transparent) //window背景设为透明
            setDimAmount(0f) //将半透明背景设置成完全透明
        }

        // The data URI wins; the extra is read only when the URI is absent or empty.
        var message = if (intent.data != null) intent.data.toString() else null
        if (TextUtils.isEmpty(message)) {
            message = intent.extras?.getString("JMessageExtra")
        }

        if (TextUtils.isEmpty(message)) {
            finish()
            return
        }

        try {
            // The badge is cleared before parsing, so a malformed payload still resets it.
            JPushInterface.setBadgeNumber(this, 0)
            val jsonObject = JSONObject(message)
            val extras = jsonObject.optString(extrasKey)
            // A missing rom_type gives 0, narrowed to Byte as reportNotificationOpened expects.
            val romType = jsonObject.optInt(romTypeKey).toByte()
            val msgId = jsonObject.optString(msgIdKey)
            // n_extras holds a JSON string. If it is missing or not an object, this constructor
            // throws, and the catch finishes without navigating.
            val notificationExtraJSONObject = JSONObject(extras)
            val type = notificationExtraJSONObject.optString("type")
            val url = notificationExtraJSONObject.optString("link")
            Logger.debug("======link=====$url")
            HomeActivity.startHomeActivity(this, type, url)
            JPushInterface.reportNotificationOpened(this, msgId, romType)
            finish()
        } catch (e: JSONException) {
            Logger.error("TAG", "parse notification error$e")
            finish()
        }
    }

    override fun initData() {

    }
}
