/*
 * Declares the Retrofit endpoints for short-play features: watch-record upload, unlock reporting,
 * sign-in info, points submission and config, reward ids, recipient names, and short-play lists
 * and details. Every method is a suspend call returning the server's BaseResponse wrapper, so
 * callers run it from a coroutine and read the payload from that wrapper. GET endpoints pass their
 * parameters as a query map. The points call sends a form-encoded field map, and the records and
 * unlock calls send their bean as the request body.
 */
package api

import com.vellevik.lib_base.network.BaseResponse
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import vzan.live.chuan_shan_jia.bean.QuavomexPointsConfigBean
import vzan.live.chuan_shan_jia.bean.QuavomexReportUnlockData
import vzan.live.chuan_shan_jia.bean.QuavomexSignBean
import vzan.live.chuan_shan_jia.bean.ShortPlayListBean
import vzan.live.chuan_shan_jia.bean.UpdateRecordsBean

/**
 * 短剧（穿山甲）相关接口
 */
interface QuavomexApi {

    @POST("quavomex/records")
    suspend fun uploadRecords(@Body bean: UpdateRecordsBean): BaseResponse<Any>

    @POST("quavomex/unlock")
    suspend fun reportUnlock(@Body data: QuavomexReportUnlockData): BaseResponse<Any>

    @GET("quavomex/sign")
    suspend fun getSignInfo(): BaseResponse<QuavomexSignBean>

    /**
     * FieldMap needs FormUrlEncoded; each map entry becomes one form field.
     */
    @FormUrlEncoded
    @POST("quavomex/points")
    suspend fun submitPoints(@FieldMap map: Map<String, String>): BaseResponse<Any>

    @GET("quavomex/rewards")
    suspend fun getRewardIds(): BaseResponse<ArrayList<Long>>

    @GET("quavomex/points/config")
    suspend fun getPointsConfig(@QueryMap map: Map<String, String>): BaseResponse<QuavomexPointsConfigBean>

    /** 领取积分的用户；zbId 可为空 */
    @GET("quavomex/names")
    suspend fun getNameList(@QueryMap map: Map<String, String?>): BaseResponse<ArrayList<String>?>

    /**
     * The list and detail calls share ShortPlayListBean as their payload type.
     */
    @GET("quavomex/plays")
    suspend fun getShortPlayList(@QueryMap map: Map<String, String>): BaseResponse<ShortPlayListBean>

    @GET("quavomex/play")
    suspend fun getShortPlayDetail(@QueryMap map: Map<String, String>): BaseResponse<ShortPlayListBean>
}
