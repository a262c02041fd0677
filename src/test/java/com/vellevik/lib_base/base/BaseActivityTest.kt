package com.vellevik.lib_base.base

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelStoreOwner
import androidx.core.view.WindowInsetsCompat
import androidx.viewbinding.ViewBinding
import app.cydalix.ActivityStack
import com.norvovia.utils.TeenModeManager
import common.NavGuard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ProbeBinding(private val root: FrameLayout) : ViewBinding {
    override fun getRoot(): View = root
}

class ProbeActivity : BaseActivity<BaseViewModel, ProbeBinding>() {
    val calls = mutableListOf<String>()
    var insets: WindowInsetsCompat? = null
    override fun getViewModelClass() = BaseViewModel::class.java
    override fun createBinding() = ProbeBinding(FrameLayout(this))
    override fun initView() { calls += "initView" }
    override fun initData() { calls += "initData" }
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        this.insets = insets
        return insets
    }
}

class OtherActivity : Activity()

class ProbeFragment : BaseFragment<BaseViewModel, ProbeBinding>() {
    val calls = mutableListOf<String>()
    override fun getViewModelClass() = BaseViewModel::class.java
    override fun getViewModelStoreOwner(): ViewModelStoreOwner = requireActivity()
    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) = ProbeBinding(FrameLayout(inflater.context))
    override fun setupListeners() { calls += "setupListeners" }
    override fun observeState() { calls += "observeState" }
    override fun initData() { calls += "initData" }
}

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    /** B4: a BaseActivity subclass comes up with its binding and view model; loading shows and hides. */
    @Test
    fun baseActivitySetsUpBindingViewModelAndLoading() {
        val activity = Robolectric.buildActivity(ProbeActivity::class.java).setup().get()
        assertEquals(listOf("initView", "initData"), activity.calls)
        assertSame(activity.mBinding.root, (activity.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0))
        assertSame(activity.mViewModel, activity.viewModel)

        activity.mViewModel.showLoadingMessage("登录中...")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        activity.mViewModel.hideLoading()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // a fragment that shares its activity's view model
        val fragment = ProbeFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertEquals(listOf("setupListeners", "observeState", "initData"), fragment.calls)
        assertSame(activity.mViewModel, fragment.viewModel)
        assertSame(fragment.view, fragment.binding.root)

        activity.mBinding.root.dispatchApplyWindowInsets(WindowInsetsCompat.CONSUMED.toWindowInsets())
        assertTrue(activity.insets != null)
    }

    /** B3: ActivityStack follows the activities MainApplication reports. */
    @Test
    fun activityStackFinishesAndTracks() {
        val first = Robolectric.buildActivity(ProbeActivity::class.java).setup().get()
        val second = Robolectric.buildActivity(OtherActivity::class.java).setup().get()
        val third = Robolectric.buildActivity(ProbeActivity::class.java).setup().get()
        assertSame(third, ActivityStack.currentActivity())
        assertSame(second, ActivityStack.findActivity(OtherActivity::class.java))

        ActivityStack.finishAllExcept(OtherActivity::class.java)
        assertTrue(first.isFinishing && third.isFinishing)
        assertFalse(second.isFinishing)
        ActivityStack.finishActivity(OtherActivity::class.java)
        assertTrue(second.isFinishing)

        val last = Robolectric.buildActivity(OtherActivity::class.java).setup()
        assertSame(last.get(), ActivityStack.ActivityTracker.currentActivity())
        ActivityStack.exitApp()
        assertTrue(last.get().isFinishing)
    }

    /** B5: teen mode with a password, and navigation blocked while it is on. */
    @Test
    fun teenModePasswordAndBlock() {
        assertFalse(NavGuard.isBlocked())
        TeenModeManager.setPassword("1234")
        TeenModeManager.setTeenModeEnabled(true)
        assertTrue(TeenModeManager.isTopicShow())
        assertTrue(NavGuard.isBlocked())
        assertFalse(TeenModeManager.verifyPassword("4321"))
        assertTrue(TeenModeManager.verifyPassword("1234"))
        TeenModeManager.setTeenModeEnabled(false)
        assertFalse(NavGuard.isBlocked())
    }
}
