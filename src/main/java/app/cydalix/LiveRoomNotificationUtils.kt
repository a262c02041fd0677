/*
 * Caches the shop switch and the first zbid as state flows seeded from CookieUtils storage, and
 * pushes the audit-version, web TBS and debug-web flags read from SpUtils through shared flows.
 * Each save or refresh method launches a new IO coroutine to emit, so the flow update happens
 * after the call has returned. It also keeps a per-user list of LiveItemBean, stored as JSON under
 * "live_" plus SpUtils.vzId, with the most recently added shop first.
 */
package app.cydalix

import com.google.gson.reflect.TypeToken
import com.vellevik.lib_base.bean.LiveItemBean
import com.vellevik.lib_base.bean.ShopSwitchBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 直播间通知工具：缓存店铺开关与首个直播间 ID，并通过 Flow 分发状态变化。
 */
object LiveRoomNotificationUtils {

    /**
     * With no replay and no buffer, a value emitted while no collector is active is dropped, so
     * collectors must subscribe before the matching refresh method runs.
     */
    @get:JvmName("auditVersionFlowLazy") // getter of its own: getAuditVersionFlow() below is the public accessor
    private val auditVersionFlow: MutableSharedFlow<Boolean> by lazy {
        MutableSharedFlow()
    }

    @get:JvmName("shopSwitchStateLazy") // getter of its own: getShopSwitchState() below is the public accessor
    private val shopSwitchState: MutableStateFlow<ShopSwitchBean?> by lazy {
        // Built on first access, so the stored shop switch is read only then; after that only
        // saveShopSwitch and refreshStates change this state.
        MutableStateFlow(readShopSwitch())
    }

    @get:JvmName("debugWebLastTimeFlowLazy") // getter of its own: getDebugWebLastTimeFlow() below is the public accessor
    private val debugWebLastTimeFlow: MutableSharedFlow<Boolean> by lazy {
        MutableSharedFlow()
    }
    @get:JvmName("webTbsFlowLazy") // getter of its own: getWebTbsFlow() below is the public accessor
    private val webTbsFlow: MutableSharedFlow<Boolean> by lazy {
        MutableSharedFlow()
    }

    @get:JvmName("zbidStateLazy") // getter of its own: getZbidState() below is the public accessor
    private val zbidState: MutableStateFlow<String?> by lazy {
        // Seeded from storage on first access, with readFirstZbid supplying "0" as the default
        // when nothing was saved.
        MutableStateFlow(readFirstZbid())
    }

    fun getAuditVersionFlow(): MutableSharedFlow<Boolean> {
        return auditVersionFlow
    }

    fun getShopSwitchState(): MutableStateFlow<ShopSwitchBean?> {
        return shopSwitchState
    }
    fun getDebugWebLastTimeFlow(): MutableSharedFlow<Boolean> {
        return debugWebLastTimeFlow
    }
    fun getWebTbsFlow(): MutableSharedFlow<Boolean> {
        return webTbsFlow
    }
    fun getZbidState(): MutableStateFlow<String?> {
        return zbidState
    }

    //清空直播间 ID 与店铺开关状态
    fun refreshStates() {
        // Only the in-memory states are cleared and storage is left as is, so a new process seeds
        // them from storage again. The two launches run independently, with no fixed order between
        // them.
        CoroutineScope(Dispatchers.IO).launch {
            getZbidState().emit(null)
        }
        CoroutineScope(Dispatchers.IO).launch {
            getShopSwitchState().emit(null)
        }
    }


    fun refreshAuditVersion() {
        CoroutineScope(Dispatchers.IO).launch {
            getAuditVersionFlow().emit(SpUtils.isAuditVersion())
        }
    }

