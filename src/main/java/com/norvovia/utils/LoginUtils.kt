/*
 * Fetches the new-login flag from the server and publishes it. refreshNewLoginApi runs
 * AppManager.fetchIsNewLogin on an IO coroutine, emits the result into a private MutableStateFlow,
 * and only then resumes the suspended caller with the same value. Collectors of isNewLoginFlow see
 * null until the first refresh finishes, then the most recently fetched flag.
 */
package com.norvovia.utils

import com.vellevik.lib_base.network.BaseResponse
import com.norvovia.bean.IsNewLoginBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import app.network.AppManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object LoginUtils {
    // 用于对外暴露 StateFlow 的 MutableStateFlow（懒加载）
    private val _isNewLoginFlow: MutableStateFlow<Boolean?> by lazy {
        MutableStateFlow(null)
    }

    // 只读的 StateFlow，供外部使用（不可写）
    val isNewLoginFlow: StateFlow<Boolean?> by lazy {
        _isNewLoginFlow.asStateFlow()
    }

    /**
     * 刷新 isNewLogin 配置（挂起函数）
     *
     * 使用示例：
     * ```
     * val isNew = LoginUtils.refreshNewLoginApi()
     * ```
     */
    suspend fun refreshNewLoginApi(): Boolean {
        return suspendCoroutine { continuation ->
            CoroutineScope(Dispatchers.IO).launch {
                val response: BaseResponse<IsNewLoginBean?> = AppManager.fetchIsNewLogin()
                // A missing data bean or a null isNewLogin field both become false, so after a
                // refresh neither the flow nor the return value is null.
                val isNewLogin = response.dataBean?.isNewLogin ?: false
                _isNewLoginFlow.emit(isNewLogin)
                continuation.resume(isNewLogin)
            }
        }
    }
}
