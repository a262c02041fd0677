package com.norvovia.bean

import android.view.View
import androidx.core.view.WindowInsetsCompat

/**
 * 首页根布局收到的窗口 insets，分发给各页面
 */
data class ApplyWindowInsetsBean(
    val view: View,
    val insets: WindowInsetsCompat,
)
