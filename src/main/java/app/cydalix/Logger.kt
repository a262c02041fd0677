/*
 * Sends every method through write with a priority and a tag; methods without a tag argument use
 * the fixed tag. verbose logs at VERBOSE, d and debug at DEBUG, warn at WARN, e and error at
 * ERROR, and all the other variants at INFO.
 */
package app.cydalix

import android.util.Log

/**
 * 日志工具：各方法只是不同的级别与写法
 */
object Logger {
    private const val TAG = "Vzan"

    fun d(tag: String, msg: String?) = write(Log.DEBUG, tag, msg)
    fun debug(msg: String?) = write(Log.DEBUG, TAG, msg)
    fun debug(tag: String, msg: String?) = write(Log.DEBUG, tag, msg)
    fun verbose(msg: String?) = write(Log.VERBOSE, TAG, msg)
    fun i(tag: String, msg: String?) = write(Log.INFO, tag, msg)
    fun info(msg: String?) = write(Log.INFO, TAG, msg)
    fun info(tag: String, msg: String?) = write(Log.INFO, tag, msg)
    fun log(msg: String?) = write(Log.INFO, TAG, msg)
    fun log(tag: String, msg: String?) = write(Log.INFO, tag, msg)
    fun logMessage(msg: String?) = write(Log.INFO, TAG, msg)
    fun print(msg: String?) = write(Log.INFO, TAG, msg)
    fun logTag(tag: String, msg: String?) = write(Log.INFO, tag, msg)
    fun logWithTag(tag: String, msg: String?) = write(Log.INFO, tag, msg)
    fun printTag(tag: String, msg: String?) = write(Log.INFO, tag, msg)
    fun warn(tag: String, msg: String?) = write(Log.WARN, tag, msg)
    fun e(msg: String?) = write(Log.ERROR, TAG, msg)
    fun error(tag: String, msg: String?) = write(Log.ERROR, tag, msg)
    /**
     * Logs the throwable's full stack trace text at ERROR under the fixed tag.
     */
    fun error(e: Throwable) = write(Log.ERROR, TAG, Log.getStackTraceString(e))

    private fun write(priority: Int, tag: String, msg: String?) {
        // Log.println rejects a null message, so null is written as the text "null".
        Log.println(priority, tag, msg ?: "null")
    }
}
