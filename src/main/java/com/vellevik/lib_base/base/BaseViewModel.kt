/*
 * Holds the page's loading state, which the base activity and fragment turn into a dialog.
 */
package com.vellevik.lib_base.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * ViewModel 基类：页面的加载框状态（非 null 为显示中，值为提示文字）
 */
open class BaseViewModel : ViewModel() {

    val loading = MutableLiveData<String?>()

    fun showLoading() = showLoadingMessage("")

    /**
     * postValue works from any thread. If show and dismiss are both posted before the main thread
     * runs, only the last value arrives.
     */
    fun showLoadingMessage(message: String) = loading.postValue(message)

    fun dismissLoading() = loading.postValue(null)

    fun hideLoading() = dismissLoading()
}
