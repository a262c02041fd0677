/*
 * Robolectric test that drives QuavomexManager against BackendStub inside one coroutine. It first
 * checks that sign-info fails while signed out, then signs in and compares each call's parsed data
 * with values it has planted in the stub's shared state. The order matters: every state write
 * comes before the call that reads it. The final assertions inspect the report strings the stub
 * recorded for the upload and unlock calls.
 */
package api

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

    /** C8: the short-drama API against the backend: what the app sends, and what it reads back. */
    @Test
    fun shortDramaApi() = runBlocking {
        BackendStub.start()
        assertFalse(QuavomexManager.getSignInfo().isSuccess) // signed out
        testing.signIn("13800000021")
        val state = BackendStub.state
        val user = state.users.values.single { it.phone == "13800000021" }
        // The stub computes the server key per user, so the call must carry the signed-in session
        // to get back this user's key.
        assertEquals(state.serverKey(user), QuavomexManager.getSignInfo().data!!.serverKey)

        assertEquals(30, (QuavomexManager.submitPoints(mapOf("points" to "30")).data as Number).toInt())
        state.rewardIds.apply { clear(); addAll(listOf(7L, 9L)) }
        assertEquals(listOf(7L, 9L), QuavomexManager.getRewardIds().data)
        state.rewardPoints = 25
        state.rewardSeconds = 90
        val config = QuavomexManager.getPointsConfig(mutableMapOf()).data!!
        assertEquals(25 to 90, config.points to config.seconds)
        user.nickname = "看剧的人"
        assertEquals(listOf("看剧的人"), QuavomexManager.getNameList("x").data)

        state.dramas.apply { clear(); addAll(listOf(2001L, 2002L)) }
        assertEquals(2, QuavomexManager.getShortPlayList(mutableMapOf()).data!!.total)
        assertEquals(listOf(2002L), QuavomexManager.getShortPlayDetail(mutableMapOf("id" to "2002")).data!!.ids)
        // Id 1001 is not in the planted drama list, so the detail lookup fails.
        assertFalse(QuavomexManager.getShortPlayDetail(mutableMapOf("id" to "1001")).isSuccess)
        assertTrue(QuavomexManager.uploadRecords(UpdateRecordsBean(2001, 2, 30)).isSuccess)
        assertTrue(QuavomexManager.reportUnlock(QuavomexReportUnlockData(2001, 3)).isSuccess)
        assertTrue(state.dramaReports.any { it.startsWith("quavomex/records") && it.contains("\"dramaId\":2001") && it.contains("\"duration\":30") })
        assertTrue(state.dramaReports.any { it.startsWith("quavomex/unlock") && it.contains("\"episode\":3") })
    }
}
