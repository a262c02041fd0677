/*
 * Wraps the WeChat SDK's BaseResp error codes as enum entries, so a raw response code can become a
 * named case through fromErrCode, which scans the entries in declaration order.
 */
package wechat

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * 微信 SDK 返回码
 */
enum class ErrCodeEnum(val code: Int) {
    OK(BaseResp.ErrCode.ERR_OK),
    COMM(BaseResp.ErrCode.ERR_COMM),
    USER_CANCEL(BaseResp.ErrCode.ERR_USER_CANCEL),
    SENT_FAILED(BaseResp.ErrCode.ERR_SENT_FAILED),
    AUTH_DENIED(BaseResp.ErrCode.ERR_AUTH_DENIED),
    UNSUPPORT(BaseResp.ErrCode.ERR_UNSUPPORT),
    BAN(BaseResp.ErrCode.ERR_BAN);

    companion object {
        /** 未知返回码按 COMM（一般错误）处理 */
        fun fromErrCode(code: Int): ErrCodeEnum = entries.firstOrNull { it.code == code } ?: COMM
    }
}
