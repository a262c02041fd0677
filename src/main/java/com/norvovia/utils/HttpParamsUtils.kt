/*
 * Builds request parameter maps: the general device and app values first, then the user's encryId
 * on top.
 */
package com.norvovia.utils

import app.core.MainApplication
import app.cydalix.SpUtils

/**
 * 接口公共参数
 */
object HttpParamsUtils {

    /** 设备与应用的通用参数（平台、版本、渠道），加上 map 中的参数 */
    fun getGeneralParams(map: HashMap<String, String>): HashMap<String, String> =
        HashMap(map).apply {
            // Works on a copy, and putIfAbsent lets caller values win: a map with platform=ios
            // keeps ios.
            putIfAbsent("platform", "android")
            putIfAbsent("appVersion", appVersionName())
            putIfAbsent("channel", InitResourcesUtils.getUMChannelName())
        }

    /** 通用参数，已登录时再加上当前用户的 encryId */
    fun getHttpParams(map: HashMap<String, String>): HashMap<String, String> =
        getGeneralParams(map).apply {
            // An empty encryId, as when logged out, adds nothing.
            SpUtils.getEncryId().takeIf { it.isNotEmpty() }?.let { putIfAbsent("encryId", it) }
        }

    /** 当前应用版本名 */
    fun appVersionName(): String = MainApplication.appContext.let {
        // A null versionName becomes an empty string.
        it.packageManager.getPackageInfo(it.packageName, 0).versionName ?: ""
    }
}
