/*
 * Stand-in for jenly LogX (not served; camera-scan logs through it): a logger whose format choice
 * is kept and whose lines go to android.util.Log.
 */
package com.king.logx

import android.util.Log
import com.king.logx.logger.LogFormat

object LogX {
    private const val TAG = "LogX"
    private var format = LogFormat.PRETTY

    fun format(format: LogFormat) = apply { this.format = format }

    @JvmStatic
    fun d(message: String, vararg args: Any?) {
        val text = if (args.isEmpty()) message else message.format(*args)
        Log.d(TAG, if (format == LogFormat.PRETTY) "│ $text" else text)
    }

    @JvmStatic
    fun w(t: Throwable) {
        Log.w(TAG, t)
    }

    @JvmStatic
    fun e(t: Throwable) {
        Log.e(TAG, "", t)
    }

    @JvmStatic
    fun e(t: Throwable, message: String, vararg args: Any?) {
        Log.e(TAG, message.format(*args), t)
    }
}
