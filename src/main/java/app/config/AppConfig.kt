package app.config

import android.content.Context

/**
 * 应用配置：服务端地址等（来自 [ConfigHolder]）
 */
class AppConfig(val context: Context, values: Map<String, String>) {

    /** 应用后端接口的 Base URL */
    val apiBaseUrl: String = values.getValue(API_BASE_URL)

    /** 微信 OAuth 接口的 Base URL */
    val wxApiBaseUrl: String = values.getValue(WX_API_BASE_URL)

    /** H5 页面的默认域名 */
    val h5Domain: String = values.getValue(H5_DOMAIN)

    companion object {
        const val API_BASE_URL = "api_base_url"
        const val WX_API_BASE_URL = "wx_api_base_url"
        const val H5_DOMAIN = "h5_domain"
    }
}
