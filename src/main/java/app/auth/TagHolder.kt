/*
 * Hooks that a page implements to receive refresh, tag-change and WeChat-auth requests; by default
 * each one ends up doing nothing.
 */
package app.auth

/**
 * 页面（Tab/网页 Fragment）接收外部通知的接口
 */
interface TagHolder {

    /** 页面被再次选中等需要刷新时调用，默认交给 [onTagChanged] */
    fun onRefreshTag(tag: Any) = onTagChanged(tag)

    fun onTagChanged(tag: Any) {}

    /** 需要发起微信授权时调用 */
    fun requestWeChatAuth(tip: String) {}
}
