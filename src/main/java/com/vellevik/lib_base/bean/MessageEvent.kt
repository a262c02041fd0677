package com.vellevik.lib_base.bean

/**
 * EventBus 消息：code 区分消息类型，data 为数据，content 为附带的文字（如微信授权 code）
 */
data class MessageEvent<T> @JvmOverloads constructor(
    val code: Int,
    val data: T? = null,
    val content: String? = null,
)
