/*
 * Builds readable memory and WebView diagnostic reports as plain strings. getFullMemoryReport
 * joins three sections: app heap figures from Runtime, Debug and ActivityManager; VmRSS and VmSize
 * read from /proc for WebView-like child processes; and the system WebView and X5 versions.
 * getH5MemoryInfoScript returns JavaScript that yields a JSON string when evaluated in a page, and
 * getWebViewMemoryUsage wraps a given string with the current JVM usage. The /proc and version
 * sections catch exceptions and write them into the report as text.
 */
package com.norvovia.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.webkit.WebView
import com.tencent.smtt.sdk.QbSdk
import java.io.BufferedReader
import java.io.FileReader

object MemoryUtils {
    /**
     * 获取应用内存信息
     */
    fun getAppMemoryInfo(context: Context): String {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        val runtime = Runtime.getRuntime()
        // Dividing by 1024 twice turns bytes into whole megabytes by truncation, e.g. 268435456
        // bytes become 256, and anything under 1 MB shows as 0.
        val maxMemory = runtime.maxMemory() / 1024 / 1024
        val totalMemory = runtime.totalMemory() / 1024 / 1024
        val freeMemory = runtime.freeMemory() / 1024 / 1024
        // This subtracts the already truncated MB values, so it can differ from the exact figure.
        // For example, total 10.1 MB and free 3.9 MB give 10 − 3 = 7, while the exact 6.2 MB would
        // truncate to 6.
        val usedMemory = totalMemory - freeMemory
        val nativeHeapSize = Debug.getNativeHeapSize() / 1024 / 1024
        val nativeHeapAllocated = Debug.getNativeHeapAllocatedSize() / 1024 / 1024
        val nativeHeapFree = Debug.getNativeHeapFreeSize() / 1024 / 1024
        val systemAvailable = memoryInfo.availMem / 1024 / 1024
        val isLowMemory = memoryInfo.lowMemory

        // trimMargin removes only a | that starts a line. The closing separator therefore stays on
        // the same line as the low-memory value.
        return """
            |===应用内存信息===
            |JVM最大内存：$maxMemory-MB
            |JVM已分配内存：$totalMemory-MB
            |JVM空闲内存：$freeMemory-MB
            |JVM已使用内存：$usedMemory-MB
            |Native堆大小：$nativeHeapSize-MB
            |Native堆已分配：$nativeHeapAllocated-MB
            |Native堆空闲：$nativeHeapFree-MB
            |系统可用内存：$systemAvailable-MB
            |低内存状态：${if (isLowMemory) "是" else "否"}|==================
        """.trimMargin()
    }

    /**
     * 获取完整的内存报告（包括 WebView 信息）
     */
    fun getFullMemoryReport(context: Context): String {
        val appMemory = getAppMemoryInfo(context)
        val webViewProcessMemory = getWebViewProcessMemory(context)
        val webviewVersions = getWebViewVersionInfo()

        // Sections are separated by blank lines. trimIndent runs after interpolation, so it also
        // sees the lines of the inserted sections.
        return """
            $appMemory
            
            $webViewProcessMemory
            
            $webviewVersions
        """.trimIndent()
    }

    /**
     * 获取 WebView 进程内存信息（通过 /proc 文件系统）
     */
    fun getWebViewProcessMemory(context: Context): String {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = activityManager.runningAppProcesses

        // Only processes whose names contain :webview_ or :sandboxed_process are kept. A null
        // runningAppProcesses stays null through the safe call and is handled by the same check as
        // an empty list.
        val webviewProcesses = runningProcesses?.filter {
            it.processName.contains(":webview_") || it.processName.contains(":sandboxed_process")
        }

        if (webviewProcesses.isNullOrEmpty()) {
            return "未找到 WebView 进程"
        }

        val sb = StringBuilder("===WebView 进程内存===\n")
        webviewProcesses.forEach { process ->
            val pid = process.pid
            val processName = process.processName

            try {
                val status = readProcessStatus(pid)
                // A read failure inside readProcessStatus comes back as text, so it is printed
                // under this process header like a normal result.
                sb.append("进程: $processName (PID: $pid)\n")
                sb.append(status)
                sb.append("\n")
            } catch (e: Exception) {
                sb.append("进程: $processName (PID: $pid) - 读取失败: ${e.message}\n")
            }
        }

        return sb.toString()
    }

