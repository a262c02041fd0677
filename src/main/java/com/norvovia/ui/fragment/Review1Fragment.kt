/*
 * Points the inherited ReviewFragment at the points page by setting the ViewModel's pageUrl before
 * the base initData runs.
 */
package com.norvovia.ui.fragment

import app.core.MainApplication

/**
 * 积分页（首页“积分”标签）
 */
class Review1Fragment : ReviewFragment() {

    override fun initData() {
        // The path is joined to h5Domain with no separator added.
        getViewModel().pageUrl = MainApplication.config.h5Domain + "points"
        super.initData()
    }

    companion object {
        fun newInstance() = Review1Fragment()
    }
}
