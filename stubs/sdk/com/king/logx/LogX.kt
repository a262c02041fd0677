/*
 * Stand-in for jenly LogX (not served): a logger whose format choice is kept and whose lines go to
 * android.util.Log.
 */
package com.king.logx

import android.util.Log
import com.king.logx.logger.LogFormat

object LogX {
    private const val TAG = "LogX"
    private var format = LogFormat.PRETTY

    fun format(format: LogFormat) = apply { this.format = format }

    fun d(message: String) {
        Log.d(TAG, if (format == LogFormat.PRETTY) "│ $message" else message)
    }
}
