/*
 * Collects permissions through a builder. request then checks which are already granted and either
 * calls back at once or, after an optional rationale dialog, launches the system prompt for
 * multiple permissions. The callback always receives the permissions granted at that moment,
 * re-checked with checkSelfPermission instead of read from the prompt's result map.
 */
package app.permission

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.rationale.PermissionRationale
import java.util.concurrent.atomic.AtomicInteger

/**
 * 运行时权限申请：with(activity).permissions(...).interceptor(...).request { granted, allGranted -> }
 * 已全部授权时直接回调；否则（先经 interceptor 说明用途）向系统申请，回调已授权的权限及是否全部授权。
 */
class PermissionRequester private constructor(private val activity: FragmentActivity) {

    private val permissions = mutableListOf<String>()
    private var interceptor: PermissionRationale? = null

    fun permissions(list: Array<String>) = apply { permissions += list }

    fun permission(permission: String) = apply { permissions += permission }

    fun interceptor(rationale: PermissionRationale) = apply { interceptor = rationale }

    fun request(callback: (MutableList<String>, Boolean) -> Unit) {
        // With an empty list both sizes are 0, so the callback fires at once with (empty, true).
        if (granted().size == permissions.size) return callback(granted(), true)
        // Kept as a lambda so the rationale can run it only after the user confirms. Registering
        // directly on the registry without a LifecycleOwner is allowed at any point in the
        // activity's life, which is why the launcher must unregister itself.
        val launch = {
            var launcher: ActivityResultLauncher<Array<String>>? = null
            launcher = activity.activityResultRegistry.register(
                "permission_request#${keys.incrementAndGet()}", ActivityResultContracts.RequestMultiplePermissions()
            ) {
                // launcher is assigned before any result can arrive, so it is non-null here;
                // unregistering releases the one-off key.
                launcher?.unregister()
                val granted = granted()
                callback(granted, granted.size == permissions.size)
            }
            launcher.launch(permissions.toTypedArray())
        }
        // Without an interceptor the prompt launches directly; refusing the rationale reports the
        // current grants with allGranted false.
        interceptor?.intercept(activity, launch) { callback(granted(), false) } ?: launch()
    }

    private fun granted() = permissions.filter {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }.toMutableList()

    companion object {
        // One counter shared by all instances keeps every registration key distinct, e.g.
        // permission_request#1, then #2.
        private val keys = AtomicInteger()

        fun with(activity: FragmentActivity) = PermissionRequester(activity)
    }
}
