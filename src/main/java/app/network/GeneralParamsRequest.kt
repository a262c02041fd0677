/*
 * Fetches the message settings by passing the caller's map through
 * HttpParamsUtils.getGeneralParams to getMsgSetting. It returns the server's
 * BaseResponse<MsgSettingBean> as-is, or a failure response whose code and message depend on the
 * exception type.
 */
package app.network

import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException
import app.network.AppManager
import android.net.ParseException
import com.vellevik.lib_base.bean.MsgSettingBean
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
 * Never throws an Exception to the caller. Each failure maps to a BaseResponse with false, null
 * data and a code string picked by exception type.
 * A cancellation is rethrown.
 */
suspend fun generalParamsRequest(params:HashMap<String,String>):BaseResponse<MsgSettingBean>{
    return try {
        // This uses getGeneralParams, not the getHttpParams helper used for switchAccount. Any
        // exception it throws is mapped here as well.
        AppManager.api.getMsgSetting(HttpParamsUtils.getGeneralParams(params))
    }catch (e:CancellationException){
        // The generic catch would otherwise swallow coroutine cancellation, because
        // CancellationException is a RuntimeException.
        throw e
    }catch (e:Exception){
        // Order matters because several of these types are subclasses of others. For example,
        // ConnectException must stay above SocketException, and every IOException subtype must
        // stay above the IOException branch.
        when (e) {
            is JsonParseException, is JSONException, is ParseException, is MalformedJsonException -> {
                BaseResponse(false, RequestResponseCode.ERROR_PARSE, null, RequestResponseCode.ERROR_PARSE_MSG,null)
            }
            is ConnectException -> {
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_CONNECT,
                    null,
                    RequestResponseCode.ERROR_CONNECT_MSG,null
                )
            }
            is javax.net.ssl.SSLException -> {
                // SSLException is an IOException subtype, so it has to stay above the IOException
                // branch to keep its own code.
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
                // This catches any IOException not matched above, such as a stream closed
                // mid-read.
                BaseResponse(
                    false,
                    RequestResponseCode.ERROR_IO,
                    null,
                    RequestResponseCode.ERROR_IO_MSG,null
                )
            }
            is HttpException-> {
                // An HTTP 500 reply becomes code "500", and the message is the exception's string
                // form. The final else uses e.message, which can be null.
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