    fun refreshWebTbs() {
        CoroutineScope(Dispatchers.IO).launch {
            getWebTbsFlow().emit(SpUtils.isWebTbs())
        }
    }
    fun refreshDebugWebLastTime() {
        CoroutineScope(Dispatchers.IO).launch {
            getDebugWebLastTimeFlow().emit(SpUtils.isDebugWebLastTime())
        }
    }

    //将店铺作为一条直播间记录保存到当前用户的列表首位
    fun addShopToLiveList(data: ShopSwitchBean) {
        // Without a user id nothing is read or stored.
        if (SpUtils.vzId.isNotEmpty()) {
            val json = CookieUtils.getString("live_${SpUtils.vzId}", "")
            val liveList = try {
                json.run {
                    try {
                        JsonUtils.gson().fromJson<ArrayList<LiveItemBean>>(
                            this,
                            object : TypeToken<ArrayList<LiveItemBean>>() {}.type
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } ?: ArrayList()
            } catch (e: Exception) {
                ArrayList<LiveItemBean>()
            }
            try {
                //先去除旧的
                val shouldRemoveList = ArrayList<LiveItemBean>()
                // Every entry with the shop's id is removed, so the shop ends up once and at the
                // front. For example, [A, B, C] with a shop whose id is B becomes [new B, A, C].
                liveList.forEach { item ->
                    if (item.id == data.id) {
                        shouldRemoveList.add(item)
                    }
                }
                liveList.removeAll(shouldRemoveList)
                //添加
                val item = LiveItemBean(
                    id = data.id,
                    name = data.name,
                    userPic = data.logoImg
                )
                liveList.add(0, item) //添加到首位
            } catch (e: Exception) {

            }
            // This runs even if the edit above threw, saving the list as far as the edit got.
            CookieUtils.putString("live_${SpUtils.vzId}", JsonUtils.toJson(liveList))
        }
    }


    fun getLiveList(): MutableList<LiveItemBean> {
        Logger.log("====VzanSPUtils.getVZid()==" + SpUtils.vzId)

        // Unlike addShopToLiveList, the id is not checked here, so an empty vzId reads the key
        // "live_".
        val json = CookieUtils.getString("live_${SpUtils.vzId}", "")
        // Any parse failure yields an empty list rather than an exception.
        return try {
            val liveList = json
                .run {
                    try {
                        JsonUtils.gson().fromJson<ArrayList<LiveItemBean>>(
                            this,
                            object : TypeToken<ArrayList<LiveItemBean>>() {}.type
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } ?: ArrayList()
            liveList
        } catch (e: Exception) {
            ArrayList<LiveItemBean>()
        }
    }

    fun saveShopSwitch(data: ShopSwitchBean?) {
        // Storage is written synchronously, while the flow update is emitted later on IO.
        CookieUtils.putString("ShopSwitch", JsonUtils.toJson(data))
        CoroutineScope(Dispatchers.IO).launch {
            getShopSwitchState().emit(data)
        }
    }

    fun readShopSwitch():ShopSwitchBean? {
        val json = CookieUtils.getString("ShopSwitch", "")
        // A failed or null parse gives a default ShopSwitchBean, so the result is never null
        // despite the nullable return type.
        val shopSwitch = try {
            json.run {
                try {
                    JsonUtils.gson().fromJson<ShopSwitchBean>(
                        this,
                        object : TypeToken<ShopSwitchBean>() {}.type
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } ?: ShopSwitchBean()
        } catch (e: Exception) {
            ShopSwitchBean()
        }
        return shopSwitch
    }

    fun saveFirstZbid(mZbid: String?) {
        // A null id is stored as an empty string while the flow receives null, so the stored and
        // emitted values differ.
        CookieUtils.putString("KEY_FIRST_ZBID", mZbid ?: "")
        CoroutineScope(Dispatchers.IO).launch {
            getZbidState().emit(mZbid)
        }
    }

    fun readFirstZbid():String? {
        val zbid = CookieUtils.getString("KEY_FIRST_ZBID", "0")
        return zbid
    }
}
