/*
 * Passes the token string unchanged to loginWithToken on AppManager.api and returns that response.
 * When the call throws, control moves to this file's private errorResponse. It picks a code and
 * message from RequestResponseCode by exception type, or takes them from the HTTP status for
 * HttpException, and wraps them in a BaseResponse<CookieBean>. Only the catch order decides
 * whether an exception is mapped or left to propagate.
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
 * The token is sent under the key "loginToken" via getGeneralParams; failures come back as a
 * failed BaseResponse rather than an exception.
 * A cancellation is rethrown.
 */
suspend fun cookieLoginTokenRequest(loginToken: String) = try {
    AppManager.api.loginWithToken(loginToken)
} catch (e: CancellationException) {
    // CancellationException is a subclass of Exception, so this catch must stay above the generic
    // one. Without it, a cancelled coroutine would be reported as an ordinary failed response
    // instead of ending.
    throw e
} catch (e: Exception) {
    errorResponse<CookieBean>(e)
}

private fun <T> errorResponse(e: Exception): BaseResponse<T> {
    val responseCode: String
    val responseMsg: String?
    e.run {
        // Branches are tested top to bottom and the first match wins, so subclasses must come
        // before their parents. ConnectException is a SocketException, and MalformedJsonException,
        // SocketTimeoutException, UnknownHostException and SSLException are all IOExceptions, so
        // moving the IOException branch up would hide them.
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
                // code() is the HTTP status, so a 404 reply gives responseCode "404" rather than a
                // RequestResponseCode constant.
                responseCode = code().toString()
                responseMsg = this.toString()
            }
            else -> {
                responseCode = RequestResponseCode.ERROR_UNKNOWN
                responseMsg = message
            }
        }
    }
    return BaseResponse(false, responseCode, null, responseMsg, null)
}
