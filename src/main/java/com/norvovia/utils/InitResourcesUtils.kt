package com.norvovia.utils

import android.content.pm.PackageManager
import app.core.MainApplication

/**
 * 应用资源与第三方 SDK 初始化
 */
object InitResourcesUtils {

    /** 友盟渠道名：清单 meta-data UMENG_CHANNEL */
    fun getUMChannelName(): String {
        val context = MainApplication.appContext
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getString("UMENG_CHANNEL") ?: ""
    }
}
