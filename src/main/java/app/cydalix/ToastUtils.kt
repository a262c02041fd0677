/*
 * Shows short toasts from any thread by posting to a main-looper handler with the application
 * context; every show* variant forwards to show.
 */
package app.cydalix

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.core.MainApplication

/**
 * Toast 工具：各方法都是在主线程显示一条短 Toast
 */
object ToastUtils {
    /**
     * Created on first use; the main looper always exists, so posting works from background
     * threads.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun show(msg: String?) {
        // Null or empty messages show nothing.
        if (msg.isNullOrEmpty()) return
        mainHandler.post { Toast.makeText(MainApplication.appContext, msg, Toast.LENGTH_SHORT).show() }
    }

    fun showToast(msg: String?) = show(msg)
    fun showError(msg: String?) = show(msg)
    fun showMessage(msg: String?) = show(msg)
    fun showMsg(msg: String?) = show(msg)
    fun showText(msg: String?) = show(msg)
}
