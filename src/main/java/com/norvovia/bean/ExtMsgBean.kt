package com.norvovia.bean

/**
 * 微信开放业务视图返回的 extMsg 中的结果
 */
data class ExtMsgBean(val result: String?)
