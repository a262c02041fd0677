/*
 * Converts the caller's map with HttpParamsUtils.getHttpParams and sends it to wxBindPhoneLogin on
 * AppManager.api, returning whatever that call yields. A failure, other than a cancellation, is
 * classified by this file's private errorResponse through a type-ordered when. Only the code and
 * message of the resulting response are filled. No state is shared between calls, because each
 * invocation builds its own parameters and result.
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

/**
 * Same shape as cookieParamsRequest but calls cookieByMap; exceptions never escape and come back
 * as a failed BaseResponse.
 * A cancellation is rethrown.
 */
suspend fun cookieMapRequest(map: HashMap<String, String>) = try {
    // getHttpParams runs inside the try, so an exception thrown while transforming the map is
    // mapped by the same handler as a network failure.
    AppManager.api.wxBindPhoneLogin(HttpParamsUtils.getHttpParams(map))
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    errorResponse<CookieBean>(e)
}

/**
 * As a private top-level function, this copy is visible only in this file, so it can share its
 * name with the versions in the other request files. Both vals must be assigned in every when
 * branch, and the else branch ensures the compiler sees them as definitely assigned.
 */
private fun <T> errorResponse(e: Exception): BaseResponse<T> {
    val responseCode: String
    val responseMsg: String?
    e.run {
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
                responseCode = RequestResponseCode.ERROR_IO
                responseMsg = RequestResponseCode.ERROR_IO_MSG
            }
            is HttpException ->{
                responseCode = code().toString()
                // Uses toString() rather than message, so the text is whatever HttpException
                // renders.
                responseMsg = this.toString()
            }
            else -> {
                responseCode = RequestResponseCode.ERROR_UNKNOWN
                // message can be null, for example for an exception thrown with no detail text,
                // which is why responseMsg is declared String?.
                responseMsg = message
            }
        }
    }
    return BaseResponse(false, responseCode, null, responseMsg, null)
}
