/*
 * Adds headers from a replaceable provider function to each outgoing OkHttp request. The provider
 * lives in the companion object, so one setHeaderProvider call affects every instance. It is
 * invoked once per request. A null result leaves the request unchanged.
 */
package interceptor

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {
    companion object {
        private var headerProvider: () -> Map<String, String>? = { getDefaultHeaders() }

        private fun getDefaultHeaders(): Map<String, String>? {
            //获取请求头的地方
            return null
        }

        fun setHeaderProvider(provider: () -> Map<String, String>?) {
            headerProvider = provider
        }

        fun getHeaders(): Map<String, String>? {
            return headerProvider.invoke()
        }
    }


    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        //添加header
        getHeaders()?.forEach {
            // header() replaces any existing value with the same name rather than appending a
            // second one.
            request.header(it.key, it.value)
        }
        return chain.proceed(request.build())
    }
}
