/*
 * Tab label whose bold state follows isSelected.
 */
package com.norvovia.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

/**
 * 底部导航的标签文字：选中时加粗
 */
class TabTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    /** 按 isSelected 刷新字体 */
    fun refreshTextStyle() {
        // setSelected does not call this; call it after each selection change.
        typeface = if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
}
