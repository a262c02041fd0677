/*
 * Fetches the recently watched rooms for the saved encryId and adds each one to the local live
 * list.
 */
package common

import android.content.Context
import app.cydalix.LiveRoomNotificationUtils
import app.cydalix.SpUtils
import app.network.liveItemsRequest
import com.vellevik.lib_base.bean.ShopSwitchBean

/**
 * 把服务端记录的最近观看直播间并入当前用户的本机列表（服务端的第一个在最前）
 */
object LiveListLoader {
    suspend fun load(context: Context) {
        val response = liveItemsRequest(hashMapOf("cookieVal" to SpUtils.getEncryId()))
        // A failed request changes nothing, and a null list adds nothing.
        if (!response.isSuccess) return
        response.data.orEmpty().asReversed().forEach {
            // Rooms are added from last to first. Only id, name and picture are copied.
            LiveRoomNotificationUtils.addShopToLiveList(ShopSwitchBean(id = it.id, name = it.name, logoImg = it.userPic))
        }
    }
}