    /**
     * 读取进程的内存状态信息
     */
    private fun readProcessStatus(pid: Int): String {
        return try {
            // use closes the reader even when reading fails. If a process has exited since it was
            // listed, the open fails and the catch below turns that into a message.
            val lines = BufferedReader(FileReader("/proc/$pid/status")).use { it.readLines() }

            // find returns the whole first matching line, e.g. "VmRSS:   51234 kB", so the
            // kernel's own units and spacing are kept. A missing key gives an N/A line instead.
            val vmRss = lines.find { it.startsWith("VmRSS:") } ?: "VmRSS: N/A"
            val vmSize = lines.find { it.startsWith("VmSize:") } ?: "VmSize: N/A"

            "$vmRss\n$vmSize"
        } catch (e: Exception) {
            "读取失败: ${e.message}"
        }
    }

    /**
     * 获取 H5 页面内存信息脚本
     */
    fun getH5MemoryInfoScript(): String {
        // Heap figures are in MB with two decimals, or N/A where performance.memory is absent.
        // Load times are differences from navigationStart in ms. userAgent is cut to 100
        // characters plus an ellipsis.
        return """
        (function() {
            var memory = performance.memory;
            var timing = performance.timing;
            var navigation = performance.navigation;
            
            var result = {
                // 内存信息（Chrome/Edge 支持）
                usedJSHeapSize: memory ? (memory.usedJSHeapSize / 1024 / 1024).toFixed(2) + ' MB' : 'N/A',
                totalJSHeapSize: memory ? (memory.totalJSHeapSize / 1024 / 1024).toFixed(2) + ' MB' : 'N/A',
                jsHeapSizeLimit: memory ? (memory.jsHeapSizeLimit / 1024 / 1024).toFixed(2) + ' MB' : 'N/A',
                
                // 页面加载时间
                pageLoadTime: timing ? (timing.loadEventEnd - timing.navigationStart) + ' ms' : 'N/A',
                domReadyTime: timing ? (timing.domContentLoadedEventEnd - timing.navigationStart) + ' ms' : 'N/A',
                
                // 资源数量
                resourceCount: performance.getEntriesByType('resource').length,
                
                // 页面信息
                url: window.location.href,
                title: document.title,
                userAgent: navigator.userAgent.substring(0, 100) + '...'
            };
            
            return JSON.stringify(result);
        })();
        """.trimIndent()
    }

    /**
     * 获取 WebView 内存使用情况
     */
    fun getWebViewMemoryUsage(webViewInfo: String): String {
        val runtime = Runtime.getRuntime()
        // This measures the JVM heap of the calling process. webViewInfo is inserted verbatim, and
        // the closing separator ends up on its last line.
        val usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024

        return """
            |===WebView内存使用===
            |当前内存使用：$usedMemory-MB
            |$webViewInfo|======================
        """.trimMargin()
    }

    /**
     * 获取 WebView 版本信息
     */
    fun getWebViewVersionInfo(): String {
        val sb = StringBuilder("===WebView 版本信息===\n")

        // 系统 WebView
        try {
            // getCurrentWebViewPackage needs API 26, hence the version check. If it returns null,
            // both fields print as null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val webViewPackage = WebView.getCurrentWebViewPackage()
                sb.append("系统 WebView:\n")
                sb.append("  包名: ${webViewPackage?.packageName}\n")
                sb.append("  版本: ${webViewPackage?.versionName}\n")
            } else {
                sb.append("系统 WebView: Android 8.0 以下无法获取版本\n")
            }
        } catch (e: Exception) {
            sb.append("系统 WebView: 获取失败 - ${e.message}\n")
        }

        // X5 WebView（如果使用了 X5）
        try {
            val isX5Used = QbSdk.isX5Core()
            // getTbsVersion is called with a null context. Nothing is appended until both SDK
            // calls succeed, so an exception from either one leaves just the single failure line.
            val tbsVersion = QbSdk.getTbsVersion(null)
            sb.append("X5 内核:\n")
            sb.append("  是否使用 X5: $isX5Used\n")
            sb.append("  版本号: $tbsVersion\n")
        } catch (e: Exception) {
            sb.append("X5 内核: 获取失败 - ${e.message}\n")
        }

        return sb.toString()
    }
}
