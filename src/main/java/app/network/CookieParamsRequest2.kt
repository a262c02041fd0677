/*
 * Calls the switchAccount endpoint with the caller's map after HttpParamsUtils.getHttpParams has
 * converted it, and passes the server's BaseResponse<CookieBean> straight back on success. On
 * failure, a when expression sorts the exception by type and builds a failure response from the
 * matching RequestResponseCode constants.
 */
package app.network

import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException
import app.network.AppManager
import android.net.ParseException
import com.vellevik.lib_base.bean.CookieBean
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.RequestResponseCode
import com.norvovia.utils.HttpParamsUtils
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import com.google.gson.JsonParseException
import org.json.JSONException
import com.google.gson.stream.MalformedJsonException

/**
 * Never throws an Exception to the caller. Every failure becomes a BaseResponse with false, null
 * data and a code string chosen by exception type, so callers must check the flag rather than
 * catch.
 * A cancellation is rethrown.
 */
suspend fun cookieParamsRequest2(params:HashMap<String,String>): BaseResponse<CookieBean>{
    return try {

            // Exceptions thrown while the parameters are being built are caught by the same
            // handlers as network failures.
            AppManager.api.switchAccount(HttpParamsUtils.getHttpParams(params))
    }catch (e:CancellationException){
        // CancellationException extends Exception, so without this rethrow the broad catch below
        // would turn a cancelled coroutine into an ordinary error response.
        throw e
    }catch (e:Exception){
        when (e) {
            is JsonParseException, is JSONException, is ParseException, is MalformedJsonException -> {
                // Branches are tested top to bottom and the first match wins.
                // MalformedJsonException is an IOException, so this branch must stay above the
                // IOException branch or bad JSON would be reported as an I/O error.
                BaseResponse(false, RequestResponseCode.ERROR_PARSE, null, RequestResponseCode.ERROR_PARSE_MSG,null)
            }
            is ConnectException -> {
                // ConnectException extends SocketException, so it has to come before that branch
                // to get its own code.
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_CONNECT,
                    null,
                    RequestResponseCode.ERROR_CONNECT_MSG,null
                )
            }
            is javax.net.ssl.SSLException -> {
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_SSL,
                    null,
                    RequestResponseCode.ERROR_SSL_MSG,null
                )
            }
            is SocketException -> {
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_SOCKET,
                    null,
                    RequestResponseCode.ERROR_SOCKET_MSG,null
                )
            }
            is SocketTimeoutException -> {
                // SocketTimeoutException is not a SocketException subtype, but it is an
                // IOException, so it must stay above the IOException branch.
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_SOCKET_TIMEOUT,
                    null,
                    RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG,null
                )
            }
            is UnknownHostException -> {
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_UNKNOWN_HOST,
                    null,
                    RequestResponseCode.ERROR_UNKNOWN_HOST_MSG,null
                )
            }
            is IOException -> {
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_IO,
                    null,
                    RequestResponseCode.ERROR_IO_MSG,null
                )
            }
            is HttpException -> {
                // HttpException is not an IOException, so it is never caught by the branch above.
                // Its status becomes the code, so a 404 reply gives the code "404". Anything else
                // falls through to the last branch, whose message may be null.
                BaseResponse(
                    false,
                    e.code().toString(),
                    null,
                    e.toString(),null
                )
            }
            else -> BaseResponse(
                false,
                RequestResponseCode.ERROR_UNKNOWN,
                null,
                e.message,null
            )
        }
    }

}
