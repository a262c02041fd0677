package com.norvovia.bean

/**
 * H5 跳转代理中心的参数
 */
data class JsGo2AgentCenterBean @JvmOverloads constructor(
    val encryptedUid: String? = null
)
