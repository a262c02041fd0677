/*
 * Wraps each call of the QuavomexApi interface in a suspend function that moves the work to
 * Dispatchers.IO and turns any thrown Exception into a failed BaseResponse instead of letting it
 * reach the caller. All wrappers share one lazily created QuavomexApi obtained through getApi(),
 * which NetWorkHttpManager.create builds on first use. On failure, errorResponse picks a code and
 * message from RequestResponseCode by exception type and leaves the data slot null. On success,
 * the API's own response is returned unchanged, so callers must inspect the returned BaseResponse
 * rather than catch exceptions.
 */
package api

import android.net.ParseException

import app.cydalix.LiveRoomNotificationUtils

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.NetWorkHttpManager
import com.vellevik.lib_base.network.RequestResponseCode

import retrofit2.HttpException

import com.google.gson.JsonParseException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONException

import com.google.gson.stream.MalformedJsonException

import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import vzan.live.chuan_shan_jia.bean.QuavomexPointsConfigBean
import vzan.live.chuan_shan_jia.bean.QuavomexReportUnlockData
import vzan.live.chuan_shan_jia.bean.QuavomexSignBean
import vzan.live.chuan_shan_jia.bean.ShortPlayListBean
import vzan.live.chuan_shan_jia.bean.UpdateRecordsBean

/**
 * 穿山甲 api 请求管理类
 */
object QuavomexManager {

    /**
     * Kotlin's default lazy is synchronized, so every thread shares one QuavomexApi instance,
     * created on the first getApi() call.
     */
    private val apiLazy = lazy { createApi() }

    fun getApi(): QuavomexApi {
        // Reading value runs createApi only on the first call; every later call returns that same
        // instance.
        return apiLazy.value
    }

    private fun createApi(): QuavomexApi {

        return NetWorkHttpManager.create(QuavomexApi::class.java)
    }

    /**
     * 上报记录
     */
    suspend fun uploadRecords(bean: UpdateRecordsBean): BaseResponse<Any> = withContext(Dispatchers.IO) {
        // Whatever the API call throws, whether a network failure, an HTTP error or bad JSON, is
        // handed to errorResponse, so this function returns a response rather than throwing an
        // Exception.
        try {
            return@withContext getApi().uploadRecords(bean)
        } catch (e: Exception) {
            return@withContext errorResponse(e)
        }

    }

    /**
     * 短剧内激励解锁上报
     */
    suspend fun reportUnlock(data: QuavomexReportUnlockData): BaseResponse<Any> = withContext(Dispatchers.IO) {
        try {
            return@withContext getApi().reportUnlock(data)
        } catch (e: Exception) {
            return@withContext errorResponse(e)
        }

    }

    /**
     * 获取积分签到信息接口
     */
    suspend fun getSignInfo(): BaseResponse<QuavomexSignBean> = withContext(Dispatchers.IO) {
        try {
            return@withContext getApi().getSignInfo()
        } catch (e: Exception) {
            return@withContext errorResponse(e)
        }

    }

    /**
     * 提交积分接口
     */
    suspend fun submitPoints(parMap: Map<String, String>): BaseResponse<Any> = withContext(Dispatchers.IO) {
        try {
            // The parameter map is passed to the API unchanged; its keys and values are not
            // checked here.
            return@withContext getApi().submitPoints(parMap)
        } catch (e: Exception) {
            return@withContext errorResponse(e)
        }
    }

    /**
     * 获取积分接口
     */
    suspend fun getRewardIds(): BaseResponse<ArrayList<Long>> = withContext(Dispatchers.IO) {
        try {
            return@withContext getApi().getRewardIds()
        } catch (e: Exception) {
            return@withContext errorResponse(e)
        }
    }

    /**
     * 获取积分比配置
     */
    suspend fun getPointsConfig(map: MutableMap<String, String>): BaseResponse<QuavomexPointsConfigBean> = withContext(Dispatchers.IO) {
        try {
            return@withContext getApi().getPointsConfig(map)
        } catch (e: Exception) {
            return@withContext errorResponse(e)
        }
    }

