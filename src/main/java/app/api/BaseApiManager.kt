/*
 * Fetches the user profile through a lazily created request service on the IO dispatcher. Every
 * Exception the call throws becomes a failed BaseResponse instead of reaching the caller. That
 * response holds false, an error code and a message, with null in the other two slots. The code
 * and message depend on which branch of the when matches first.
 */
package app.api

import retrofit2.HttpException
import android.net.ParseException
import app.network.RequestServers
import com.vellevik.lib_base.bean.UserInfo
import com.vellevik.lib_base.network.BaseResponse
import com.vellevik.lib_base.network.NetWorkHttpManager
import com.vellevik.lib_base.network.RequestResponseCode
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

object BaseApiManager {
    /**
     * The lazy delegate builds the service on first access, not when the object loads, and then
     * reuses that same instance for every call.
     */
    private val api: Lazy<RequestServers> = lazy { createApi() }

    private fun createApi() =
        NetWorkHttpManager.create(RequestServers::class.java)

    private val service
        get() = api.value


    /**
     * 获取用户信息
     */
    suspend fun fetchUserInfo(): BaseResponse<UserInfo> {
        // The network call runs on Dispatchers.IO, so callers may suspend on this from the main
        // thread.
        return withContext(Dispatchers.IO) {
            try {
                service.getUserInfo()
            } catch (e: Exception) {
                // Branch order matters because several of these types are subclasses of others.
                // Each exception is reported under the first branch it matches.
                when (e) {
                    is JsonParseException,
                    is JSONException,
                    is ParseException,
                    is MalformedJsonException,
                        -> {
                        // MalformedJsonException is an IOException subclass, so it has to be
                        // listed here, ahead of the IOException branch, to be reported as a parse
                        // error rather than an I/O error.
                        BaseResponse(
                            false,
                            RequestResponseCode.ERROR_PARSE,
                            null,
                            RequestResponseCode.ERROR_PARSE_MSG,
                            null,
                        )
                    }

                    is ConnectException -> {
                        // ConnectException extends SocketException, so this branch must come
                        // before the SocketException branch to keep its own code.
                        BaseResponse(
                            false,
                            RequestResponseCode.ERROR_CONNECT,
                            null,
                            RequestResponseCode.ERROR_CONNECT_MSG,
                            null,
                        )
                    }

                    is SSLException -> {
                        BaseResponse(
                            false,
                            RequestResponseCode.ERROR_SSL,
                            null,
                            RequestResponseCode.ERROR_SSL_MSG,
                            null,
                        )
                    }

                    is SocketException -> {
                        // Catches the socket failures that the ConnectException branch above did
                        // not take.
                        BaseResponse(
                            false,
                            RequestResponseCode.ERROR_SOCKET,
                            null,
                            RequestResponseCode.ERROR_SOCKET_MSG,
                            null,
                        )
                    }

                    is SocketTimeoutException -> {
                        BaseResponse(
                            false,
                            RequestResponseCode.ERROR_SOCKET_TIMEOUT,
                            null,
                            RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG,
                            null,
                        )
                    }

                    is UnknownHostException -> {
                        // UnknownHostException extends IOException, so it needs its own branch
                        // above the generic IO branch.
                        BaseResponse(
                            false,
                            RequestResponseCode.ERROR_UNKNOWN_HOST,
                            null,
                            RequestResponseCode.ERROR_UNKNOWN_HOST_MSG,
                            null,
                        )
                    }

                    is IOException -> {
                        // Catches the I/O failures, such as timeouts of other kinds or dropped
                        // streams, that no earlier branch matched.
                        BaseResponse(
                            false,
                            RequestResponseCode.ERROR_IO,
                            null,
                            RequestResponseCode.ERROR_IO_MSG,
                            null,
                        )
                    }

                    is HttpException -> {
                        // Code and message come from the exception's own code() value and toString()
                        // instead of a fixed code.
                        BaseResponse(
                            false,
                            e.code().toString(),
                            null,
                            e.toString(),
                            null,
                        )
                    }

                    else -> {
                        // The message here is the exception's own message, which can be null.
                        BaseResponse(
                            false,
                            RequestResponseCode.ERROR_UNKNOWN,
                            null,
                            e.message,
                            null,
                        )
                    }
                }
            }
        }
    }
}
