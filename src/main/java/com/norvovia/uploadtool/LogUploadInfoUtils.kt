/*
 * Sends one event to a log endpoint that is looked up again on each call. The sink config is
 * fetched with the app version, and its url receives the event as a plain-text body.
 */
package com.norvovia.uploadtool

import app.cydalix.Logger
import app.network.AppManager
import com.norvovia.utils.HttpParamsUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 事件日志上报：先取日志上报地址（sink 配置），再把事件发送到该地址
 */
object LogUploadInfoUtils {
    private const val TAG = "LogUploadInfoUtils"

    /**
     * @param type 事件类型（如 7001 页面加载、7003 渲染进程退出）
     * @param id 关联对象 id
     * @param duration 耗时（毫秒）
     * @param extra 以 & 开头的附加参数
     */
    fun uploadInfo(type: Int, id: String, duration: Long, extra: String) {
        // Fire and forget on its own IO scope: the caller gets no result and nothing cancels it.
        CoroutineScope(Dispatchers.IO).launch {
            val sink = AppManager.fetchSinkConfig(HttpParamsUtils.appVersionName(), hashMapOf())
            val url = sink.dataObj?.url
            if (!sink.isSuccess || url.isNullOrEmpty()) {
                Logger.warn(TAG, "no log sink: ${sink.msg}")
                // If the fetch fails or the url is empty, the event is logged as a warning and
                // dropped.
                return@launch
            }
            // E.g. type 7001, id a, duration 120 and extra &k=v give
            // type=7001&id=a&duration=120&k=v. Extra is appended as it is.
            val body = "type=$type&id=$id&duration=$duration$extra".toRequestBody("text/plain; charset=utf-8".toMediaType())
            val result = AppManager.postRequestBody(url, body)
            Logger.debug(TAG, "uploadInfo $type -> ${result.code}")
        }
    }
}
