package testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper until [done] holds (the backend answers on OkHttp's threads), at most 10 s. */
fun waitFor(what: String = "condition", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** The activities started so far, oldest first (each read once). */
fun startedIntents(): List<Intent> = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

/** Waits until an activity of [type] has been started and returns its Intent. */
fun <T : Activity> waitForStart(type: Class<T>): Intent {
    var found: Intent? = null
    waitFor("start of ${type.simpleName}") {
        found = found ?: startedIntents().lastOrNull { it.component?.className == type.name }
        found != null
    }
    return found!!
}

/** The latest toast, after the main looper has shown what ToastUtils posted. */
fun lastToast(): String? {
    shadowOf(Looper.getMainLooper()).idle()
    return org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
}

private var clockRuns = 0

/**
 * Moves the clock past every earlier test's: the app's click and navigation guards keep the time
 * of the last click in static state, while Robolectric starts each test's clock anew.
 */
fun clockPastEarlierTests() {
    clockRuns++
    org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofHours(clockRuns.toLong()))
}

/** Signs [phone] in through the backend's SMS endpoints, as the login screen does, and keeps the session. */
fun signIn(phone: String): com.vellevik.lib_base.bean.CookieBean = kotlinx.coroutines.runBlocking {
    app.network.AppManager.sendSmsCode(hashMapOf("phone" to phone))
    val code = stub.server.BackendStub.state.smsCodes.getValue(phone)
    app.network.AppManager.fetchLoginCookie(hashMapOf("phone" to phone, "code" to code)).dataObj!!.also { app.cydalix.SpUtils.saveCookie(it) }
}
