/*
 * Provides the networking layer. The launchNetWorkUI extensions start main-thread coroutines in a
 * ViewModel's or lifecycle owner's scope. requestResponse runs a call on the IO dispatcher and
 * turns any exception into a failed BaseResponse. NetWorkHttpManager lazily builds one shared
 * Retrofit instance and hands out services through create. Requests marked with the Base-Url
 * header are sent to the WeChat base URL by an interceptor that runs before the header and
 * response-code interceptors.
 */
package com.vellevik.lib_base.network

import android.net.ParseException
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.core.MainApplication
import app.cydalix.SpUtils
import app.cydalix.ToastUtils
import interceptor.HeaderInterceptor
import interceptor.ResponseCodeInterceptor
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit
import retrofit2.HttpException
import com.google.gson.JsonParseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import com.google.gson.stream.MalformedJsonException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * The job lives in viewModelScope, so it is cancelled when the ViewModel is cleared. requestCall
 * must be crossinline because it runs inside the launch lambda.
 */
inline fun ViewModel.launchNetWorkUI(crossinline requestCall: suspend CoroutineScope.() -> Unit) {
    viewModelScope.launch(Dispatchers.Main) { requestCall() }
}

/**
 * lifecycleScope cancels the job when this owner's lifecycle is destroyed. The Fragment overload
 * uses the fragment's own lifecycle, not its view lifecycle.
 */
inline fun FragmentActivity.launchNetWorkUI(crossinline requestCall: suspend CoroutineScope.() -> Unit) {
    lifecycleScope.launch(Dispatchers.Main) {
        requestCall()
    }
}

inline fun Fragment.launchNetWorkUI(crossinline requestCall: suspend CoroutineScope.() -> Unit) {
    lifecycleScope.launch(Dispatchers.Main) {
        requestCall()
    }
}


/**
 * Runs the request on the IO dispatcher and turns any thrown exception into a failed
 * [BaseResponse] carrying an error code and message.
 */
suspend inline fun <T> requestResponse(crossinline requestCall: suspend CoroutineScope.() -> BaseResponse<T>): BaseResponse<T> {
    // withContext suspends the caller and resumes it on the caller's dispatcher, so a block
    // started by launchNetWorkUI gets the result back on the main thread.
    return withContext(Dispatchers.IO) {
        try {
            // Only thrown exceptions become failed responses (an empty body throws too).
            requestCall.invoke(this)
        } catch (e: Exception) {
            // Branch order matters because these types overlap. ConnectException is a
            // SocketException, and MalformedJsonException and every network type here are
            // IOExceptions. The first match wins, so a refused connection gives ERROR_CONNECT, not
            // ERROR_SOCKET or ERROR_IO.
            when (e) {
                is JsonParseException, is JSONException, is ParseException, is MalformedJsonException -> {
                    BaseResponse(
                        false,
                        code = RequestResponseCode.ERROR_PARSE,
                        msg = RequestResponseCode.ERROR_PARSE_MSG
                    )
                }
                is ConnectException -> {
                    BaseResponse(
                        false,
                        code = RequestResponseCode.ERROR_CONNECT,
                        msg = RequestResponseCode.ERROR_CONNECT_MSG
                    )
                }
                is SSLException -> {
                    BaseResponse(
                        false,
                        code = RequestResponseCode.ERROR_SSL,
                        msg = RequestResponseCode.ERROR_SSL_MSG
                    )
                }
                is SocketException -> {
                    BaseResponse(
                        false,
                        code = RequestResponseCode.ERROR_SOCKET,
                        msg = RequestResponseCode.ERROR_SOCKET_MSG
                    )
                }
                is SocketTimeoutException -> {
                    BaseResponse(
                        false,
                        code = RequestResponseCode.ERROR_SOCKET_TIMEOUT,
                        msg = RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG
                    )
                }
                is UnknownHostException -> {
                    BaseResponse(
                        false,
                        code = RequestResponseCode.ERROR_UNKNOWN_HOST,
                        msg = RequestResponseCode.ERROR_UNKNOWN_HOST_MSG
                    )
                }
                is IOException -> {
                    BaseResponse(
                        false,
                        code = RequestResponseCode.ERROR_IO,
                        msg = RequestResponseCode.ERROR_IO_MSG
                    )
                }
                is HttpException -> {
                    // The HTTP status becomes the code, so a 404 gives code "404" with the
                    // exception's text as msg.
                    BaseResponse(
                        response = false,
                        code = e.code().toString(),
                        msg = e.toString()
                    )
                }
                else -> {
                    // msg can be null here, because Throwable.message is nullable.
                    BaseResponse(
                        response = false,
                        code = RequestResponseCode.ERROR_UNKNOWN,
                        msg = e.message
                    )
                }
            }
        }
    }
}

/**
 * 网络请求管理：一个 OkHttp + Retrofit(Gson) 客户端，Base URL 取自应用配置 api_base_url；
 * 带 [WX_API] 请求头的接口改发往 wx_api_base_url（微信 OAuth）。
 */
object NetWorkHttpManager {

    /**
     * The interceptor below checks only whether this header is present. Its value is never read.
     */
    private const val BASE_URL_HEADER = "Base-Url"

    /** 接口注解 @Headers(WX_API)：请求发往微信接口地址 */
    const val WX_API = "$BASE_URL_HEADER: wx"

    /**
     * The client is built on the first create call, so the provider and listener registration
     * below also happen then, once.
     */
    private val retrofit: Retrofit by lazy {
        // The token is read each time the lambda runs. A null or empty token yields null instead
        // of an Authorization map.
        HeaderInterceptor.setHeaderProvider {
            SpUtils.getToken()?.takeIf { it.isNotEmpty() }?.let { mapOf("Authorization" to "Bearer $it") }
        }
        // Each message the listener receives is shown as a toast. Its first argument is ignored.
        ResponseCodeInterceptor.setListener { _, msg -> ToastUtils.show(msg) }
        val config = MainApplication.config
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                // Requests without the marker pass unchanged to the next interceptors.
                if (request.header(BASE_URL_HEADER) == null) return@addInterceptor chain.proceed(request)
                val apiBase = config.apiBaseUrl.toHttpUrl()
                // This strips the API base path, leaving the relative path. For example, base path
                // "/api/" and request path "/api/sns/token" give "sns/token". A path that doesn't
                // start with the base path is kept whole.
                val path = request.url.encodedPath.removePrefix(apiBase.encodedPath)
                // Trailing slashes are trimmed from the WeChat base and exactly one slash is added
                // before the path. The original encoded query is copied over as is.
                val url = (config.wxApiBaseUrl.trimEnd('/') + "/" + path).toHttpUrl().newBuilder()
                    .encodedQuery(request.url.encodedQuery).build()
                // The marker header is removed before sending. HeaderInterceptor and
                // ResponseCodeInterceptor, added after this interceptor, see the rewritten URL.
                chain.proceed(request.newBuilder().url(url).removeHeader(BASE_URL_HEADER).build())
            }
            .addInterceptor(HeaderInterceptor())
            .addInterceptor(ResponseCodeInterceptor())
            .build()
        // Scalars is registered before Gson, so String and primitive bodies use Scalars and all
        // other types fall through to Gson.
        Retrofit.Builder()
            .baseUrl(config.apiBaseUrl)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * The first call triggers the lazy client setup above.
     */
    fun <T> create(service: Class<T>): T = retrofit.create(service)
}