    /**
     * 获取积分领取用户列表接口
     */
    suspend fun getNameList(names: String): BaseResponse<ArrayList<String>?> = withContext(Dispatchers.IO) {
        try {
            // The map is built inside the try, so an exception thrown while reading the zbId also
            // becomes an error response.
            val map = hashMapOf(
                "zbId" to LiveRoomNotificationUtils.readFirstZbid(),
                "names" to names
            )
            return@withContext getApi().getNameList(map)
        } catch (e: Exception) {
            return@withContext errorResponse(e)
        }

    }

    /**
     * 获取小程序短剧列表
     */
    suspend fun getShortPlayList(map:MutableMap<String, String>): BaseResponse<ShortPlayListBean> = withContext(Dispatchers.IO) {
        try {
            return@withContext getApi().getShortPlayList(map)
        } catch (e: Exception) {
            return@withContext errorResponse(e)
        }

    }

    /**
     * 获取短剧必要参数
     */
    suspend fun getShortPlayDetail(map: MutableMap<String, String>): BaseResponse<ShortPlayListBean> = withContext(Dispatchers.IO) {
        try {
            return@withContext getApi().getShortPlayDetail(map)
        } catch (e: Exception) {
            return@withContext errorResponse(e)
        }

    }

    /**
     * 所有错误错误处理
     */
    private fun <T> errorResponse(e:Exception):BaseResponse<T> {
        // The when takes the first matching branch, so subclasses must come before their
        // superclasses. For example, ConnectException extends SocketException, so it gets
        // ERROR_CONNECT rather than ERROR_SOCKET. SSLException, UnknownHostException and
        // MalformedJsonException all extend IOException, so moving the IOException branch above
        // them would report each of them as ERROR_IO.
        when (e) {
            is JsonParseException, is JSONException, is ParseException -> {
                // Parse failures and MalformedJsonException both map to "1002", so callers cannot tell
                // them apart by code.
                return BaseResponse(false, RequestResponseCode.ERROR_PARSE, null, RequestResponseCode.ERROR_PARSE_MSG, null)
            }
            is MalformedJsonException -> {
                // Gson's MalformedJsonException extends IOException, so this branch must stay
                // above the IOException one to be reported as a parse error.
                return BaseResponse(false, RequestResponseCode.ERROR_PARSE, null, RequestResponseCode.ERROR_PARSE_MSG, null)
            }
            is ConnectException -> {
                return BaseResponse(false, RequestResponseCode.ERROR_CONNECT, null, RequestResponseCode.ERROR_CONNECT_MSG, null)
            }
            is SSLException -> {
                return BaseResponse(false, RequestResponseCode.ERROR_SSL, null, RequestResponseCode.ERROR_SSL_MSG, null)
            }
            is SocketException -> {
                return BaseResponse(false, RequestResponseCode.ERROR_SOCKET, null, RequestResponseCode.ERROR_SOCKET_MSG, null)
            }
            is SocketTimeoutException -> {
                // SocketTimeoutException extends InterruptedIOException, not SocketException, so
                // the SocketException branch above never takes it.
                return BaseResponse(false, RequestResponseCode.ERROR_SOCKET_TIMEOUT, null, RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG, null)
            }
            is UnknownHostException -> {
                return BaseResponse(false, RequestResponseCode.ERROR_UNKNOWN_HOST, null, RequestResponseCode.ERROR_UNKNOWN_HOST_MSG, null)
            }
            is IOException -> {
                // Catches any IOException that none of the more specific branches above matched.
                return BaseResponse(false, RequestResponseCode.ERROR_IO, null, RequestResponseCode.ERROR_IO_MSG, null)
            }
            is HttpException -> {
                // Retrofit's HttpException is not an IOException, so it reaches this branch. The
                // HTTP status becomes the code as text, so a 404 reply gives "404", and the
                // exception's string form becomes the message.
                return BaseResponse(false, e.code().toString(), null, e.toString(), null)
            }
            else -> {
                // The message of an unmatched exception can be null, in which case the response
                // carries no message text.
                return BaseResponse(false, RequestResponseCode.ERROR_UNKNOWN, null, e.message, null)
            }
        }
    }
}
