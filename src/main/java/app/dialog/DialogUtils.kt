/*
 * Builds and shows a two-button AlertDialog and returns it, so the caller can dismiss it later.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * 确认对话框：标题、内容、确定与取消按钮
 */
object DialogUtils {

    fun showConfirmDialog(
        activity: Activity,
        title: String,
        message: String,
        confirmButtonText: String,
        cancelButtonText: String,
        onConfirm: () -> Unit,
        onCancel: () -> Unit,
        @ColorRes checkoutConfirmBgColor: Int? = null,
        @ColorRes checkoutCancelBgColor: Int? = null,
    ): AlertDialog {
        // show() must come before getButton, because the buttons only exist after the dialog is
        // created; calling getButton earlier returns null.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(confirmButtonText) { _, _ -> onConfirm() }
            .setNegativeButton(cancelButtonText) { _, _ -> onCancel() }
            .show()
        // The color arguments are resource ids resolved with the activity; null keeps the default
        // button background.
        checkoutConfirmBgColor?.let { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(ContextCompat.getColor(activity, it)) }
        checkoutCancelBgColor?.let { dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(ContextCompat.getColor(activity, it)) }
        return dialog
    }
}
