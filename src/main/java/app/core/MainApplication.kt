/*
 * Sets up the app process and shares the application as the static appContext. Default
 * pull-to-refresh header and footer are installed when the object is built. onCreate attaches
 * ConfigHolder, stores the context and registers a listener that reports each activity's creation
 * and destruction to ActivityHooks and ActivityStack. The config is built lazily from appContext,
 * so it must not be read before onCreate has run.
 */
package app.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.config.AppConfig
import app.config.ConfigHolder
import app.lifecycle.ActivityCallbacks
import app.utils.ActivityHooks
import app.cydalix.ActivityStack
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

open class MainApplication : Application() {
    /**
     * This runs during construction, before onCreate, so every SmartRefreshLayout inflated later
     * gets these defaults.
     */
    init {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ ->
            ClassicsHeader(context)
        }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ ->
            ClassicsFooter(context)
        }
    }


    override fun onCreate() {
        super.onCreate()
        // ConfigHolder is attached and appContext assigned before anything can trigger the lazy
        // config, which needs both.
        ConfigHolder.attach(this)
        appContext = this
        registerLifecycle()
    }

    /**
     * 注册生命周期
     */
    fun registerLifecycle() {
        registerActivityLifecycleCallbacks(ActivityLifecycleListener())
    }

    class ActivityLifecycleListener : ActivityCallbacks {
        override fun onActivityCreated(
            activity: Activity,
            savedInstanceState: Bundle?,
        ) {
            super.onActivityCreated(activity, savedInstanceState)
            ActivityHooks.onCreated(activity, savedInstanceState)
            // Hooks run before the activity is pushed, and the stack gets each activity when it is
            // created.
            ActivityStack.push(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            super.onActivityDestroyed(activity)
            ActivityHooks.onDestroyed(activity)
            // The activity is removed from the stack only after the destroy hook has run.
            ActivityStack.remove(activity)
        }
    }


    companion object {
        /**
         * ========== 静态 ==========
         * */

        lateinit var appContext: MainApplication

        /**
         * ========== 函数 ==========
         * */
        private val lazyConfig: Lazy<AppConfig> = lazy { createConfig() }

        private fun getConfigValue(): AppConfig {
            return lazyConfig.value
        }

        /**
         * 创建AppConfig
         * */
        private fun createConfig(): AppConfig {
            // This is evaluated once. Later changes to ConfigHolder.current.value are not
            // reflected in config.
            return AppConfig(appContext, ConfigHolder.current.value)
        }

        /**
         * ========== 公有相关 ==========
         * */
        val config: AppConfig
            get() = getConfigValue()

    }
}
