package api

import app.cydalix.SpUtils
import app.network.AppManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.BackendStub
import vzan.live.chuan_shan_jia.bean.QuavomexReportUnlockData
import vzan.live.chuan_shan_jia.bean.UpdateRecordsBean

@RunWith(RobolectricTestRunner::class)
class QuavomexManagerTest {

    /** C8: the short-drama API against the backend. */
    @Test
    fun shortDramaApi() = runBlocking {
        BackendStub.start()
        assertFalse(QuavomexManager.getSignInfo().isSuccess) // signed out
        AppManager.requestText(hashMapOf("phone" to "13800000021"))
        SpUtils.saveCookie(AppManager.fetchLoginCookie(hashMapOf("phone" to "13800000021", "code" to BackendStub.state.smsCodes.getValue("13800000021"))).dataObj!!)

        val key = QuavomexManager.getSignInfo().data!!.serverKey!!
        assertEquals(key, QuavomexManager.getSignInfo().data!!.serverKey)
        assertEquals(30, (QuavomexManager.submitPoints(mapOf("points" to "30")).data as Number).toInt())
        assertEquals(listOf(1L, 2L), QuavomexManager.getRewardIds().data)
        assertEquals(10, QuavomexManager.getPointsConfig(mutableMapOf()).data!!.points)
        assertEquals(listOf("用户${SpUtils.vzId}"), QuavomexManager.getNameList("x").data)
        assertEquals(3, QuavomexManager.getShortPlayList(mutableMapOf()).data!!.total)
        assertEquals(listOf(1002L), QuavomexManager.getShortPlayDetail(mutableMapOf("id" to "1002")).data!!.ids)
        assertTrue(QuavomexManager.uploadRecords(UpdateRecordsBean(1001, 2, 30)).isSuccess)
        assertTrue(QuavomexManager.reportUnlock(QuavomexReportUnlockData(1001, 3)).isSuccess)
        assertTrue(BackendStub.state.dramaReports.any { it.startsWith("quavomex/unlock") && it.contains("\"episode\":3") })
    }
}
