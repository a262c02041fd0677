/*
 * Gathers helpers a WebView screen uses on URLs: building debug and appTp query suffixes, and
 * recognizing payment, login-error and topic links by substring or regex. It also offers dp-to-px
 * conversion, a fixed user agent string, an installed-app check and a shared mutable orderId. It
 * keeps no state beyond the user agent string and orderId.
 */
package com.norvovia.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.TypedValue
import app.core.MainApplication
import app.cydalix.Logger
import app.cydalix.SpUtils
object WebViewConfig {
    /**
     * toInt truncates, so 1.5 dp at density 2.75 gives 4.125, then 4.
     */
    fun dp2px(context: Context, dpValue: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.resources.displayMetrics).toInt()
    }

    // 设置User_Agent
    val webUA = (" Acme/miniAppPayment acmeApp navigator.userAgent " +
            "InAppPay zhiboApp isTopicPage " + MainApplication.appContext.getPackageName() +
            " webchatPay/YOUR_WX_APP_ID demoApp")

    // 传递orderId
    var orderId: String? = null

    /**
     * Returns only the suffix to append, not the full URL, e.g. "a.com/p?x=1" gives "&debug=true".
     */
    fun getDebugStr(url: String?): String {
        if (url.isNullOrEmpty()) {
            return url ?: ""
        }
        if (SpUtils.isAuditVersion()) return ""
        // No suffix when the saved debug flag is off or the URL already carries debug=.
        if (!SpUtils.isDebugWebLastTime() || url.contains("debug=")) return ""

        return if (url.contains("?")) "&debug=true" else "?debug=true"
    }

    /**
     * 替换URL中的appTp参数为当前时间戳
     */
    fun replaceAppTpParam(url: String?): String {
        if (url.isNullOrEmpty()) {
            return url ?: ""
        }

        // Matches appTp= up to the next &, so "?appTp=5&x=1" becomes "?appTp=<now>&x=1"; every
        // occurrence is replaced.
        val regex = Regex("appTp=[^&]*")
        val timestamp = System.currentTimeMillis()

        return if (url.contains("appTp=")) {
            // 如果已存在appTp参数，替换它
            regex.replace(url) { "appTp=${System.currentTimeMillis()}" }
        } else {
            // 如果不存在appTp参数，添加它
            if (url.contains("?")) {
                "$url&appTp=$timestamp"
            } else {
                "$url?appTp=$timestamp"
            }
        }
    }

    /**
     * 检查是否是易宝支付H5 URL
     */
    fun isYiBaoPayUrl(url: String?): Boolean {
        // True only when all four substrings appear anywhere in the URL.
        return !url.isNullOrEmpty() &&
                url.contains("merchantNo=") &&
                url.contains("parentMerchantNo=") &&
                url.contains("sign=") &&
                url.contains("orderId=")
    }
    fun isLoginError(url: String): Boolean{
        if (url.isEmpty()){
            return false
        }
        // Matches the path fragment anywhere, including inside query values.
        return url.contains("/login/error")
    }

    /**
     * 是否是话题页面链接
     */
    fun isTopicPageUrl(url: String): Boolean {
        val topicPageRegex = Regex("/live/page/(\\d+)") // 话题页面路由
        val oldCourseRegex = Regex("/v[1-9]/course/alive/(\\d+)") // 课程页面路由
        val tvCharRegex = Regex("/live/tvchat-(\\d+)") // tvchat页面路由
        // True when the first match has a non-empty digit group, e.g. "/v2/course/alive/123"
        // captures "123".
        val isMatchRegex = { regex: Regex ->
            val result = regex.find(url)
            result != null && result.groupValues.size > 1 && result.groupValues[1].isNotEmpty()
        }
        if (isMatchRegex(topicPageRegex) || isMatchRegex(oldCourseRegex) || isMatchRegex(tvCharRegex)) {
            return true
        }
        Logger.log("=======判断是否是话题链接========")
        return false
    }

    /**
     * 判断是否安装支付宝
     */
    fun isAlipayInstalled(context: Context): Boolean {
        val pm = context.packageManager
        // getPackageInfo throws NameNotFoundException when the package is absent, which maps to
        // false.
        return try {
            pm.getPackageInfo("com.eg.android.AlipayGphone", PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
