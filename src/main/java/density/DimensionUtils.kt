/*
 * Uses system display metrics and rounds half up: 10 dp at density 2.75 gives 28.
 */
package density

import android.content.res.Resources

/**
 * 尺寸换算
 */
object DimensionUtils {
    fun dp2px(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
