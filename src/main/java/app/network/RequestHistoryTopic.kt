/*
 * Turns the given map into request parameters with HttpParamsUtils, sends them through
 * AppManager.api.recognizeTopic, and returns that BaseResponse on success. An Exception from
 * either step reaches the same when, which maps its type to a RequestResponseCode code and
 * message. That code and message go into a BaseResponse whose first argument is false and whose
 * third and fifth arguments are null. Both steps run in order inside one try, and nothing is
 * shared between calls.
 */
package app.network

import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException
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
import java.util.HashMap
import javax.net.ssl.SSLException
import com.google.gson.JsonParseException
import org.json.JSONException
import com.google.gson.stream.MalformedJsonException

/**
 * kotlin协程实现网络请求，异常时返回带对应错误码的BaseResponse
 */
suspend fun requestHistoryTopic(
    map: HashMap<String, String>,
): BaseResponse<HistoryTopicBean> {
    return try {
        // The conversion runs inside try, so a failure while turning the map into request
        // parameters is reported as a failed response rather than thrown.
        // A cancellation is rethrown.
        val httpParams = HttpParamsUtils.getHttpParams(map)
        // This line runs only if the conversion returned without throwing. Whatever BaseResponse
        // the API yields, successful or not, is returned as is.
        AppManager.api.recognizeTopic(httpParams)
    } catch (e: CancellationException) {
        // This catch is kept above the broad one because CancellationException derives from
        // IllegalStateException. Without it, a cancelled request would fall to the else branch and
        // be returned as an ordinary ERROR_UNKNOWN response.
        throw e
    } catch (e: Exception) {
        // The first matching branch wins, so specific types come before their supertypes. A
        // ConnectException is also a SocketException, and Gson's MalformedJsonException is also an
        // IOException, so each would be misreported if the SocketException or IOException branch
        // moved up. The else branch uses e.message, which can be null, so the message may be
        // missing.
        when (e) {
            // 响应数据解析异常
            is JsonParseException, is JSONException, is ParseException, is MalformedJsonException ->
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_PARSE,
                    null,
                    RequestResponseCode.ERROR_PARSE_MSG,
                    null
                )
            // 网络连接异常
            is ConnectException -> BaseResponse(
                false,
                RequestResponseCode.ERROR_CONNECT,
                null,
                RequestResponseCode.ERROR_CONNECT_MSG,
                null
            )
            // SSL异常
            is SSLException ->
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_SSL,
                    null,
                    RequestResponseCode.ERROR_SSL_MSG,
                    null
                )
            // socket异常
            is SocketException ->
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_SOCKET,
                    null,
                    RequestResponseCode.ERROR_SOCKET_MSG,
                    null
                )
            is SocketTimeoutException ->
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_SOCKET_TIMEOUT,
                    null,
                    RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG,
                    null
                )
            is UnknownHostException ->
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_UNKNOWN_HOST,
                    null,
                    RequestResponseCode.ERROR_UNKNOWN_HOST_MSG,
                    null
                )
            // 网络请求IO异常
            is IOException ->
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_IO,
                    null,
                    RequestResponseCode.ERROR_IO_MSG,
                    null
                )
            // 使用异常自带的错误码
            is HttpException ->
                BaseResponse(
                    false,
                    e.code().toString(),
                    null,
                    e.toString(),
                    null
                )
            // 其他异常
            else ->
                BaseResponse(false, RequestResponseCode.ERROR_UNKNOWN, null, e.message, null)
        }
    }
}
