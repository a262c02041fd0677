/*
 * Asks isNewLogin on AppManager.api, sending the general parameters built from an empty map, and
 * hands back its response. When that call throws, the catch order routes everything except
 * cancellation to this file's private errorResponse. That function's when picks the first matching
 * exception type and assigns a code and message, which end up in a BaseResponse<IsNewLoginBean>
 * that carries no payload.
 */
package app.network

import kotlin.coroutines.cancellation.CancellationException
import android.net.ParseException
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.RequestResponseCode
import com.norvovia.bean.IsNewLoginBean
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

/**
 * Any exception from the call becomes a failed BaseResponse instead of propagating, so callers
 * always receive a response object.
 * A cancellation is rethrown.
 */
suspend fun newLoginRequest() = try {
    // A new empty map is created on each call, so the request carries only what getGeneralParams
    // itself adds.
    AppManager.api.isNewLogin(HttpParamsUtils.getGeneralParams(hashMapOf<String, String>()))
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    errorResponse<IsNewLoginBean>(e)
}

private fun <T> errorResponse(e: Exception): BaseResponse<T> {
    val responseCode: String
    val responseMsg: String?
    e.run {
        // e.run makes the exception the receiver, so code() in the HttpException branch and
        // message in the else branch are read from it. Smart casts give each branch its specific
        // exception type.
        when (this) {
            is JsonParseException -> {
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
                // Catches I/O failures not matched by an earlier branch, such as an EOFException,
                // which is an IOException subclass.
                responseCode = RequestResponseCode.ERROR_IO
                responseMsg = RequestResponseCode.ERROR_IO_MSG
            }
            is HttpException ->{
                responseCode = code().toString()
                responseMsg = this.toString()
            }
            else -> {
                responseCode = RequestResponseCode.ERROR_UNKNOWN
                // For IllegalArgumentException("x"), this gives ERROR_UNKNOWN with message "x".
                // When the exception has no message, the response message is null.
                responseMsg = this.message
            }
        }
    }
    return BaseResponse(false, responseCode, null, responseMsg, null)
}
