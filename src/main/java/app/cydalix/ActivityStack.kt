/*
 * Keeps the live activities in creation order, so the last element is the top. Lookups search from
 * the end and return the most recent match, and the finish helpers act on matching entries.
 */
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

    /** 栈顶 Activity；栈为空时抛出 NoSuchElementException */
    fun currentActivity(): Activity = activities.last()

    /**
     * Matches the exact runtime class, so subclasses of clazz are not found.
     */
    fun findActivity(clazz: Class<*>): Activity? = activities.lastOrNull { it.javaClass == clazz }

    fun finishActivity(clazz: Class<*>) {
        activities.filter { it.javaClass == clazz }.forEach { it.finish() }
    }

    fun finishAll() {
        // Iterates a snapshot, so removals triggered while finishing do not change the list being
        // looped over.
        activities.toList().forEach { it.finish() }
    }

    /** 关闭除 clazz 以外的所有 Activity */
    fun finishAllExcept(clazz: Class<*>) {
        activities.filter { it.javaClass != clazz }.forEach { it.finish() }
    }

    /** 退出应用：关闭所有 Activity */
    fun exitApp() = finishAll()

    /** 当前 Activity 的可空写法 */
    object ActivityTracker {
        fun currentActivity(): Activity? = activities.lastOrNull()
    }
}
