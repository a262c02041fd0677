/*
 * Robolectric tests of the settings screen, the teen-mode password dialog, the live-stream alert
 * switch and the update check, each run as a signed-in user against the in-process BackendStub. A
 * test clicks through the UI, then reads results from BackendStub.state, SpUtils, Robolectric's
 * dialog shadows and the recorded started intents. Robolectric records a startActivity call
 * instead of launching the screen, so a test that follows navigation builds the next activity from
 * the recorded intent. Tests that switch on a shared flag (TBS, audit versions) put it back before
 * they end.
 */
package com.norvovia.ui.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.cydalix.SpUtils
import app.dialog.UpdateDialog
import app.network.AppManager
import com.norvovia.R
import com.norvovia.dialog.TeenagerPasswordInputDialog
import com.norvovia.ui.HomeActivity
import com.norvovia.ui.login.GuidanceActivity
import com.norvovia.ui.web.PrivacyPolicyActivity
import com.norvovia.utils.TeenModeManager
import com.norvovia.utils.VersionUpdateUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stub.server.BackendStub
import testing.clockPastEarlierTests
import testing.lastToast
import testing.startedIntents
import testing.waitFor
import testing.waitForStart
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Runs before every test. The stub is started before anything talks to it, and the latest
     * version is pinned to 1.0.0 with no forced update, which is what versionUpdate's first check
     * needs to end in the up-to-date toast.
     */
    @Before
    fun signedIn() {
        BackendStub.start()
        clockPastEarlierTests()
        SpUtils.acceptProtocol()
        SpUtils.setAuditVersion(false)
        BackendStub.state.latestVersion = "1.0.0"
        BackendStub.state.forceUpdate = false
        testing.signIn("13500000001")
    }

    /** Opens the settings screen as a user does: the Mine tab's settings entry. */
    private fun settingsFromMineTab(): SoftwareSettingsActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.tab_mine)!!.performClick()
        // Idling the main looper lets the tab's fragment transaction run, so exactly one visible
        // fragment, the Mine page, can be found.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        home.supportFragmentManager.fragments.single { it.isVisible }.requireView().findViewById<View>(R.id.iv_setting)!!.performClick()
        // The settings click only records an intent. waitForStart hands that intent back, and the
        // settings activity is built from it so that it gets the same extras as a real launch.
        return Robolectric.buildActivity(SoftwareSettingsActivity::class.java, waitForStart(SoftwareSettingsActivity::class.java)).setup().get()
    }

    /**
     * Clicks the positive button of the newest AlertDialog, then idles the looper so that work the
     * button posted has run before the caller asserts.
     */
    private fun confirmLatestAlert() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** G1: the settings rows are shown, and each does what it says. */
    @Test
    fun settingsRows() {
        val screen = settingsFromMineTab()
        for (row in listOf(R.id.layout_teenager_mode, R.id.llPush, R.id.layout_version_update, R.id.layout_clear_cache, R.id.layout_rate_app)) {
            assertTrue(screen.resources.getResourceEntryName(row), screen.findViewById<View>(row)!!.isShown)
        }
        assertEquals("1.0.0", screen.findViewById<TextView>(R.id.tv_version_name)!!.text.toString())
        // A 4096-byte file in the cache directory gives clear-cache something to delete; after the
        // confirmation it must be gone.
        val junk = File(screen.cacheDir, "junk").apply { writeBytes(ByteArray(4096)) }
        screen.findViewById<View>(R.id.layout_clear_cache)!!.performClick()
        confirmLatestAlert()
        assertFalse(junk.exists())

        val app = org.robolectric.Shadows.shadowOf(screen.application)
        // With checkActivities on, Robolectric throws for an intent that no activity resolves, so
        // the first tap must cope with having no market installed. With it off the intent is only
        // recorded, and its data must be the market details link.
        app.checkActivities(true) // no app market: the tap does nothing
        screen.findViewById<View>(R.id.layout_rate_app)!!.performClick()
        app.checkActivities(false)
        screen.findViewById<View>(R.id.layout_rate_app)!!.performClick()
        assertEquals("market://details?id=com.norvovia", startedIntents().last().data.toString())
        screen.findViewById<View>(R.id.layout_user_agreement)!!.performClick()
        waitForStart(PrivacyPolicyActivity::class.java)
        screen.findViewById<View>(R.id.llPush)!!.performClick()
        waitForStart(PushSetActivity::class.java)

        // The pressed state a real touch would set is set before the click toggles the switch.
        screen.findViewById<Switch>(R.id.switch_debug_web)!!.apply { isPressed = true; performClick() }
        assertTrue(SpUtils.isDebugWebLastTime())
        screen.findViewById<Switch>(R.id.switch_web_tbs)!!.apply { isPressed = true; performClick() }
        assertTrue(SpUtils.isWebTbs())
        // TBS goes back off, since HomeTest shows it changes which tab pages Home builds.
        SpUtils.setWebTbs(false)

        screen.findViewById<View>(R.id.layout_logout)!!.performClick()
        confirmLatestAlert()
        waitForStart(GuidanceActivity::class.java)
        assertFalse(SpUtils.isLoggedIn())
    }

    /** G1: a recreated settings screen (e.g. turned) shows one settings page. */
    @Test
    fun recreatedSettingsScreen() {
        // recreate() destroys and rebuilds the activity as a configuration change does, and the
        // fragment manager restores the page it had. A second page added on rebuild would raise
        // the count to 2.
        val screen = Robolectric.buildActivity(SoftwareSettingsActivity::class.java).setup().recreate().get()
        assertEquals(1, screen.supportFragmentManager.fragments.size)
    }

    /** G2: teen mode is set with a password and only the right one switches it off. */
    @Test
    fun teenModeDialog() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        fun enter(password: String) {
            val dialog = TeenagerPasswordInputDialog()
            dialog.showNow(host.supportFragmentManager, "teen")
            dialog.requireView().findViewById<EditText>(R.id.et_password)!!.setText(password)
            dialog.requireView().findViewById<View>(R.id.tv_confirm)!!.performClick()
        }
        // Trace: 1234 turns teen mode on. 0000 is refused with a toast and the mode stays on. 1234
        // again turns it off. 12 is rejected as not four digits.
        enter("1234")
        assertTrue(TeenModeManager.isTeenModeEnabled())
        enter("0000")
        assertEquals("密码错误", lastToast())
        assertTrue(TeenModeManager.isTeenModeEnabled())
        enter("1234")
        assertFalse(TeenModeManager.isTeenModeEnabled())
        enter("12")
        assertEquals("请输入4位数字密码", lastToast())
    }

    /** G3: the live-stream alert is switched on and off on the server; a reopened screen shows it as stored. */
    @Test
    fun pushSettings() {
        val screen = Robolectric.buildActivity(PushSetActivity::class.java).setup().get()
        val alert = screen.findViewById<Switch>(R.id.switch_live_alert)!!
        // The flag is stored as the string "0" or "1", not as a boolean, and it must be loaded
        // before the switch state is checked.
        waitFor("settings loaded") { SpUtils.getMsgSetting()?.liveStreamAlertEnable == "0" }
        assertFalse(alert.isChecked)
        alert.isPressed = true
        alert.performClick()
        val user = BackendStub.state.users.values.single { it.phone == "13500000001" }
        // The server side is checked by matching the JSON text the stub stored for this user. The
        // local copy is checked next, and the reopened screen reads it to show the switch on.
        waitFor("saved on") { BackendStub.state.msgSettings[user.id]?.contains("\"liveStreamAlertEnable\":\"1\"") == true }
        waitFor("answer stored") { SpUtils.getMsgSetting()?.liveStreamAlertEnable == "1" }
        val reopened = Robolectric.buildActivity(PushSetActivity::class.java).setup().get().findViewById<Switch>(R.id.switch_live_alert)!!
        assertTrue(reopened.isChecked)
        reopened.isPressed = true
        reopened.performClick()
        waitFor("saved off") { BackendStub.state.msgSettings[user.id]?.contains("\"liveStreamAlertEnable\":\"0\"") == true }
    }

    /** G4: a newer version: dialog, download with progress, install Intent; in the browser; forced; up to date; audit. */
    @Test
    fun versionUpdate() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        runBlocking { VersionUpdateUtils.checkHasNewVersion(true) }
        assertEquals("已是最新版本", lastToast())

        BackendStub.state.latestVersion = "1.1.0"
        runBlocking { VersionUpdateUtils.checkHasNewVersion(true) }
        val dialog = ShadowDialog.getLatestDialog() as UpdateDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.tv_browser_update)!!.performClick()
        confirmLatestAlert()
        assertEquals(Intent.ACTION_VIEW, startedIntents().last().action)
        val updateNow = dialog.findViewById<View>(R.id.tv_update_now)!!
        updateNow.performClick() // the server's 404 page is no download
        waitFor("refused") { updateNow.isEnabled }
        assertTrue(startedIntents().none { it.action == "android.intent.action.INSTALL_PACKAGE" })
        // Serving 64 KiB under the versioned APK name lets the second tap download. The first
        // install intent seen is kept, and its content URI names the file by version.
        BackendStub.state.apks["app-1.1.0.apk"] = ByteArray(64 * 1024) { it.toByte() }
        updateNow.performClick()
        var install: Intent? = null
        waitFor("install") { install = install ?: startedIntents().lastOrNull { it.action == "android.intent.action.INSTALL_PACKAGE" }; install != null }
        assertEquals("content://com.norvovia.fileprovider/downloads/demoapp_update_v1.1.0.apk", install!!.data.toString())
        assertFalse(dialog.isShowing)

        // A forced update hides the cancel button.
        BackendStub.state.forceUpdate = true
        runBlocking { VersionUpdateUtils.checkHasNewVersion(false) }
        val forced = ShadowDialog.getLatestDialog() as UpdateDialog
        assertEquals(View.GONE, forced.findViewById<View>(R.id.tv_cancel)!!.visibility)

        // With 1.0.0 listed as under audit, the check must set the audit flag and show no dialog,
        // which the count of shown dialogs before and after proves. The list is cleared
        // afterwards.
        BackendStub.state.auditVersions += "1.0.0"
        val shown = ShadowDialog.getShownDialogs().size
        runBlocking { VersionUpdateUtils.checkHasNewVersion(false) }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertTrue(SpUtils.isAuditVersion())
        BackendStub.state.auditVersions.clear()
    }
}
