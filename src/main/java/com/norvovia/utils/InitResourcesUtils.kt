/*
 * Reads the channel name from manifest meta-data and starts the third-party SDKs in a fixed order:
 * one-tap login, its login helper, push, then the X5 web core.
 */
package com.norvovia.utils

import android.content.pm.PackageManager
import app.core.MainApplication
import app.cydalix.Logger
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jpush.android.api.JPushInterface
import com.tencent.smtt.sdk.QbSdk

/**
 * 应用资源与第三方 SDK 初始化
 */
object InitResourcesUtils {

    /** 友盟渠道名：清单 meta-data UMENG_CHANNEL */
    fun getUMChannelName(): String {
        val context = MainApplication.appContext
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // No meta-data bundle, or no UMENG_CHANNEL entry, gives an empty string.
        return info.metaData?.getString("UMENG_CHANNEL") ?: ""
    }

    /** 用户同意协议后初始化第三方 SDK：一键登录（及其授权页的自定义界面）、推送、X5 内核 */
    fun initSdks() {
        val context = MainApplication.appContext
        // The init code and message are only logged, and nothing waits for them.
        JVerificationInterface.init(context) { code, msg -> Logger.log("JVerification init $code $msg") }
        JiGuangLoginUtils.init()
        JPushInterface.init(context)
        initX5NewVersion()
    }

    /** 初始化腾讯 X5 内核 */
    fun initX5NewVersion() {
        QbSdk.initX5Environment(MainApplication.appContext, object : QbSdk.PreInitCallback {
            override fun onCoreInitFinished() {}
            // Only the view-init result is logged. onCoreInitFinished does nothing.
            override fun onViewInitFinished(isX5: Boolean) = Logger.log("X5 core ready: $isX5")
        })
    }
}
