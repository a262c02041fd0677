/*
 * Checks WebViewConfig's URL helpers, its package checks and its WebView storage extensions, plus
 * MemoryUtils' text report, all on the Robolectric application. SpUtils flags are set before each
 * getDebugStr call, because its result depends on both the audit flag and the debug flag.
 */
package com.norvovia.utils

import android.content.pm.PackageInfo
import android.webkit.WebView
import app.cydalix.SpUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewConfigTest {

    /** B6: UA suffix, debug and appTp parameters, YeePay and Alipay checks, localStorage. */
    @Test
    fun webSettings() {
        val app = RuntimeEnvironment.getApplication()
        // The UA suffix holds the package name with a space on each side.
        assertTrue(WebViewConfig.webUA.contains(" ${app.packageName} "))

        SpUtils.setAuditVersion(false) // the default build counts as audit until the server says otherwise
        SpUtils.setDebugWebLastTime(true)
        // The debug parameter starts with ? for a URL without a query and with & for one that
        // already has a query.
        assertEquals("?debug=true", WebViewConfig.getDebugStr("https://h5.test/page"))
        assertEquals("&debug=true", WebViewConfig.getDebugStr("https://h5.test/page?id=1"))

        // An existing appTp value is replaced in place and later parameters are kept. A missing
        // appTp is appended with ? or & as the query requires. The new value always has thirteen
        // digits.
        val replaced = WebViewConfig.replaceAppTpParam("https://h5.test/p?appTp=1&x=2")
        assertTrue(Regex("https://h5.test/p\\?appTp=\\d{13}&x=2").matches(replaced))
        assertTrue(Regex("https://h5.test/p\\?appTp=\\d{13}").matches(WebViewConfig.replaceAppTpParam("https://h5.test/p")))
        assertTrue(Regex("https://h5.test/p\\?a=1&appTp=\\d{13}").matches(WebViewConfig.replaceAppTpParam("https://h5.test/p?a=1")))

        // Without parentMerchantNo the URL is not recognised, even though the other three keys are
        // present.
        assertTrue(WebViewConfig.isYiBaoPayUrl("https://pay.test/?merchantNo=1&parentMerchantNo=2&sign=s&orderId=9"))
        assertFalse(WebViewConfig.isYiBaoPayUrl("https://pay.test/?merchantNo=1&sign=s&orderId=9"))

        assertFalse(WebViewConfig.isAlipayInstalled(app))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        assertTrue(WebViewConfig.isAlipayInstalled(app))

        // Only the last evaluated script is checked, so whatever clearAllLocalStorage ran is
        // replaced by the removeItem call.
        val webView = WebView(app)
        webView.clearAllLocalStorage()
        webView.deleteLocalStorageKey("Authorization")
        assertEquals("localStorage.removeItem(\"Authorization\");", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun debugSuffixOnlyWhenWanted() {
        SpUtils.setAuditVersion(false)
        SpUtils.setDebugWebLastTime(false)
        assertEquals("", WebViewConfig.getDebugStr("https://h5.test/page"))
        SpUtils.setDebugWebLastTime(true)
        // An explicit debug parameter in the URL is left as it is, and a null URL gives an empty
        // string. Audit mode suppresses the parameter even with the flag on.
        assertEquals("", WebViewConfig.getDebugStr("https://h5.test/page?debug=false"))
        assertEquals("", WebViewConfig.getDebugStr(null))
        SpUtils.setAuditVersion(true)
        assertEquals("", WebViewConfig.getDebugStr("https://h5.test/page"))
    }

    /** B7: the memory report names app, heap and system memory; used memory is within the allocated. */
    @Test
    fun memoryReport() {
        val report = MemoryUtils.getFullMemoryReport(RuntimeEnvironment.getApplication())
        // Megabytes come from integer division, so 536870912 bytes gives 512; the report must
        // round the same way to match.
        val maxMb = Runtime.getRuntime().maxMemory() / 1024 / 1024
        assertTrue(report, report.contains("JVM最大内存：$maxMb-MB"))
        // Reads the number between a label's colon and -MB. The !! fails the test if the label is
        // missing.
        fun mb(label: String) = Regex("$label：(\\d+)-MB").find(report)!!.groupValues[1].toLong()
        assertTrue(report, mb("JVM已使用内存") <= mb("JVM已分配内存"))
        val used = Regex("当前内存使用：(\\d+)-MB").find(MemoryUtils.getWebViewMemoryUsage(""))!!.groupValues[1].toLong()
        assertTrue(used <= Runtime.getRuntime().totalMemory() / 1024 / 1024)
        assertTrue(report.contains("Native堆大小："))
        assertTrue(report.contains("系统可用内存："))
    }
}
