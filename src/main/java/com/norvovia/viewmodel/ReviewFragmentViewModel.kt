/*
 * Holds review text and a page address; getReviewUrl returns pageUrl unchanged, which is empty by
 * default.
 */
package com.norvovia.viewmodel

import com.vellevik.lib_base.base.BaseViewModel

class ReviewFragmentViewModel : BaseViewModel() {
    var reviewText = ""

    /** 审核页地址，由积分页 / 签到页设置 */
    var pageUrl: String = ""

    fun getReviewUrl(): String = pageUrl
}
