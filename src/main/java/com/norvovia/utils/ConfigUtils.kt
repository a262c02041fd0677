package com.norvovia.utils

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 运行时配置
 */
object ConfigUtils {

    /** 当前微信登录的发起页：1 引导页，2 手机号登录页，3 微信授权弹窗 */
    val mWxLoginGuidance = MutableStateFlow(0)

    /** 扫码是否使用 WeChatQRCode（QRCodeActivity），否则使用 ScannerActivity */
    val mOpenCVQRCode = MutableStateFlow(true)
}
