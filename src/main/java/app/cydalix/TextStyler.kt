/*
 * Colors part of a SpannableStringBuilder and ignores invalid ranges instead of letting setSpan
 * throw.
 */
package app.cydalix

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan

/**
 * 文字样式工具
 */
object TextStyler {

    /** 将 [start, end) 的文字设为 color 色；范围无效时不处理 */
    fun setColorSpan(builder: SpannableStringBuilder, color: Int, start: Int, end: Int) {
        // On "abc", the range (1, 3) is colored, while (0, 4) or (2, 2) is skipped.
        if (start < 0 || end > builder.length || start >= end) return
        builder.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
