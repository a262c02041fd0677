/*
 * Fetches a BaseResponse<WxTokenBean> from AppManager.api.getWxToken. It converts any Exception
 * that is not a cancellation into an unsuccessful BaseResponse, taking the code and message from
 * RequestResponseCode, or from the HTTP status for an HttpException. Unlike the helpers that run
 * their map through HttpParamsUtils, this one passes params straight to the API, so the caller
 * must supply every key the endpoint needs. Branches follow the class hierarchy: a
 * SocketTimeoutException is an IOException, so moving the IOException branch first would report it
 * as ERROR_IO.
 */
package app.network

import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException

import android.net.ParseException

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.RequestResponseCode
import com.norvovia.bean.WxTokenBean

import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import org.json.JSONException

/**
 * Accepts any read-only Map, not only a HashMap. On failure the first argument is false, the
 * second and fourth carry the code and message, and the third and fifth are null. The else branch
 * passes e.message, which can be null.
 */
suspend fun wxTokenRequest(params: Map<String, String>): BaseResponse<WxTokenBean> =
    try {
        // The params map reaches getWxToken unchanged, and a successful reply is returned exactly
        // as the API produced it.
        AppManager.api.getWxToken(params)
    } catch (e: CancellationException) {
        // This is rethrown before the catch-all because CancellationException extends Exception.
        // Catching it would let a cancelled caller keep running with a failure response.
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
