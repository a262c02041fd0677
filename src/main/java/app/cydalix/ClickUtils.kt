/*
 * Filters out rapid clicks across the whole app using one shared timestamp.
 */
package app.cydalix

import android.os.SystemClock

/**
 * 防止重复点击
 */
object ClickUtils {
    private const val MIN_INTERVAL_MS = 500L
    /**
     * Starting at -500 lets the first click pass. Only accepted clicks move the timestamp: with
     * clicks at 1000, 1300 and 1600 ms, the second is fast and the third passes.
     */
    private var lastClickTime = -MIN_INTERVAL_MS

    /** 距上次点击不足 500ms 时为 true（此次点击应忽略） */
    fun isFastClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val fast = now - lastClickTime < MIN_INTERVAL_MS
        if (!fast) lastClickTime = now
        return fast
    }
}
