package com.norvovia.ui.login

import android.app.Dialog
import android.os.Looper
import android.view.View
import app.cydalix.SpUtils
import cn.jiguang.verifysdk.api.JVerificationInterface
import com.norvovia.R
import com.norvovia.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.BackendStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Before
    fun backend() {
        BackendStub.start()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** D1: first start asks for the protocol; accepting remembers it, starts the SDKs and opens Home; a second start skips it. */
    @Test
    fun protocolOnFirstStartThenHome() {
        val app = RuntimeEnvironment.getApplication()
        val first = Robolectric.buildActivity(AppStartActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.tv_agree)!!.performClick()
        assertTrue(SpUtils.isProtocolShown)
        assertTrue(JVerificationInterface.isInitSuccess())
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(first.isFinishing)

        val second = Robolectric.buildActivity(AppStartActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(second.isFinishing)
    }

    @Test
    fun refusingTheProtocolLeaves() {
        val activity = Robolectric.buildActivity(AppStartActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_disagree)!!.performClick()
        assertTrue(activity.isFinishing)
        assertFalse(SpUtils.isProtocolShown)
    }

    /** D1: Home sends a signed-out user to Guidance. */
    @Test
    fun homeSendsSignedOutUserToGuidance() {
        SpUtils.acceptProtocol()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        testing.waitForStart(GuidanceActivity::class.java)
    }
}
