/*
 * Sends an account verification code request with caller-given parameters through AppManager.api.
 * It returns the server's BaseResponse, or a failed BaseResponse built from the exception. invoke
 * wraps the lookup, parameter building and call in one try, rethrows cancellation, and hands every
 * other exception to errorResponse, which picks the code and message by exception type. The
 * parameter map is held by reference and read on each invoke, so changes the caller makes to it
 * before a call show up in that call.
 */
package app.network

import kotlin.coroutines.cancellation.CancellationException
import android.net.ParseException
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.RequestResponseCode
import com.norvovia.utils.HttpParamsUtils
import com.google.gson.stream.MalformedJsonException
import retrofit2.HttpException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONException
import com.google.gson.JsonParseException

/**
 * Lambda 请求：返回 [BaseResponse]<Any>
 * 统一异常处理，返回 BaseResponse 而非抛出异常
 * 协程取消照常抛出。
 */
class ObjectRequestLambda(
    private val params: HashMap<String, String>
) {
    /**
     * Every exception thrown while getting the api, building the parameters or making the call
     * becomes a failed response, so callers check the result instead of catching.
     * A cancellation is rethrown.
     */
    suspend operator fun invoke(): BaseResponse<Any?> {
        return try {
            // AppManager.api is read inside the try on each call, so a failure while obtaining it
            // is reported as a failed response rather than escaping.
            val api = AppManager.api
            val httpParams = HttpParamsUtils.getHttpParams(params)
            api.sendAccountVerifyCode(httpParams)
        } catch (e: CancellationException) {
            // This is rethrown ahead of the generic catch because CancellationException extends
            // Exception. Turning it into a response would hide the cancellation from the
            // coroutine.
            throw e
        } catch (e: Exception) {
            errorResponse<Any?>(e)
        }
    }

    /**
     * Branches are tested top to bottom and the first match wins. SocketTimeoutException and
     * UnknownHostException are IOExceptions, so they must precede the IOException branch.
     * HttpException and the parse exceptions other than MalformedJsonException are not
     * IOExceptions, so their place relative to that branch does not change the outcome.
     */
    private fun <T> errorResponse(e: Exception): BaseResponse<T?> {
        // For example, a SocketTimeoutException becomes ERROR_SOCKET_TIMEOUT with its message
        // constant. An exception outside all the listed types becomes ERROR_UNKNOWN with
        // e.message, which can be null.
        return when (e) {
            is JsonParseException, is JSONException,
            is ParseException, is MalformedJsonException ->
                BaseResponse<T?>(false, RequestResponseCode.ERROR_PARSE, null, RequestResponseCode.ERROR_PARSE_MSG, null)
            is ConnectException ->
                BaseResponse<T?>(false, RequestResponseCode.ERROR_CONNECT, null, RequestResponseCode.ERROR_CONNECT_MSG, null)
            is SSLException ->
                BaseResponse<T?>(false, RequestResponseCode.ERROR_SSL, null, RequestResponseCode.ERROR_SSL_MSG, null)
            is SocketException ->
                BaseResponse<T?>(false, RequestResponseCode.ERROR_SOCKET, null, RequestResponseCode.ERROR_SOCKET_MSG, null)
            is SocketTimeoutException ->
                BaseResponse<T?>(false, RequestResponseCode.ERROR_SOCKET_TIMEOUT, null, RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG, null)
            is UnknownHostException ->
                BaseResponse<T?>(false, RequestResponseCode.ERROR_UNKNOWN_HOST, null, RequestResponseCode.ERROR_UNKNOWN_HOST_MSG, null)
            is IOException ->
                BaseResponse<T?>(false, RequestResponseCode.ERROR_IO, null, RequestResponseCode.ERROR_IO_MSG, null)
            is HttpException ->
                BaseResponse<T?>(false, e.code().toString(), null, e.toString(), null)
            else ->
                BaseResponse<T?>(false, RequestResponseCode.ERROR_UNKNOWN, null, e.message, null)
        }
    }
}
