package com.norvovia.viewmodel

import com.vellevik.lib_base.base.BaseViewModel

class ReviewFragmentViewModel : BaseViewModel() {
    /**
     * Starts empty; nothing here trims or checks the text.
     */
    var reviewText = ""
}
