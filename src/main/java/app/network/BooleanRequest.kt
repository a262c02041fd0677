/*
 * Calls AppManager.api.getLiveFullScreen with the caller's map after HttpParamsUtils.getHttpParams
 * processes it. On success it returns the server's BaseResponse<Boolean> unchanged. Any Exception
 * other than a cancellation becomes an unsuccessful BaseResponse instead of being thrown, so
 * callers check the first argument and the code rather than wrapping the call in try/catch. The
 * when takes the first type that matches, so subclasses must sit above their parents:
 * ConnectException is a SocketException, and MalformedJsonException is an IOException.
 */
package app.network

import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException

import android.net.ParseException

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.RequestResponseCode
import com.norvovia.utils.HttpParamsUtils

import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import org.json.JSONException

/**
 * Must be called from a coroutine. Throwables that are not Exceptions, such as Errors, are not
 * caught and reach the caller. For an HttpException the code is the HTTP status as a string, so a
 * 404 reply gives "404", and the message is e.toString(). Unmatched exceptions get ERROR_UNKNOWN
 * with e.message, which may be null.
 */
suspend fun booleanRequest(params: HashMap<String, String>): BaseResponse<Boolean> =
    try {
        // When nothing throws, this call's value is the function's result, and nothing here checks
        // or rewrites it.
        AppManager.api.getLiveFullScreen(HttpParamsUtils.getHttpParams(params))
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception. Without this rethrow, the general catch
        // would turn a cancelled coroutine into an ERROR_UNKNOWN response, and the cancellation
        // would stop propagating.
        throw e
    } catch (e: Exception) {
        // Failures become an unsuccessful response carrying an error code
        when (e) {
            is JsonParseException, is JSONException, is ParseException, is MalformedJsonException -> BaseResponse(
                false,
                RequestResponseCode.ERROR_PARSE,
                null,
                RequestResponseCode.ERROR_PARSE_MSG,
                null
            )
            is ConnectException -> BaseResponse(
                false,
                RequestResponseCode.ERROR_CONNECT,
                null,
                RequestResponseCode.ERROR_CONNECT_MSG,
                null
            )
            is SSLException -> BaseResponse(
                false,
                RequestResponseCode.ERROR_SSL,
                null,
                RequestResponseCode.ERROR_SSL_MSG,
                null
            )
            is SocketException -> BaseResponse(
                false,
                RequestResponseCode.ERROR_SOCKET,
                null,
                RequestResponseCode.ERROR_SOCKET_MSG,
                null
            )
            is SocketTimeoutException -> BaseResponse(
                false,
                RequestResponseCode.ERROR_SOCKET_TIMEOUT,
                null,
                RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG,
                null
            )
            is UnknownHostException -> BaseResponse(
                false,
                RequestResponseCode.ERROR_UNKNOWN_HOST,
                null,
                RequestResponseCode.ERROR_UNKNOWN_HOST_MSG,
                null
            )
            is IOException -> BaseResponse(
                false,
                RequestResponseCode.ERROR_IO,
                null,
                RequestResponseCode.ERROR_IO_MSG,
                null
            )
            is HttpException -> BaseResponse(
                false,
                e.code().toString(),
                null,
                e.toString(),
                null
            )
            else -> BaseResponse(
                false,
                RequestResponseCode.ERROR_UNKNOWN,
                null,
                e.message,
                null
            )
        }
    }
