/*
 * Builds real app screens under Robolectric to check what the base classes give them. Covered are
 * the binding root as content, a loading dialog driven by the view model, inset padding, and
 * whether a fragment's view model is its own or its activity's. Also covered are the ActivityStack
 * bookkeeping and the teen-mode navigation guard. ActivityStack sees activities only as setup()
 * creates them, so creation order decides which one is current.
 */
package com.vellevik.lib_base.base

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.cydalix.ActivityStack
import com.norvovia.ui.activity.ScannerActivity
import com.norvovia.ui.activity.SoftwareSettingsActivity
import com.norvovia.ui.fragment.PrivacyPolicyFragment
import com.norvovia.ui.fragment.SoftwareSettingsFragment
import com.norvovia.ui.web.PrivacyPolicyActivity
import com.norvovia.utils.TeenModeManager
import common.NavGuard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    /**
     * B4: the app's screens on BaseActivity and BaseFragment: the binding is the content, the view
     * model drives the loading dialog, the window insets reach the screen; a fragment has its own
     * view model or shares its activity's.
     */
    @Test
    fun appScreensOnTheBaseClasses() {
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        val root = scanner.mBinding.root
        // The binding root is the first child of android.R.id.content, so it is the content view.
        assertSame(root, (scanner.findViewById<View>(android.R.id.content) as FrameLayout).getChildAt(0))
        scanner.mViewModel.showLoadingMessage("识别中...")
        // The main looper is idled so that any posted work runs before the dialog state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        scanner.mViewModel.hideLoading()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // With a top bar of 24 and a bottom bar of 48, the root takes only the bottom inset as
        // padding and its top padding stays 0.
        val bars = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(root, bars)
        assertEquals(0 to 48, root.paddingTop to root.paddingBottom)

        val settings = Robolectric.buildActivity(SoftwareSettingsActivity::class.java).setup().get()
        val own = settings.supportFragmentManager.fragments.single() as SoftwareSettingsFragment
        assertSame(own.view, own.binding.root)
        // This fragment gets its own view model, while the privacy fragment below gets the same
        // instance as its activity.
        assertNotSame(settings.viewModel, own.viewModel)

        val intent = Intent(RuntimeEnvironment.getApplication(), PrivacyPolicyActivity::class.java).putExtra("url", "https://h5.example.test/privacy")
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()
        val shared = policy.supportFragmentManager.fragments.single() as PrivacyPolicyFragment
        assertSame(policy.viewModel, shared.viewModel)
    }

    /** B3: ActivityStack follows the activities MainApplication reports. */
    @Test
    fun activityStackFinishesAndTracks() {
        val first = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        val second = Robolectric.buildActivity(SoftwareSettingsActivity::class.java).setup().get()
        val third = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        assertSame(third, ActivityStack.currentActivity())
        assertSame(second, ActivityStack.findActivity(SoftwareSettingsActivity::class.java))

        // Finishes every tracked activity except those of the given class, here first and third.
        ActivityStack.finishAllExcept(SoftwareSettingsActivity::class.java)
        assertTrue(first.isFinishing && third.isFinishing)
        assertFalse(second.isFinishing)
        ActivityStack.finishActivity(SoftwareSettingsActivity::class.java)
        assertTrue(second.isFinishing)

        // ActivityTracker also reports the newest activity, and exitApp finishes it.
        val last = Robolectric.buildActivity(SoftwareSettingsActivity::class.java).setup()
        assertSame(last.get(), ActivityStack.ActivityTracker.currentActivity())
        ActivityStack.exitApp()
        assertTrue(last.get().isFinishing)
    }

    /** B5: navigation to content pages is blocked while teen mode is on. */
    @Test
    fun teenModeBlocksNavigation() {
        TeenModeManager.setTeenModeEnabled(true)
        assertTrue(NavGuard.isBlocked())
        // The guard follows the flag both ways, and the test ends with teen mode off.
        TeenModeManager.setTeenModeEnabled(false)
        assertFalse(NavGuard.isBlocked())
    }
}
