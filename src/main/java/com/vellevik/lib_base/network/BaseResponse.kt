/*
 * Wraps every API reply. The payload may arrive as data or as dataObj, and every accessor reads
 * the same value.
 */
package com.vellevik.lib_base.network

import com.google.gson.annotations.SerializedName

/**
 * 接口统一返回：isok 是否成功，code 业务码，msg 提示，data 数据。
 * 网络或解析失败时由 requestResponse 构建（response=false，code 为 RequestResponseCode 的错误码）。
 */
class BaseResponse<out T> @JvmOverloads constructor(
    @SerializedName("isok") val response: Boolean = false,
    val code: String = "",
    data: T? = null,
    val msg: String? = null,
    dataObj: T? = null,
) {
    /**
     * data wins: given both arguments, dataObj is ignored, and given only dataObj, it is used.
     */
    val data: T? = data ?: dataObj

    val isSuccess: Boolean get() = response
    /**
     * isok, dataObj and dataBean are plain aliases of response and data.
     */
    val isok: Boolean? get() = response
    val dataObj: T? get() = data
    val dataBean: T? get() = data

    override fun toString() = "BaseResponse(isok=$response, code=$code, msg=$msg, data=$data)"
}
