package com.norvovia.bean

import wechat.ErrCodeEnum

/**
 * 商家转账确认收款的结果，回传给 H5（wxNativeBridgeCallback）
 */
data class MerchantTransferCallbackH5(
    val extMsg: ExtMsgBean,
    val openId: String?,
    val businessType: String?,
    val errCode: ErrCodeEnum,
)
