/*
 * Receives WeChat callbacks, posts each result to EventBus and closes at once. WXPayEntryActivity
 * extends this class, which is why it is open.
 */
package com.norvovia.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.cydalix.EventBusUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.vellevik.lib_base.bean.MessageEvent

/**
 * 微信回调页：微信登录授权的结果转为 EventBus 消息 655365（data 为 errCode，content 为授权 code），
 * 小程序、开放业务视图等其他结果转为 655361（data 为 BaseResp）
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new callback to an existing instance goes the same way.
        handle(intent)
    }

    private fun handle(intent: Intent) {
        // handleIntent calls onReq or onResp for the intent. finish follows, so the activity does
        // not stay on screen.
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            // Login results carry errCode as data and the auth code as content. Every other
            // response type is posted whole.
            EventBusUtils.post(MessageEvent(AUTH_RESULT, resp.errCode, resp.code))
        } else {
            EventBusUtils.post(MessageEvent(WECHAT_RESULT, resp))
        }
    }

    companion object {
        const val WECHAT_RESULT = 655361
        const val AUTH_RESULT = 655365
    }
}
