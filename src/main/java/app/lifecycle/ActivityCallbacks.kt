/*
 * Gives every ActivityLifecycleCallbacks method an empty body, so an implementation registered
 * with the Application overrides only the events it cares about. For example, one can implement
 * just onActivityCreated and onActivityDestroyed.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Activity 生命周期回调，各方法默认空实现，只需重写关心的方法
 */
interface ActivityCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
