/*
 * Inspects successful OkHttp responses for a business status code carried in a JSON body, and
 * reports matching codes to one listener shared by all instances. The body is read fully into a
 * string and parsed with Gson as BaseResponse. Its code is checked against handledCodes, and the
 * body is then rewrapped with its original content type so later readers still receive it. Parse
 * failures only log a warning; other failures while reading are rethrown as IOException.
 */
package interceptor

import android.util.Log
import com.vellevik.lib_base.network.BaseResponse
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import com.google.gson.Gson

class ResponseCodeInterceptor : Interceptor {
    companion object {
        private const val TAG = "ResponseCodeInterceptor"

        /**
         * Stays null until setListener is called, and matching codes are silently dropped until
         * then; the last listener set wins.
         */
        private var listener: ((code: String, msg: String) -> Unit)? = null

        // 默认可以一次处理多个状态码
        private val handledCodes = listOf("404")

        fun setListener(listener: (code: String, msg: String) -> Unit) {
            this.listener = listener
        }
    }

    private fun notifyListener(code: String, msg: String) {
        listener?.invoke(code, msg)
    }

    private fun parseBaseResponse(json: String): BaseResponse<*>? {
        return try {
            Gson().fromJson(json, BaseResponse::class.java)
        } catch (e: Exception) {
            Log.w(TAG, "JSON ${"\u89e3\u6790\u5931\u8d25"}：${e.message}")
            null
        }
    }

    // 判断当前 code 是否属于你关注的状态码之一
    private fun isHandledCode(code: String?): Boolean {
        return code != null && handledCodes.contains(code)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var response = chain.proceed(chain.request())

        try {
            val responseBody = response.body
            // Non-2xx responses and bodyless responses pass through untouched and unread.
            if (responseBody != null && response.isSuccessful) {
                val contentType = responseBody.contentType()
                // string() consumes the one-shot body stream, which is why a new body is built
                // from bodyString below.
                val bodyString = responseBody.string()

                // 尝试转换为 BaseResponse
                val baseResponse = parseBaseResponse(bodyString)

                // 只要当前 code 在你关注的列表里，就触发回调
                if (baseResponse != null && isHandledCode(baseResponse.code)) {
                    Log.d(
                        TAG,
                        "检测到需要处理的业务状态码：code=${baseResponse.code}, msg=${baseResponse.msg}"
                    )
                    notifyListener(
                        baseResponse.code,
                        baseResponse.msg ?: ""
                    )
                }

                // 重新包装响应体
                val newBody = bodyString.toResponseBody(contentType)
                // Without this swap the caller would get the already-consumed body and fail when
                // reading it.
                response = response.newBuilder()
                    .body(newBody)
                    .build()
            }
        } catch (e: Exception) {
            // The body may already be consumed here, so the failure goes to the caller.
            Log.e(TAG, "${"\u89e3\u6790\u54cd\u5e94\u4f53\u5931\u8d25"}：${e.message}")
            e.printStackTrace()
            // An IOException is rethrown as is; any other exception is wrapped with the original
            // as its cause, matching the IOException that Interceptor.intercept declares.
            throw e as? IOException ?: IOException(e)
        }

        return response
    }

}
