package com.norvovia.wxapi

/**
 * 微信支付回调页：支付结果（PayResp）与 WXEntryActivity 一样转为 EventBus 消息 655361
 */
class WXPayEntryActivity : WXEntryActivity()
