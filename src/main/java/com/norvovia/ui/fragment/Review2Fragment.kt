/*
 * Points the inherited ReviewFragment at the sign-in page by setting the ViewModel's pageUrl
 * before the base initData runs.
 */
package com.norvovia.ui.fragment

import app.core.MainApplication

/**
 * 签到页（首页“签到”标签）
 */
class Review2Fragment : ReviewFragment() {

    override fun initData() {
        // The path is joined to h5Domain with no separator added.
        getViewModel().pageUrl = MainApplication.config.h5Domain + "signin"
        super.initData()
    }

    companion object {
        fun newInstance() = Review2Fragment()
    }
}
