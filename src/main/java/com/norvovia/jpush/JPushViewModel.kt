package com.norvovia.jpush

import com.vellevik.lib_base.base.BaseViewModel

/**
 * 推送通知点击中转页的 ViewModel
 */
class JPushViewModel : BaseViewModel()
