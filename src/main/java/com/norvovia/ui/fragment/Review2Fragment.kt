package com.norvovia.ui.fragment

import app.core.MainApplication

/**
 * 签到页（首页“签到”标签）
 */
class Review2Fragment : ReviewFragment() {

    override fun initData() {
        getViewModel().pageUrl = MainApplication.config.h5Domain + "signin"
        super.initData()
    }

    /** 页面可后退时后退并返回 true */
    fun handleBack(): Boolean {
        if (getAgent()?.getWebCreator()?.getWebView()?.canGoBack() != true) return false
        handleBackPress()
        return true
    }

    fun refresh() = refreshPage()

    companion object {
        fun newInstance() = Review2Fragment()
    }
}
