/*
 * Exposes each backend endpoint as a suspend function over one service proxy that
 * NetWorkHttpManager.create builds from RequestServers. Most methods take a parameter map, pass it
 * through HttpParamsUtils.getHttpParams, and call the matching RequestServers method inside
 * requestResponse, so callers get a BaseResponse instead of an exception. A few methods forward
 * their arguments unchanged, and two WeChat calls skip requestResponse and return the bean
 * directly. The lazy proxy is the only shared state, so no method relies on another having run
 * first.
 */
package app.network

import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.LiveItemBean
import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.bean.ShopSwitchBean
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.NetWorkHttpManager
import com.vellevik.lib_base.network.requestResponse
import com.norvovia.bean.BroadcastReminderSwitchBean
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.bean.IsNewLoginBean
import com.norvovia.bean.LoginInfoEntity
import com.norvovia.bean.NewUserBean
import com.norvovia.bean.WxAccessTokenBean
import com.norvovia.bean.WxTokenBean
import com.norvovia.uploadtool.SinkConfigInfoUrlBean
import com.norvovia.utils.HttpParamsUtils
import okhttp3.RequestBody

// requestResponse runs the call on the IO dispatcher and turns network and parse failures into an error BaseResponse
object AppManager {

    /**
     * Kotlin's default lazy is synchronized: the proxy is built once, on the first call to any
     * method or to api, and concurrent first callers all get that same instance.
     */
    private val requestServers: RequestServers by lazy { NetWorkHttpManager.create(RequestServers::class.java) }

    /** 后端接口（请求辅助函数直接调用，自行处理异常） */
    val api: RequestServers get() = requestServers

    suspend fun fetchRecognizedTopic(map: HashMap<String, String>):BaseResponse<HistoryTopicBean?>{
        return requestResponse{
            requestServers.recognizeTopic(HttpParamsUtils.getHttpParams(map))
        }
    }

    suspend fun fetchLiveItems(map: HashMap<String, String>):BaseResponse<List<LiveItemBean?>>{
        return requestResponse{
            requestServers.getLiveList(HttpParamsUtils.getHttpParams(map))
        }
    }

    /**
     * version goes to getSinkConfig as its own argument after the processed parameters, not as an
     * entry in the map.
     */
    suspend fun fetchSinkConfig(version:String,map: HashMap<String, String>):BaseResponse<SinkConfigInfoUrlBean?>{
        return requestResponse{
            requestServers.getSinkConfig(HttpParamsUtils.getHttpParams(map), version)
        }
    }
    suspend fun fetchRecommendTopics(map: HashMap<String, String>):BaseResponse<List<HistoryTopicBean>>{
        return requestResponse{
            requestServers.getRecommendTopics(HttpParamsUtils.getHttpParams(map))
        }
    }

    suspend fun fetchGuestTopic(map: HashMap<String, String>):BaseResponse<HistoryTopicBean?>{
        return requestResponse{
            requestServers.getGuestTopic(HttpParamsUtils.getHttpParams(map))
        }
    }
    suspend fun fetchViewingHistory(map: HashMap<String, String>):BaseResponse<List<HistoryTopicBean>>{
        return requestResponse{
            requestServers.getViewingHistory(HttpParamsUtils.getHttpParams(map))
        }
    }

    /**
     * Failures here propagate to the caller because there is no requestResponse wrapper, and the
     * result is the plain LoginInfoEntity rather than a BaseResponse.
     */
    suspend fun fetchWxUserInfo(map: Map<String, String>): LoginInfoEntity {
        return requestServers.getWxUserInfo(map)
    }
    /**
     * The map goes to getWxToken as is, without HttpParamsUtils.getHttpParams, so only the
     * caller's entries are passed; unlike fetchWxUserInfo, errors still come back as a
     * BaseResponse.
     */
    suspend fun fetchWxToken(map: Map<String, String>):BaseResponse<WxTokenBean?>{
        return requestResponse{
            requestServers.getWxToken(map)
        }
    }
    suspend fun fetchShopSwitch(map:HashMap<String, String>):BaseResponse<ShopSwitchBean?>{
        return requestResponse{
            requestServers.getShopSwitch(HttpParamsUtils.getHttpParams(map))
        }
    }
    suspend fun fetchLiveFullScreen(map:HashMap<String, String>):BaseResponse<Boolean?>{
        return requestResponse{
            requestServers.getLiveFullScreen(HttpParamsUtils.getHttpParams(map))
        }
    }
    /**
     * An empty map is processed here, so whatever parameters the request carries come from
     * HttpParamsUtils.getHttpParams alone.
     */
    suspend fun fetchIsNewLogin():BaseResponse<IsNewLoginBean?>{
        return requestResponse{
            requestServers.isNewLogin(HttpParamsUtils.getHttpParams(hashMapOf()))
        }
    }
    suspend fun fetchSessionCookie(map: HashMap<String, String>):BaseResponse<CookieBean?>{
        return requestResponse{
            requestServers.sessionLogin(HttpParamsUtils.getHttpParams(map))
        }
    }
    /**
     * Unlike fetchLoginCookie and fetchSessionCookie, the map reaches wxBindPhoneLogin
     * unprocessed, so any parameters getHttpParams would add are missing unless the caller
     * supplies them.
     */
    suspend fun fetchWxBindCookie(map:HashMap<String, String>):BaseResponse<CookieBean?>{
        return requestResponse{
            requestServers.wxBindPhoneLogin(map)
        }
    }
    /**
     * The token string is handed straight to loginWithToken; no parameter map is built.
     */
    suspend fun fetchCookieByToken(token :String):BaseResponse<CookieBean?>{
        return requestResponse{
            requestServers.loginWithToken(token)
        }
    }
    suspend fun fetchLoginCookie(map: HashMap<String, String>):BaseResponse<CookieBean?>{
        return requestResponse{
            requestServers.smsLogin(HttpParamsUtils.getHttpParams(map))
        }
    }
    /**
     * Like the other cookie methods, this returns a CookieBean inside BaseResponse, and a failure
     * shows up as an error response rather than a throw.
     */
    suspend fun fetchSwitchAccountCookie(map: HashMap<String, String>):BaseResponse<CookieBean?>{
        return requestResponse{
            requestServers.switchAccount(HttpParamsUtils.getHttpParams(map))
        }
    }

