/*
 * Declares the backend's Retrofit endpoints: topic recognition and lists, live rooms and shop
 * switch, domain and log-sink lookup, several login flows that each return a CookieBean, user info
 * and token refresh, message and broadcast settings, and version checks. Every method is a suspend
 * function. Backend calls return the BaseResponse wrapper, while the two WeChat OAuth calls return
 * WeChat's own beans, which carry errcode and errmsg in the body. The WX_API header marks those
 * two requests. Paths are relative and resolve against the base URL of the Retrofit instance that
 * creates this interface.
 */
package app.network

import com.norvovia.bean.BroadcastReminderSwitchBean
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.bean.IsNewLoginBean
import com.norvovia.bean.LoginInfoEntity
import com.norvovia.bean.NewUserBean
import com.norvovia.bean.UpdateVersionEntity
import com.norvovia.bean.WxAccessTokenBean
import com.norvovia.bean.WxTokenBean
import com.norvovia.uploadtool.SinkConfigInfoUrlBean
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.bean.LiveItemBean
import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.bean.ShopSwitchBean
import com.vellevik.lib_base.bean.UserInfo
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.NetWorkHttpManager.WX_API
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * 应用后端接口（路径相对于配置 api_base_url）；微信 OAuth 的两个接口发往 wx_api_base_url
 */
interface RequestServers {

    /** 由分享口令或链接识别话题/直播间 */
    @GET("topic/recognize")
    suspend fun recognizeTopic(@QueryMap map: Map<String, String>): BaseResponse<HistoryTopicBean>

    /**
     * Uses the same payload type as recognizeTopic; the map entries are sent unchanged as query
     * parameters.
     */
    @GET("topic/guest")
    suspend fun getGuestTopic(@QueryMap map: Map<String, String>): BaseResponse<HistoryTopicBean>

    /** 推荐话题列表 */
    @GET("topic/recommend")
    suspend fun getRecommendTopics(@QueryMap map: Map<String, String>): BaseResponse<List<HistoryTopicBean>>

    /** 观看记录 */
    @GET("topic/history")
    suspend fun getViewingHistory(@QueryMap map: Map<String, String>): BaseResponse<List<HistoryTopicBean>>

    /** 最近观看的直播间 */
    @GET("live/list")
    suspend fun getLiveList(@QueryMap map: Map<String, String>): BaseResponse<List<LiveItemBean>>

    /** 直播间是否全屏 */
    @GET("live/status")
    suspend fun getLiveFullScreen(@QueryMap map: Map<String, String>): BaseResponse<Boolean>

    /** 直播间的店铺开关与商城地址 */
    @GET("shop/switch")
    suspend fun getShopSwitch(@QueryMap map: Map<String, String>): BaseResponse<ShopSwitchBean>

    /** H5 域名 */
    @GET("domain")
    suspend fun getDomain(@QueryMap map: Map<String, String>): BaseResponse<String>

    /** 日志上报地址 */
    @GET("log/sink")
    suspend fun getSinkConfig(@QueryMap map: Map<String, String>, @Query("version") version: String): BaseResponse<SinkConfigInfoUrlBean>

    @POST
    suspend fun postRequestBody(@Url url: String, @Body body: RequestBody): BaseResponse<String>

    /** 使用新登录接口还是旧接口 */
    @GET("login/config")
    suspend fun isNewLogin(@QueryMap map: Map<String, String>): BaseResponse<IsNewLoginBean>

    /** 发送短信验证码 */
    @FormUrlEncoded
    @POST("sms/send")
    suspend fun sendSmsCode(@FieldMap map: Map<String, String>): BaseResponse<String>

    /** 发送账号验证码（新接口） */
    @FormUrlEncoded
    @POST("sms/account")
    suspend fun sendAccountVerifyCode(@FieldMap map: Map<String, String>): BaseResponse<Any>

    /** 短信验证码登录（新接口） */
    @FormUrlEncoded
    @POST("login/session")
    suspend fun sessionLogin(@FieldMap map: Map<String, String>): BaseResponse<CookieBean>

    /** 短信验证码登录（旧接口） */
    @FormUrlEncoded
    @POST("login/sms")
    suspend fun smsLogin(@FieldMap map: Map<String, String>): BaseResponse<CookieBean>

    /** 微信新用户绑定手机号登录 */
    @FormUrlEncoded
    @POST("login/wechat/bind")
    suspend fun wxBindPhoneLogin(@FieldMap map: Map<String, String>): BaseResponse<CookieBean>

    /** 一键登录 token 换 Cookie */
    @FormUrlEncoded
    @POST("login/token")
    suspend fun loginWithToken(@Field("loginToken") token: String): BaseResponse<CookieBean>

    /** 微信授权 code 换 Cookie */
    @FormUrlEncoded
    @POST("login/wechat/code")
    suspend fun getCookieByWxCode(@Field("code") code: String): BaseResponse<CookieBean>

    /** 按 cookieVal 切换账号 */
    @FormUrlEncoded
    @POST("login/switch")
    suspend fun switchAccount(@FieldMap map: Map<String, String>): BaseResponse<CookieBean>

    /** 微信用户是否为新用户 */
    @FormUrlEncoded
    @POST("user/new")
    suspend fun getNewUser(@FieldMap map: Map<String, String>): BaseResponse<NewUserBean>

    /**
     * Takes no arguments, so which user is returned depends on request state such as the cookie
     * obtained from one of the login calls.
     */
    @GET("user/info")
    suspend fun getUserInfo(): BaseResponse<UserInfo>

    /** 刷新 token */
    @GET("user/token")
    suspend fun getWxToken(@QueryMap map: Map<String, String>): BaseResponse<WxTokenBean>

    /**
     * Reads message settings; saveMsgSetting posts to the same path, and bindLiveRoom returns the
     * same MsgSettingBean shape.
     */
    @GET("msg/setting")
    suspend fun getMsgSetting(@QueryMap map: Map<String, String>): BaseResponse<MsgSettingBean>

    /** 保存消息设置（JSON） */
    @POST("msg/setting")
    suspend fun saveMsgSetting(@Body setting: String): BaseResponse<MsgSettingBean>

    /** 扫码绑定直播间，返回该用户的消息设置 */
    @FormUrlEncoded
    @POST("msg/setting/bind")
    suspend fun bindLiveRoom(@FieldMap map: Map<String, String>): BaseResponse<MsgSettingBean>

    /**
     * appBroadcastReminderSwitch is nullable, so a missing field reads as null rather than false.
     */
    @GET("msg/broadcast/switch")
    suspend fun getBroadcastSwitch(@QueryMap map: Map<String, String>): BaseResponse<BroadcastReminderSwitchBean>

    /**
     * Both upgradeStatus and detail in the result are nullable and need checks before use.
     */
    @GET("version/check")
    suspend fun upgradeVersion(@QueryMap map: Map<String, String>): BaseResponse<UpdateVersionEntity>

    /** 微信：code 换 access_token */
    @Headers(WX_API)
    @GET("sns/oauth2/access_token")
    suspend fun getWxAccessToken(@QueryMap map: Map<String, String>): WxAccessTokenBean

    /** 微信：用户信息 */
    @Headers(WX_API)
    @GET("sns/userinfo")
    suspend fun getWxUserInfo(@QueryMap map: Map<String, String>): LoginInfoEntity
}
