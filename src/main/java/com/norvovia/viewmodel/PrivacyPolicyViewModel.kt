/*
 * Keeps the policy url and the show-url flag in a ViewModel, so they outlive configuration
 * changes.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.base.BaseViewModel

/**
 * 协议/政策页的地址，以及是否在标题下显示地址（由 PrivacyPolicyActivity 设置）
 */
class PrivacyPolicyViewModel : BaseViewModel() {
    private var url: String? = null
    private var urlShown: Boolean? = null

    fun setPolicy(url: String?, showUrl: Boolean) {
        this.url = url
        urlShown = showUrl
    }

    fun getPolicyUrl(): String? = url

    /**
     * Null until setPolicy has been called.
     */
    fun isShowUrl(): Boolean? = urlShown
}
