/*
 * Sharing counts as possible only when the WeChat API object reports that the WeChat app is
 * installed.
 */
package app.cydalix

import app.core.MainApplication
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 是否可以分享到微信：需要已安装微信
 */
object WeChatShareChecker {
    fun canShare(): Boolean =
        WXAPIFactory.createWXAPI(MainApplication.appContext, "YOUR_WECHAT_APP_ID", true).isWXAppInstalled
}
