/*
 * Fetches a SinkConfigInfoUrlBean by calling AppManager.api.getSinkConfig with the built params
 * and the caller's path, returning a BaseResponse in all cases. A thrown exception is classified
 * by type into a RequestResponseCode constant and message, so callers need to look only at the
 * response's code.
 */
package app.network

import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException
import android.net.ParseException
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.RequestResponseCode
import com.norvovia.uploadtool.SinkConfigInfoUrlBean
import com.norvovia.utils.HttpParamsUtils
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import com.google.gson.JsonParseException
import org.json.JSONException
import com.google.gson.stream.MalformedJsonException

/**
 * 获取 SinkConfigInfoUrlBean 配置信息
 */
suspend fun sinkConfigRequest(
    path: String,
    params: HashMap<String, String>
): BaseResponse<SinkConfigInfoUrlBean> {
    // Never throws an Exception to the caller. Any failure, whether from building the params or
    // from the request for this path, becomes a BaseResponse with success false and no data.
    // A cancellation is rethrown.
    return try {
        // Note the argument order: the params built by HttpParamsUtils.getHttpParams come first,
        // then path. Path is passed without any check here. A successful BaseResponse is returned
        // as the API gave it.
        AppManager.api.getSinkConfig(HttpParamsUtils.getHttpParams(params), path)
    } catch (ex: CancellationException) {
        // This clause is placed before the Exception catch because CancellationException is itself
        // an Exception subclass on the JVM. Dropping it would let the broad catch swallow
        // cancellation and return a failure response.
        throw ex
    } catch (ex: Exception) {
        // Branches are checked top to bottom and the first match is used. For example, a
        // ConnectException never reaches the SocketException branch, and a MalformedJsonException
        // never reaches the IOException branch. For a retrofit HttpException with status 403, the
        // code is "403" and the message is ex.toString(). Any other exception gets ERROR_UNKNOWN
        // with ex.message, which can be null.
        when (ex) {
            is JsonParseException ->//解析数据异常
                BaseResponse(false, RequestResponseCode.ERROR_PARSE, null, RequestResponseCode.ERROR_PARSE_MSG, null)

            is MalformedJsonException ->//解析数据异常
                BaseResponse(false, RequestResponseCode.ERROR_PARSE, null, RequestResponseCode.ERROR_PARSE_MSG, null)

            is ParseException, is JSONException ->//解析数据异常
                BaseResponse(false, RequestResponseCode.ERROR_PARSE, null, RequestResponseCode.ERROR_PARSE_MSG, null)

            is ConnectException ->//网络异常引起连接失败
                BaseResponse(false, RequestResponseCode.ERROR_CONNECT, null, RequestResponseCode.ERROR_CONNECT_MSG, null)

            is SSLException ->//建立SSL连接出错
                BaseResponse(false, RequestResponseCode.ERROR_SSL, null, RequestResponseCode.ERROR_SSL_MSG, null)

            is SocketException ->//Socket异常
                BaseResponse(false, RequestResponseCode.ERROR_SOCKET, null, RequestResponseCode.ERROR_SOCKET_MSG, null)

            is SocketTimeoutException ->//Socket read timed out
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_SOCKET_TIMEOUT,
                    null,
                    RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG,
                    null
                )

            is UnknownHostException ->//连接失败，未知主机名
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_UNKNOWN_HOST,
                    null,
                    RequestResponseCode.ERROR_UNKNOWN_HOST_MSG,
                    null
                )

            is IOException ->//网络IO异常
                BaseResponse(false, RequestResponseCode.ERROR_IO, null, RequestResponseCode.ERROR_IO_MSG, null)

            is HttpException ->//请求异常，返回其错误码
                BaseResponse(false, "${ex.code()}", null, ex.toString(), null)

            else ->//其它异常
                BaseResponse(false, RequestResponseCode.ERROR_UNKNOWN, null, ex.message, null)
        }
    }
}
