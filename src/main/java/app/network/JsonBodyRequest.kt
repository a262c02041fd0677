/*
 * Saves the message settings by posting a caller-built JSON string to saveMsgSetting. It returns
 * the server's BaseResponse<MsgSettingBean>, or a failure response chosen by exception type.
 */
package app.network

import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException
import app.network.AppManager
import android.net.ParseException
import com.vellevik.lib_base.bean.MsgSettingBean
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.RequestResponseCode
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import com.google.gson.JsonParseException
import org.json.JSONException
import com.google.gson.stream.MalformedJsonException

/**
 * Failures are returned as a BaseResponse with false and null data instead of being thrown.
 * A cancellation is rethrown.
 */
suspend fun jsonBodyRequest(json:String):BaseResponse<MsgSettingBean>{
    return try {
        // The string is sent as the body as-is. It is not parsed or checked here, so malformed
        // JSON reaches the server.
        AppManager.api.saveMsgSetting(json)


    }catch (e:CancellationException){
        // This catch must come before the Exception catch. CancellationException is an Exception,
        // so reordering the two would stop cancellation from reaching the coroutine.
        throw e
    }catch (e:Exception){
        when (e) {
            is JsonParseException, is JSONException, is ParseException, is MalformedJsonException -> {
                // If the server's reply cannot be parsed into the response type, this branch
                // catches the error. It precedes IOException because MalformedJsonException
                // subclasses IOException.
                BaseResponse(false, RequestResponseCode.ERROR_PARSE, null, RequestResponseCode.ERROR_PARSE_MSG,null)
            }
            is ConnectException -> {
                // ConnectException must be checked before SocketException, which is its parent
                // type.
                BaseResponse(false, RequestResponseCode.ERROR_CONNECT, null, RequestResponseCode.ERROR_CONNECT_MSG,null)
            }
            is javax.net.ssl.SSLException -> {
                BaseResponse(false, RequestResponseCode.ERROR_SSL, null, RequestResponseCode.ERROR_SSL_MSG,null)
            }
            is SocketException -> {
                BaseResponse(false, RequestResponseCode.ERROR_SOCKET, null, RequestResponseCode.ERROR_SOCKET_MSG,null)
            }
            is SocketTimeoutException -> {
                BaseResponse(false, RequestResponseCode.ERROR_SOCKET_TIMEOUT, null, RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG,null)
            }
            is UnknownHostException -> {
                BaseResponse(false, RequestResponseCode.ERROR_UNKNOWN_HOST, null, RequestResponseCode.ERROR_UNKNOWN_HOST_MSG,null)
            }
            is IOException -> {
                BaseResponse(false, RequestResponseCode.ERROR_IO, null, RequestResponseCode.ERROR_IO_MSG,null)
            }
            is HttpException -> {
                // Here the code is the numeric HTTP status as text, unlike the fixed constants
                // used in the other branches. The else branch passes e.message, which may be null.
                BaseResponse(false, e.code().toString(), null, e.toString(),null)
            }
            else -> BaseResponse(false, RequestResponseCode.ERROR_UNKNOWN, null, e.message,null)
        }


    }
}
