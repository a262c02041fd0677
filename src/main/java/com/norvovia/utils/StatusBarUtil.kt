/*
 * Converts pixels to dp and finds the status bar height, preferring the live window insets.
 */
package com.norvovia.utils

import android.app.Activity
import android.content.Context
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 状态栏工具
 */
object StatusBarUtil {

    /**
     * Rounds half up: 77 px at density 3 is 25.67 + 0.5, which gives 26.
     */
    fun pxToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density + 0.5f).toInt()

    /** 状态栏高度（px） */
    fun getStatusBarHeight(activity: Activity): Int {
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
        // Insets are null before the decor view is attached. Then the system dimen is used, and 0
        // if that is missing too.
        insets?.getInsets(WindowInsetsCompat.Type.statusBars())?.top?.let { if (it > 0) return it }
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }
}
