/*
 * Callback carrying a typed success result or a failure message.
 */
package com.norvovia.utils

/**
 * WXTokenHelper.autoUpdateToken2Java 的结果回调
 */
interface WXTokenUpdateListener<T> {
    fun onSuccess(result: T)
    fun onFail(message: String)
}
