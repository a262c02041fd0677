/*
 * Posts a prepared OkHttp RequestBody to the given url through postRequestBody and returns the
 * reply as a BaseResponse<String>. Failures are classified by exception type into failure
 * responses, following the same order of checks as the other request helpers.
 */
package app.network

import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException
import app.network.AppManager
import android.net.ParseException
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.RequestResponseCode
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import com.google.gson.JsonParseException
import okhttp3.RequestBody
import org.json.JSONException
import com.google.gson.stream.MalformedJsonException

/**
 * The url is passed to postBody unchanged. Failures come back as a BaseResponse with false and
 * null data instead of being thrown.
 * A cancellation is rethrown.
 */
suspend fun stringBodyRequest(url: String, body: RequestBody):BaseResponse<String>{
    return try {
        // The body is used once by this call. Callers must not expect to reuse a one-shot
        // RequestBody after it returns.
        AppManager.api.postRequestBody(url,body)
    }catch (e:CancellationException){
        // Rethrowing keeps structured cancellation working, because the broad catch below would
        // otherwise also catch CancellationException.
        throw e
    }catch (e:Exception){
        // First match wins. Subclasses such as ConnectException and MalformedJsonException must
        // stay above their parent branches.
        when(e){
            is JsonParseException, is JSONException, is ParseException, is MalformedJsonException -> {
                BaseResponse(false, RequestResponseCode.ERROR_PARSE, null, RequestResponseCode.ERROR_PARSE_MSG,null)
            }
            is ConnectException->{
                BaseResponse(false, RequestResponseCode.ERROR_CONNECT, null, RequestResponseCode.ERROR_CONNECT_MSG,null)
            }
            is javax.net.ssl.SSLException -> {
                BaseResponse(false, RequestResponseCode.ERROR_SSL, null, RequestResponseCode.ERROR_SSL_MSG,null)
            }
            is SocketException -> {
                BaseResponse(false, RequestResponseCode.ERROR_SOCKET, null, RequestResponseCode.ERROR_SOCKET_MSG,null)
            }
            is SocketTimeoutException-> {
                // SocketTimeoutException derives from InterruptedIOException, not SocketException.
                // It is placed after the socket branch but must stay above the IOException branch.
                BaseResponse(false, RequestResponseCode.ERROR_SOCKET_TIMEOUT, null, RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG,null)

            }
            is UnknownHostException-> {
                BaseResponse(false, RequestResponseCode.ERROR_UNKNOWN_HOST, null, RequestResponseCode.ERROR_UNKNOWN_HOST_MSG,null)

            }
            is IOException -> {
                BaseResponse(false, RequestResponseCode.ERROR_IO, null, RequestResponseCode.ERROR_IO_MSG,null)
            }
            is HttpException-> {
                // A 401 reply becomes code "401". Unmatched exceptions fall to else, whose message
                // may be null.
                BaseResponse(false, e.code().toString(), null, e.toString(),null)
            }
            else ->BaseResponse(false, RequestResponseCode.ERROR_UNKNOWN, null, e.message,null)
        }


    }
}
