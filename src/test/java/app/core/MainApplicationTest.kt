/*
 * Robolectric checks on the application object built from the manifest. They verify that it
 * publishes itself as appContext and takes its API base URL from a system property before the
 * string resource. They also check that the splash activity is the launcher and that
 * SmartRefreshLayout's default header and footer creators are registered. A second test pins
 * generated resource ids to fixed numbers.
 */
package app.core

import android.widget.TextView
import com.norvovia.AppResources
import com.norvovia.R
import com.norvovia.ui.login.AppStartActivity
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {

    /** A1: the manifest's Application and launcher come up, configured and showing the splash. */
    @Test
    fun manifestApplicationStartsTheLauncher() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        assertTrue(MainApplication.appContext === app)
        // the setting: the System property the build sets for the backend stand-in, over the resource default
        assertEquals(System.getProperty("api_base_url") ?: app.getString(R.string.api_base_url), MainApplication.config.apiBaseUrl)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(AppStartActivity::class.java.name, launch.component!!.className)
        // setup runs create, start and resume, so the splash layout is inflated; the first child
        // of its root view group must be a TextView showing app_name.
        val splash = Robolectric.buildActivity(AppStartActivity::class.java, launch).setup().get()
        val root = splash.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup
        assertEquals(app.getString(AppResources.string.app_name), (root.getChildAt(0) as TextView).text)

        // MainApplication set SmartRefreshLayout's default header and footer
        val refresh = SmartRefreshLayout(splash)
        // The creators are private static fields, so they are read by reflection after
        // setAccessible, and get(null) works because no instance is needed.
        fun creator(name: String) = SmartRefreshLayout::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
        assertTrue((creator("sHeaderCreator") as DefaultRefreshHeaderCreator).createRefreshHeader(splash, refresh) is ClassicsHeader)
        assertTrue((creator("sFooterCreator") as DefaultRefreshFooterCreator).createRefreshFooter(splash, refresh) is ClassicsFooter)
    }

    /** Resources shipped under a hand-written holder's name keep that holder's number. */
    @Test
    fun pinnedIdsKeepTheHolderNumbers() {
        assertEquals(2131492909, R.layout.activity_splash)
        assertEquals(2131820659, R.string.base_network_connection_error)
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // The assertion requires that looking up this raw id gives the same text as
        // R.string.app_name.
        assertEquals(app.getString(R.string.app_name), app.getString(2131820600))
    }
}
