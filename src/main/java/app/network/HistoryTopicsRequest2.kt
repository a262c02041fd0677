package app.network

import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException

import android.net.ParseException

import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.RequestResponseCode
import com.norvovia.bean.HistoryTopicBean
import com.norvovia.utils.HttpParamsUtils

import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import org.json.JSONException

/**
 * Never throws an Exception subclass: every failure returns an unsuccessful response with a code
 * string and a message, and data stays null. Non-Exception throwables still propagate. Branch
 * order matters. ConnectException extends SocketException, so it must come first or it would get
 * 1005. SSL, timeout and unknown-host exceptions all extend IOException, so they must come before
 * the generic 1003 branch.
 * A cancellation is rethrown.
 */
suspend fun historyTopicsRequest2(params: HashMap<String, String>): BaseResponse<List<HistoryTopicBean>> =
    try {
        // The map goes through HttpParamsUtils.getHttpParams before the call. HttpException
        // keeps its own numeric code as the code string. Anything unmatched gets 1000 with
        // e.message, which may be null.
        AppManager.api.getRecommendTopics(HttpParamsUtils.getHttpParams(params))
    } catch (e: CancellationException) {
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
