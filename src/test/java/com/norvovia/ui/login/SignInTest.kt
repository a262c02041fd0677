/*
 * Robolectric tests of signing in and out: SMS login on LoginActivity, the WeChat guidance page
 * and WeChat's callback, binding a phone for a new WeChat user, one-click carrier login, the
 * WeChat authorisation dialog and logout. Setup accepts the protocol, turns audit mode off and
 * fetches the login mode with newLogin off, so Guidance leads to the SMS screen unless a test
 * turns it on. loginScreen and sendCode do the shared steps: bind the login fragment's view, enter
 * a number, pass the slider check and read the code the stub recorded. Results are read from
 * started intents, toasts, SpUtils and the stub's state.
 */
package com.norvovia.ui.login

import android.widget.EditText
import android.widget.SeekBar
import androidx.fragment.app.FragmentActivity
import app.cydalix.SpUtils
import app.dialog.WeChatAuthDialog
import cn.jiguang.verifysdk.CtLoginActivity
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jpush.android.api.JPushInterface
import com.norvovia.R
import com.norvovia.bean.LoginInfoEntity
import com.norvovia.databinding.FragmentGuidanceWechatBinding
import com.norvovia.databinding.FragmentLoginBinding
import com.norvovia.ui.HomeActivity
import com.norvovia.ui.web.H5TopicLiveActivity
import com.norvovia.utils.IntentUtils
import com.norvovia.utils.InitResourcesUtils
import com.norvovia.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import stub.server.BackendStub
import testing.clockPastEarlierTests
import testing.lastToast
import testing.startedIntents
import testing.waitFor
import testing.waitForStart
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Before
    fun backend() {
        BackendStub.start()
        SpUtils.acceptProtocol()
        SpUtils.setAuditVersion(false)
        BackendStub.state.newLogin = false
        kotlinx.coroutines.runBlocking { com.norvovia.utils.LoginUtils.refreshNewLoginApi() }
        clockPastEarlierTests()
    }

    private fun loginScreen(): FragmentLoginBinding {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The login form is the first child of frame_container, and binding that view gives typed
        // access to its fields.
        return FragmentLoginBinding.bind(activity.findViewById<android.view.ViewGroup>(R.id.frame_container)!!.getChildAt(0))
    }

    private fun sendCode(screen: FragmentLoginBinding, phone: String): String {
        // Any earlier code for the number is dropped first, so the wait below only succeeds on a
        // newly sent one.
        BackendStub.state.smsCodes.remove(phone)
        screen.tvPhoneInput.setText(phone)
        screen.tvGetCode.performClick()
        // Moving the slider from code does not call onStopTrackingTouch, so the listener is called
        // directly to finish the check.
        val seekBar = ShadowDialog.getLatestDialog().findViewById<SeekBar>(R.id.seek_bar)!!
        seekBar.progress = seekBar.max
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        waitFor("sms code") { BackendStub.state.smsCodes.containsKey(phone) }
        return BackendStub.state.smsCodes.getValue(phone)
    }

    /** D3: SMS login with the right code reaches Home; a wrong one shows the server's message and keeps no session. */
    @Test
    fun smsLogin() {
        val screen = loginScreen()
        screen.cbProtocol.isChecked = true
        sendCode(screen, "13900000001")
        // 000000 is taken to be wrong. The test expects the server's refusal toast, no session,
        // and the login button enabled again for a retry.
        screen.etVfCodeInput.setText("000000")
        screen.btnLogin.performClick()
        waitFor("refusal") { lastToast() == "验证码错误" }
        assertFalse(SpUtils.isLoggedIn())
        assertTrue(screen.btnLogin.isEnabled)

        // The clock moves on a second before the second code request, so it does not land in the
        // same second as the first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        val code = sendCode(screen, "13900000001")
        screen.etVfCodeInput.setText(code)
        screen.btnLogin.performClick()
        waitForStart(HomeActivity::class.java)
        assertTrue(SpUtils.isLoggedIn())
        assertEquals("13900000001", SpUtils.phone)
    }

    /** D3: after the screen's view is rebuilt (as on the back stack), a login opens Home once. */
    @Test
    fun loginAfterTheViewIsRebuilt() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val login = activity.supportFragmentManager.fragments.single()
        // Detaching and re-attaching the fragment destroys and recreates its view, as a back-stack
        // return does. The binding is then made on the new view.
        activity.supportFragmentManager.beginTransaction().detach(login).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(login).commitNow()
        val screen = FragmentLoginBinding.bind(login.requireView())
        screen.cbProtocol.isChecked = true
        screen.etVfCodeInput.setText(sendCode(screen, "13900000010"))
        screen.btnLogin.performClick()
        val homes = mutableListOf<android.content.Intent>()
        // Home starts are gathered while waiting and once more afterwards. The test passes only if
        // both reads together hold a single Home start.
        waitFor("home") { homes += startedIntents().filter { it.component?.className == HomeActivity::class.java.name }; homes.isNotEmpty() }
        homes += startedIntents().filter { it.component?.className == HomeActivity::class.java.name }
        assertEquals(1, homes.size)
    }

    /** D3: a multi-account user goes to the H5 account chooser. */
    @Test
    fun multiAccountGoesToTheChooser() {
        // Listing the number as multi-account makes login end at the H5 account chooser instead of
        // Home.
        BackendStub.state.multiAccountPhones += "13900000002"
        val screen = loginScreen()
        screen.cbProtocol.isChecked = true
        screen.etVfCodeInput.setText(sendCode(screen, "13900000002"))
        screen.btnLogin.performClick()
        val chooser = waitForStart(H5TopicLiveActivity::class.java)
        assertTrue(chooser.getStringExtra("url")!!.endsWith("plug-ins/#/select-account"))
    }

    /** D3 rules: the phone number and the agreement are checked before anything is sent. */
    @Test
    fun loginChecksItsInput() {
        val screen = loginScreen()
        // Checks run in order. The agreement comes first, even with an empty number. The number's
        // format is next: empty, ten digits, or eleven digits starting with 2 are all refused. An
        // empty code is last, and get-code applies the number check too.
        screen.btnLogin.performClick()
        assertEquals("请先阅读用户协议并勾选", lastToast())
        screen.cbProtocol.isChecked = true
        for (phone in listOf("", "1390000000", "23900000000")) {
            screen.tvPhoneInput.setText(phone)
            screen.btnLogin.performClick()
            assertEquals("请输入正确格式的手机号码~", lastToast())
        }
        screen.tvPhoneInput.setText("13900000003")
        screen.btnLogin.performClick()
        assertEquals("验证码不能为空~", lastToast())
        screen.tvPhoneInput.setText("")
        screen.tvGetCode.performClick()
        assertEquals("请输入正确格式的手机号码~", lastToast())
    }

    /** D3: after a code is sent the button counts down. */
    @Test
    fun resendCountdown() {
        val screen = loginScreen()
        sendCode(screen, "13900000004")
        // After a code is sent the button is disabled and its text becomes a countdown ending in a
        // fixed suffix.
        waitFor("countdown") { !screen.tvGetCode.isEnabled }
        waitFor("first tick") { screen.tvGetCode.text.endsWith("秒后重发") }
    }

    /** D2 + D4: WeChat guidance; WeChat's answer signs an existing user in, a new user is sent to bind the phone. */
    @Test
    fun wechatLogin() {
        // The stub maps code-5 to the existing user's unionid, so WeChat's answer signs that user
        // in. Code-6 carries a unionid that no user has, so it leads to phone binding with that
        // unionid in the LoginInfoEntity extra.
        val existing = BackendStub.state.userByPhone("13900000005").apply { unionid = "union-5" }
        BackendStub.state.wechatUser("code-5", "open-5", existing.unionid!!, "老用户")
        val guidance = Robolectric.buildActivity(GuidanceActivity::class.java).setup().get()
        waitFor("WeChat guidance") { guidance.supportFragmentManager.fragments.isNotEmpty() }
        val page = FragmentGuidanceWechatBinding.bind(guidance.supportFragmentManager.fragments.single().requireView())
        page.btnOtherLogin.performClick()
        waitForStart(LoginActivity::class.java)
        page.cbAgreement.isChecked = true
        // With no WeChat client installed, the WeChat button shows a toast instead of leaving the
        // app. WeChat's answer is then delivered directly.
        page.btnWxLogin.performClick()
        lastToast()
        assertTrue(ShadowToast.showedToast("您还未安装微信客户端"))

        answerFromWeChat("code-5")
        waitForStart(HomeActivity::class.java)
        assertEquals(existing.encryId, SpUtils.getEncryId())

        BackendStub.state.wechatUser("code-6", "open-6", "union-6", "新用户")
        val again = Robolectric.buildActivity(GuidanceActivity::class.java).setup().get()
        waitFor("WeChat guidance") { again.supportFragmentManager.fragments.isNotEmpty() }
        FragmentGuidanceWechatBinding.bind(again.supportFragmentManager.fragments.single().requireView()).apply {
            cbAgreement.isChecked = true
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            btnWxLogin.performClick()
        }
        answerFromWeChat("code-6")
        val bind = waitForStart(BindWxPhoneActivity::class.java)
        assertEquals("union-6", bind.getParcelableExtra("loginInfoEntity", LoginInfoEntity::class.java)!!.unionid)
    }

    /** WeChat's part: its answer to SendAuth comes to the app's callback activity. */
    private fun answerFromWeChat(code: String) {
        // Only create() runs. onResp is called directly with errCode 0, the WeChat SDK's success
        // code, and the given authorisation code.
        Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
            .onResp(SendAuth.Resp().apply { errCode = 0; this.code = code })
    }

    /** D5: a new WeChat user binds a phone with an SMS code and is signed in. */
    @Test
    fun bindPhoneForNewWeChatUser() {
        val info = LoginInfoEntity(openid = "open-7", unionid = "union-7", nickname = "绑定用户")
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), BindWxPhoneActivity::class.java)
            .putExtra("loginInfoEntity", info)
        // The LoginInfoEntity extra describes a WeChat user with no account. Binding the number
        // with its SMS code must store the unionid on that number's user and sign in.
        val activity = Robolectric.buildActivity(BindWxPhoneActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.et_phone)!!.setText("13900000007")
        activity.findViewById<android.view.View>(R.id.tv_get_code)!!.performClick()
        waitFor("sms code") { BackendStub.state.smsCodes.containsKey("13900000007") }
        activity.findViewById<EditText>(R.id.et_code)!!.setText(BackendStub.state.smsCodes.getValue("13900000007"))
        activity.findViewById<android.view.View>(R.id.btn_bind)!!.performClick()
        waitForStart(HomeActivity::class.java)
        assertEquals("union-7", BackendStub.state.users.values.single { it.phone == "13900000007" }.unionid)
        assertTrue(SpUtils.isLoggedIn())
    }

    /** D6: one-click login on the carrier's page (with the app's overlay) signs in; a refused token leads to Login. */
    @Test
    fun oneClickLogin() {
        // With newLogin on, Guidance starts the carrier page. The SIM number is set and the SDKs
        // are initialised before Guidance is built.
        BackendStub.state.newLogin = true
        kotlinx.coroutines.runBlocking { com.norvovia.utils.LoginUtils.refreshNewLoginApi() }
        JVerificationInterface.simNumber = "13900000008"
        InitResourcesUtils.initSdks()
        val guidance = Robolectric.buildActivity(GuidanceActivity::class.java).setup().get()
        val auth = waitForStart(CtLoginActivity::class.java)
        val page = Robolectric.buildActivity(CtLoginActivity::class.java, auth).setup().get()
        // The overlay masks the number: 13900000008 keeps its first three and last four digits,
        // giving 139****0008.
        waitFor("overlay copied the number") {
            page.findViewById<android.widget.TextView>(R.id.tv_phone)?.text?.toString() == "139****0008"
        }
        page.findViewById<android.widget.CheckBox>(R.id.cbPolicy)!!.isChecked = true
        page.findViewById<android.view.View>(R.id.btn_login)!!.performClick()
        waitForStart(HomeActivity::class.java)
        assertEquals("13900000008", SpUtils.phone)
        assertTrue(guidance.isFinishing)
        // The SIM number is cleared so that later tests see none.
        JVerificationInterface.simNumber = null
    }

    /** D7: the WeChat authorisation dialog: confirm → WeChat's code → cookie saved; cancel → false. */
    @Test
    fun wechatAuthorisationDialog() {
        // A token for an existing user is saved first. confirmAuthorization suspends until the
        // dialog is answered, so it runs in a Main-dispatcher coroutine and its result is read
        // through answer.
        SpUtils.saveToken(BackendStub.state.newToken(BackendStub.state.userByPhone("13900000009")))
        BackendStub.state.wechatUser("code-9", "open-9", "union-9", "授权用户")
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
        var answer: Boolean? = null
        CoroutineScope(Dispatchers.Main).launch { answer = WeChatAuthDialog.confirmAuthorization("授权后可正常使用") }
        waitFor("dialog") { ShadowDialog.getLatestDialog() is WeChatAuthDialog }
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.tv_yes)!!.performClick()
        // Confirming goes on to WeChat. Its answer with code-9 makes the result true and stores
        // union-9 as the unionid.
        answerFromWeChat("code-9")
        waitFor("answer") { answer != null }
        assertTrue(answer!!)
        assertEquals("union-9", SpUtils.getUnionId())

        answer = null
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        CoroutineScope(Dispatchers.Main).launch { answer = WeChatAuthDialog.confirmAuthorization("再次授权") }
        // Waiting for a showing dialog stops the first, dismissed dialog from being taken for the
        // new one. Declining gives false.
        waitFor("dialog") { ShadowDialog.getLatestDialog().let { it is WeChatAuthDialog && it.isShowing } }
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.tv_no)!!.performClick()
        waitFor("answer") { answer != null }
        assertFalse(answer!!)
    }

    /** D8: logout clears the session (protocol and audit flag kept), push alias and tags, and shows Guidance. */
    @Test
    fun logout() {
        SpUtils.saveCookie(com.vellevik.lib_base.bean.CookieBean(id = "99", authorization = "t"))
        SpUtils.setAuditVersion(true)
        // With the audit flag set and the server still listing 1.0.0, the flag is expected to
        // survive logout, as the protocol flag does.
        BackendStub.state.auditVersions += "1.0.0" // the server still counts this version as under audit
        // A push tag is added so that empty tags afterwards show that logout cleared them. The
        // alias must also be null.
        JPushInterface.tags += "room1"
        val home = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        IntentUtils.logout(home)
        waitForStart(GuidanceActivity::class.java)
        assertFalse(SpUtils.isLoggedIn())
        assertTrue(SpUtils.isProtocolShown)
        assertTrue(SpUtils.isAuditVersion())
        assertTrue(JPushInterface.tags.isEmpty())
        assertNull(JPushInterface.alias)
        // The host activity finishing shows that logout closes the screens behind Guidance.
        waitFor("others closed") { home.isFinishing }
    }
}
