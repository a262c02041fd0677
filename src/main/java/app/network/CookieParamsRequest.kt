/*
 * Wraps the switchAccount call on AppManager.api. The caller's map is converted by
 * HttpParamsUtils.getHttpParams, the call is awaited, and its response is returned as is. Any
 * exception other than CancellationException goes to this file's private errorResponse, which
 * builds a BaseResponse<CookieBean> holding a code and message. Callers therefore inspect the
 * response instead of catching errors.
 */
package app.network

import kotlin.coroutines.cancellation.CancellationException
import android.net.ParseException
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.RequestResponseCode
import com.norvovia.utils.HttpParamsUtils
import retrofit2.HttpException
import com.google.gson.JsonParseException
import org.json.JSONException
import com.google.gson.stream.MalformedJsonException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

suspend fun cookieParamsRequest(map: HashMap<String, String>) = try {
    AppManager.api.switchAccount(HttpParamsUtils.getHttpParams(map))
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    // Kotlin infers the function's return type from both branches, and the explicit type argument
    // fixes the failure branch as BaseResponse<CookieBean>.
    errorResponse<CookieBean>(e)
}

private fun <T> errorResponse(e: Exception): BaseResponse<T> {
    val responseCode: String
    val responseMsg: String?
    e.run {
        when (this) {
            is JsonParseException -> {
                // This branch and the next two all produce the same ERROR_PARSE pair, so a caller
                // cannot tell a Gson, org.json or android.net parse failure apart.
                responseCode = RequestResponseCode.ERROR_PARSE
                responseMsg = RequestResponseCode.ERROR_PARSE_MSG
            }
            is JSONException, is ParseException -> {
                //json解析异常
                responseCode = RequestResponseCode.ERROR_PARSE
                responseMsg = RequestResponseCode.ERROR_PARSE_MSG
            }
            is MalformedJsonException -> {
                //解析返回数据异常
                responseCode = RequestResponseCode.ERROR_PARSE
                responseMsg = RequestResponseCode.ERROR_PARSE_MSG
            }
            is ConnectException -> {
                responseCode = RequestResponseCode.ERROR_CONNECT
                responseMsg = RequestResponseCode.ERROR_CONNECT_MSG
            }
            is SocketTimeoutException -> {
                //链接超时
                responseCode = RequestResponseCode.ERROR_SOCKET_TIMEOUT
                responseMsg = RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG
            }
            is UnknownHostException ->{
                responseCode = RequestResponseCode.ERROR_UNKNOWN_HOST
                responseMsg = RequestResponseCode.ERROR_UNKNOWN_HOST_MSG
            }
            is SocketException -> {
                responseCode = RequestResponseCode.ERROR_SOCKET
                responseMsg = RequestResponseCode.ERROR_SOCKET_MSG
            }
            is SSLException -> {
                responseCode = RequestResponseCode.ERROR_SSL
                responseMsg = RequestResponseCode.ERROR_SSL_MSG
            }
            is IOException -> {
                responseCode = RequestResponseCode.ERROR_IO
                responseMsg = RequestResponseCode.ERROR_IO_MSG
            }
            is HttpException ->{
                responseCode = code().toString()
                // Retrofit's HttpException extends RuntimeException, not IOException, so it still
                // matches here after the IOException branch. For a 500 reply, responseCode becomes
                // "500".
                responseMsg = this.toString()
            }
            else -> {
                responseCode = RequestResponseCode.ERROR_UNKNOWN
                responseMsg = message
            }
        }
    }
    // The false flag and the nulls in the third and fifth positions are the same for every error,
    // while only the code and message vary by branch.
    return BaseResponse(false, responseCode, null, responseMsg, null)
}
