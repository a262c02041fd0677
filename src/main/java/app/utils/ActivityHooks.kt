/*
 * Writes a debug log line with the activity's simple class name on creation and destruction;
 * restored is true when the activity was recreated from saved state.
 */
package app.utils

import android.app.Activity
import android.os.Bundle
import android.util.Log

/**
 * Activity 创建/销毁时的统一钩子（记录日志）
 */
object ActivityHooks {
    private const val TAG = "ActivityHooks"

    fun onCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d(TAG, "created: ${activity.javaClass.simpleName}, restored=${savedInstanceState != null}")
    }

    fun onDestroyed(activity: Activity) {
        Log.d(TAG, "destroyed: ${activity.javaClass.simpleName}")
    }
}
