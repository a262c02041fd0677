/*
 * Robolectric tests of start-up: the protocol dialog shown by AppStartActivity, what accepting or
 * refusing it does, Home sending a signed-out user to Guidance, and a walk from the launcher to an
 * SMS login. Setup only starts the backend stub and leaves the protocol unaccepted, so the first
 * AppStartActivity shows the dialog. Robolectric records started activities instead of launching
 * them, so each hop builds the next activity from the recorded intent.
 */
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
        // nextStartedActivity removes the intent it returns, so the check after the second start
        // sees that start's own intent.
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
        // Refusing finishes the start screen and leaves the protocol flag unset.
        assertTrue(activity.isFinishing)
        assertFalse(SpUtils.isProtocolShown)
    }

    /** D1: Home sends a signed-out user to Guidance. */
    @Test
    fun homeSendsSignedOutUserToGuidance() {
        // With the protocol accepted and nobody signed in, Home must start Guidance.
        SpUtils.acceptProtocol()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        testing.waitForStart(GuidanceActivity::class.java)
    }

    /** A new user's way: splash → protocol → Home → Guidance → "other login" → SMS login → Home. */
    @Test
    fun newUserWalksFromTheLauncherToHome() {
        // With newLogin off, read back through refreshNewLoginApi, sign-in takes the SMS route.
        // SignInTest's oneClickLogin turns it on to reach the carrier page instead.
        BackendStub.state.newLogin = false
        kotlinx.coroutines.runBlocking { com.norvovia.utils.LoginUtils.refreshNewLoginApi() }
        val app = RuntimeEnvironment.getApplication()
        // The package manager's launch intent starts the splash the way the launcher would.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(AppStartActivity::class.java, launch).setup()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_agree)!!.performClick()
        Robolectric.buildActivity(HomeActivity::class.java, testing.waitForStart(HomeActivity::class.java)).setup()
        val guidance = Robolectric.buildActivity(GuidanceActivity::class.java, testing.waitForStart(GuidanceActivity::class.java)).setup().get()
        testing.waitFor("guidance page") { guidance.supportFragmentManager.fragments.isNotEmpty() }
        guidance.findViewById<View>(R.id.btn_other_login)!!.performClick()
        val login = Robolectric.buildActivity(LoginActivity::class.java, testing.waitForStart(LoginActivity::class.java)).setup().get()
        login.findViewById<android.widget.EditText>(R.id.tv_phone_input)!!.setText("13300000001")
        login.findViewById<android.widget.CheckBox>(R.id.cb_protocol)!!.isChecked = true
        login.findViewById<View>(R.id.tv_get_code)!!.performClick()
        val slider = ShadowDialog.getLatestDialog().findViewById<android.widget.SeekBar>(R.id.seek_bar)!!
        // Setting progress from code does not fire onStopTrackingTouch, so the listener is called
        // by hand once the slider is at its end. The stub then records an SMS code for the number.
        slider.progress = slider.max
        shadowOf(slider).onSeekBarChangeListener.onStopTrackingTouch(slider)
        testing.waitFor("sms code") { BackendStub.state.smsCodes.containsKey("13300000001") }
        // The code is read back from the stub's record and typed in, as a user would copy it from
        // the SMS.
        login.findViewById<android.widget.EditText>(R.id.et_vf_code_input)!!.setText(BackendStub.state.smsCodes.getValue("13300000001"))
        login.findViewById<View>(R.id.btn_login)!!.performClick()
        testing.waitForStart(HomeActivity::class.java)
        assertTrue(SpUtils.isLoggedIn())
    }
}
