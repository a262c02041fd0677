/*
 * Sets how the window meets the status bar: fitting or edge-to-edge, with light or dark icons.
 */
package com.vellevik.lib_base.base

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 状态栏适配
 */
object AdaptsUtils {

    /**
     * @param fitStatusBar 内容是否避开状态栏；false 时沉浸到状态栏下（透明状态栏）
     * @param lightStatusBar 状态栏是否为浅色背景（深色图标文字）
     */
    @JvmStatic
    fun applyStatusBar(activity: Activity, fitStatusBar: Boolean, lightStatusBar: Boolean) {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, fitStatusBar)
        // Only edge-to-edge gets a transparent bar. When fitting, the bar keeps its current color.
        if (!fitStatusBar) window.statusBarColor = Color.TRANSPARENT
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = lightStatusBar
    }
}
