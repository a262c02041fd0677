/*
 * Builds the list of recently watched live rooms. It fetches the list from the server using the
 * stored encrypted id, merges it with the list kept locally by LiveRoomNotificationUtils, and
 * emits the result on liveListChannel. On failure it emits the local list alone and shows the
 * server message.
 */
package com.norvovia.viewmodel

import androidx.lifecycle.viewModelScope
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.ToastUtils
import app.cydalix.SpUtils
import app.network.AppManager
import com.vellevik.lib_base.base.BaseViewModel
import com.vellevik.lib_base.bean.LiveItemBean
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow

import java.util.HashMap

class ShopLiveSwitchViewModel : BaseViewModel() {
    /**
     * As a shared flow with no replay, the list reaches only collectors that are active at the
     * moment of emission.
     */
    val liveListChannel: MutableSharedFlow<List<LiveItemBean>> by lazy { createChannel()}


    fun createChannel(): MutableSharedFlow<List<LiveItemBean>> {
        return MutableSharedFlow()
    }

     fun loadRecentWatchedLiveRooms() {
        showLoading()
        viewModelScope.launch {

            val map = HashMap<String, String>()
            map["cookieVal"] = SpUtils.getEncryId()
            val baseBean = AppManager.fetchLiveItems(map)
            hideLoading()

            if (baseBean.isSuccess) {
                // The server data is read as a nullable list of LiveItemBean.
                val serverLiveItems = baseBean.dataObj as List<LiveItemBean>?
                val localLiveItems = LiveRoomNotificationUtils.getLiveList()



                val combinedLiveItems: List<LiveItemBean> = mergeLiveItems(serverLiveItems, localLiveItems)
                liveListChannel.emit(combinedLiveItems)
            }else{
                liveListChannel.emit(LiveRoomNotificationUtils.getLiveList())
                ToastUtils.showMessage(baseBean.msg)
            }
        }
    }

    // 本地列表在前，追加服务器中 id 不在本地列表里的项
    private fun mergeLiveItems(serverItems: List<LiveItemBean>?, localItems: List<LiveItemBean>): List<LiveItemBean> {
        // A null or empty server list returns the local list as it is.
        return if (!serverItems.isNullOrEmpty()) {
            val localIds: Set<String> = localItems.mapNotNull { it.id }.toSet()
            // For example, local ids a and b with server items b and c give a, b, c. Server items
            // with a null id never match a local id, so they are always appended.
            val newServerItems = serverItems.filter { it.id !in localIds }
            ArrayList<LiveItemBean>().apply {
                addAll (localItems)
                addAll (newServerItems)
            }
        } else {
            localItems
        }
    }



}