    suspend fun fetchNewUser(map: HashMap<String, String>):BaseResponse<NewUserBean?>{
        return requestResponse{
            requestServers.getNewUser(HttpParamsUtils.getHttpParams(map))
        }
    }
    /**
     * Like fetchWxUserInfo, this bypasses requestResponse; callers must catch failures themselves.
     */
    suspend fun fetchWxAccessToken(map: Map<String, String>):WxAccessTokenBean {
        // Returns the raw WxAccessTokenBean, so a network or parse failure reaches the caller as
        // an exception.
        return requestServers.getWxAccessToken(map)
    }
    /**
     * Despite the action-style name, this follows the same pattern as the fetch methods, and its
     * response is typed as MsgSettingBean.
     */
    suspend fun bindLiveRoom(map: HashMap<String, String>):BaseResponse<MsgSettingBean?>{
        return requestResponse{
            requestServers.bindLiveRoom(HttpParamsUtils.getHttpParams(map))
        }
    }
    suspend fun fetchBroadcastSwitch(map: HashMap<String, String>):BaseResponse<BroadcastReminderSwitchBean?>{
        return requestResponse{
            requestServers.getBroadcastSwitch(HttpParamsUtils.getHttpParams(map))
        }
    }

    /**
     * The response data is typed Any?, so callers can rely only on the BaseResponse status, not on
     * a particular payload.
     */
    suspend fun sendAccountVerifyCode(map: HashMap<String, String>):BaseResponse<Any?>{
        return requestResponse{
            requestServers.sendAccountVerifyCode(HttpParamsUtils.getHttpParams(map))
        }
    }

    /**
     * The string goes to getCookieByWxCode unchanged, with no call to
     * HttpParamsUtils.getHttpParams.
     */
    suspend fun fetchCookieByWxCode(str: String):BaseResponse<CookieBean?>{
        return requestResponse{
            requestServers.getCookieByWxCode(str)
        }
    }
    suspend fun sendSmsCode(map: HashMap<String, String>):BaseResponse<String?>{
        return requestResponse{
            requestServers.sendSmsCode(HttpParamsUtils.getHttpParams(map))
        }
    }
    /**
     * The result is a bare String inside the BaseResponse; callers have to interpret it
     * themselves.
     */
    suspend fun fetchDomain(map: HashMap<String, String>):BaseResponse<String?>{
        return requestResponse{
            requestServers.getDomain(HttpParamsUtils.getHttpParams(map))
        }
    }
    suspend fun fetchMsgSetting(map: HashMap<String, String>):BaseResponse<MsgSettingBean?>{
        return requestResponse{
            requestServers.getMsgSetting(HttpParamsUtils.getHttpParams(map))
        }
    }

    /**
     * Both arguments are forwarded to postRequestBody untouched, and the RequestBody is sent
     * exactly as the caller built it.
     */
    suspend fun postRequestBody(body: String, requestBody: RequestBody):BaseResponse<String?>{
        return requestResponse{
            requestServers.postRequestBody(body, requestBody)
        }
    }

    /**
     * The JSON string is sent as the body without HttpParamsUtils.getHttpParams.
     */
    suspend fun saveMsgSetting(json: String):BaseResponse<MsgSettingBean?>{
        // The failure path matches the map-based calls, because requestResponse still wraps it.
        return requestResponse{
            requestServers.saveMsgSetting(json)
        }
    }
}
