package app.cydalix

import android.app.Activity

/**
 * Activity 栈：由 MainApplication 的生命周期回调维护，栈顶为最近创建的 Activity
 */
object ActivityStack {

    private val activities = mutableListOf<Activity>()

    fun push(activity: Activity) {
        activities.add(activity)
    }

    fun remove(activity: Activity) {
        activities.remove(activity)
    }
}
