/*
 * Shows the rationale in a dialog that cannot be cancelled. Back and outside taps do not close it,
 * so the user must choose: confirm runs onProceed and cancel runs onRefuse.
 */
package app.rationale

import android.app.AlertDialog
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity

/**
 * 权限申请前的用途说明：用户确认后才向系统申请，取消则视为拒绝
 */
class PermissionRationale(@StringRes private val messageRes: Int) {

    fun intercept(activity: FragmentActivity, onProceed: () -> Unit, onRefuse: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(messageRes)
            .setPositiveButton("确定") { _, _ -> onProceed() }
            .setNegativeButton("取消") { _, _ -> onRefuse() }
            .setCancelable(false)
            .show()
    }
}
