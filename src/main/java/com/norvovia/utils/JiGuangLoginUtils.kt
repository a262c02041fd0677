/*
 * Reskins the SDK's carrier auth activities with the app's own layout while still driving the
 * SDK's controls. The init block registers lifecycle callbacks. When either auth activity is
 * created, initJiGuangLogin lays the app's binding over its decor view. It then starts a
 * main-thread loop that finds the SDK's views by their text, copies that text into the overlay and
 * ticks the SDK's checkboxes. The overlay's login button then clicks the SDK's own login control.
 */
package com.norvovia.utils

import app.core.MainApplication
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import ext.ViewUtils
import cn.jiguang.verifysdk.CtLoginActivity
import com.cmic.gen.sdk.view.GenLoginAuthActivity
import com.norvovia.R
import com.norvovia.databinding.ActivityJiGuangLoginBinding
import com.norvovia.ui.login.AppStartActivity
import com.norvovia.ui.login.GuidanceActivity
import app.lifecycle.ActivityCallbacks
import app.cydalix.ActivityStack
import app.cydalix.ClickUtils
import app.cydalix.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object JiGuangLoginUtils {

    private const val TAG: String = "JiGuangLoginUtils===>"

    /**
     * Registered on the application context, so these callbacks see every activity in the process;
     * only the two SDK auth activity types are acted on.
     */
    init {
        MainApplication.appContext.registerActivityLifecycleCallbacks(object :
            ActivityCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                super.onActivityCreated(activity, savedInstanceState)
                if (activity is CtLoginActivity || activity is GenLoginAuthActivity) {
                    initJiGuangLogin(activity, savedInstanceState)
                }
            }

            override fun onActivityStarted(activity: Activity) {
                super.onActivityStarted(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                super.onActivityResumed(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                super.onActivityPaused(activity)
            }

            override fun onActivityStopped(activity: Activity) {
                super.onActivityStopped(activity)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                super.onActivitySaveInstanceState(activity, outState)
            }

            override fun onActivityDestroyed(activity: Activity) {
                super.onActivityDestroyed(activity)
                if (activity is CtLoginActivity || activity is GenLoginAuthActivity) {
                    // Whenever an auth activity is destroyed, whatever the login outcome, the
                    // start and guidance screens are finished too.
                    ActivityStack.finishActivity(AppStartActivity::class.java)
                    ActivityStack.finishActivity(GuidanceActivity::class.java)
                }
            }
        })
    }

    private fun initJiGuangLogin(activity: Activity, savedInstanceState: Bundle?) {
        Logger.log(TAG, "initJiGuangLogin ${activity.javaClass.simpleName}")
        val decorView: ViewGroup = activity.window.decorView as ViewGroup

        val binding = ActivityJiGuangLoginBinding.inflate(
            LayoutInflater.from(activity)
        )
        // Added as the last child of the decor view, so the overlay draws above the SDK's content
        // and gets touches first.
        decorView.addView(binding.root)

        // Set by the search loop below; until the SDK's login text is found, the overlay's login
        // button does nothing.
        var jiguangLoginTextView: TextView? = null

        binding.btnLogin.setOnClickListener(View.OnClickListener {
            if (ClickUtils.isFastClick()) {
                return@OnClickListener
            }
            // The click goes to the parent of the found text view, not the text view, after that
            // parent is re-enabled. The loading view is shown and is not hidden here.
            jiguangLoginTextView?.parent?.let {
                val viewGroup = it as? ViewGroup
                viewGroup?.let {
                    ViewUtils.visible(binding.loading.root)
                    binding.loading.tvMessage.text = "请稍后..."
                    it.isEnabled = true
                    it.performClick()
                }
            }
        })
        binding.tvOtherPhone.setOnClickListener(View.OnClickListener {
            if (ClickUtils.isFastClick()) {
                return@OnClickListener
            }
            IntentUtils.startLoginActivity(activity)
        })
        // The overlay's login button is usable only while the overlay's own policy box is checked.
        binding.cbPolicy.setOnCheckedChangeListener { _, isChecked ->
            binding.btnLogin.isEnabled = isChecked
        }

        // Consumes clicks without doing anything
        binding.viewMask.setOnClickListener {
        }

        // Lets link spans in the text copied from the SDK's privacy view respond to taps, with no
        // tap highlight shown.
        binding.tvPrivacy.movementMethod = LinkMovementMethod.getInstance()
        binding.tvPrivacy.highlightColor = Color.TRANSPARENT

        CoroutineScope(Dispatchers.Main).launch {
            // The search ends with the auth page.
            while (!activity.isDestroyed) {
                // Each 500 ms pass re-searches the whole decor view, skipping the overlay. A view
                // not yet found copies null, leaving that overlay field empty. The loop breaks
                // once the login and masked-number views are both found, so the service and
                // privacy texts are copied only up to that pass.
                jiguangLoginTextView = findViewByText(
                    decorView, "一键登录"
                )

                val jiguangPhoneTextView = findViewByText(
                    decorView, "****"
                )
                val jiguangServiceTextView = findViewByText(
                    decorView, "认证服务"
                )
                val jiguangPrivacyTextView = findViewByText(
                    decorView, "《隐私政策》"
                )

                binding.tvPhone.text = jiguangPhoneTextView?.text
                binding.tvService.text = jiguangServiceTextView?.text
                binding.tvPrivacy.text = jiguangPrivacyTextView?.text

                Logger.log(TAG, "jiguangPhoneTextView text = ${jiguangPhoneTextView?.text}")

                enableCheckBoxChecked(decorView)

                delay(500)

                if (jiguangLoginTextView != null && jiguangPhoneTextView != null) {
                    break
                }
            }
        }
    }

    // Recursively finds a TextView whose text contains the given text, skipping our own layout
    // and checking any CheckBox on the way
    private fun findViewByText(view: View, text: String): TextView? {
        Logger.log(TAG, "findViewByText text = $text view = ${view.javaClass.simpleName}")
        if (view is ViewGroup && view.id != R.id.jiguang_login) {
            for (i in 0 until view.childCount) {
                val childView = view.getChildAt(i)
                val result = findViewByText(childView, text)
                if (result != null) {
                    return result
                }
            }
        } else if (view is CheckBox) {
            view.isChecked = true
        } else if (view is TextView) {
            val str = view.text
            Logger.log(TAG, "text = $text 找到文本 str = $str")
            if (str.contains(text)) {
                return view
            }
        }

        return null
    }

    // Checks every CheckBox with a String tag outside our own layout, except the policy box
    private fun enableCheckBoxChecked(view: View) {
        // Runs on every loop pass, so a box that gets unticked is ticked again until the loop
        // ends.
        if (view is ViewGroup && view.id != R.id.jiguang_login) {
            for (i in 0 until view.childCount) {
                val childView = view.getChildAt(i)
                enableCheckBoxChecked(childView)
            }
        } else if (view is CheckBox && view.id != R.id.cbPolicy && view.tag != "cbPolicy" && view.tag is String) {
            view.isChecked = true
        }
    }

    /**
     * Has no body; calling it only forces the object to load, which runs the init block and
     * registers the callbacks.
     */
    fun init() {

    }
}
