package com.vellevik.lib_base.network

import android.net.ParseException
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import F7.r_2
import k3.p_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import s3.e
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

inline fun ViewModel.launchNetWorkUI(crossinline requestCall: suspend CoroutineScope.() -> Unit) {
    // Launched on the main dispatcher and tied to viewModelScope, so the request is cancelled when
    // the ViewModel is cleared.
    viewModelScope.launch(Dispatchers.Main) { requestCall() }
}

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
suspend inline fun <T> requestResponse(crossinline requestCall: suspend CoroutineScope.() -> BaseResponse<T>?): BaseResponse<T>? {
    // The request runs on the IO dispatcher, and the caller resumes on its own dispatcher with the
    // result.
    return withContext(Dispatchers.IO) {
        try {
            // A null returned by requestCall is passed through as is; only thrown exceptions
            // become failed responses.
            requestCall.invoke(this)
        } catch (e: Exception) {
            // Branches match in order, so a subclass must come before its parent: ConnectException
            // is a SocketException, and SSLException, UnknownHostException and
            // SocketTimeoutException are all IOExceptions.
            when (e) {
                is p_2, is JSONException, is ParseException, is e -> {
                    BaseResponse(
                        false,
                        code = "1002",
                        msg = RequestResponseCode.ERROR_PARSE_MSG
                    )
                }
                is ConnectException -> {
                    BaseResponse(
                        false,
                        code = "1001",
                        msg = RequestResponseCode.ERROR_CONNECT_MSG
                    )
                }
                is SSLException -> {
                    BaseResponse(
                        false,
                        code = "1004",
                        msg = RequestResponseCode.ERROR_SSL_MSG
                    )
                }
                is SocketException -> {
                    BaseResponse(
                        false,
                        code = "1005",
                        msg = RequestResponseCode.ERROR_SOCKET_MSG
                    )
                }
                is SocketTimeoutException -> {
                    BaseResponse(
                        false,
                        code = "1006",
                        msg = RequestResponseCode.ERROR_SOCKET_TIMEOUT_MSG
                    )
                }
                is UnknownHostException -> {
                    BaseResponse(
                        false,
                        code = "1007",
                        msg = RequestResponseCode.ERROR_UNKNOWN_HOST_MSG
                    )
                }
                is IOException -> {
                    // This catch-all for IOException must stay below the more specific I/O
                    // branches, or they would never be reached.
                    BaseResponse(
                        false,
                        code = "1003",
                        msg = RequestResponseCode.ERROR_IO_MSG
                    )
                }
                is r_2 -> {
                    BaseResponse(
                        response = false,
                        code = e.a().toString(),
                        msg = e.toString()
                    )
                }
                else -> {
                    // e.message can be null, so msg may be null here.
                    BaseResponse(
                        response = false,
                        code = "1000",
                        msg = e.message
                    )
                }
            }
        }
    }
}
