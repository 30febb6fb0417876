/*
 * Holds one OkHttpClient, set up once by initWith, behind a lazily created singleton, and offers
 * blocking and callback-style request helpers. initWith adds a 10 MiB response cache in the app
 * cache directory. It also adds an interceptor that attaches the stored X-Token header to requests
 * aimed at HttpApi.API_URL. get, the post overloads and request enqueue calls with an
 * AsyncHttpResponseHandler as the OkHttp callback. If building or enqueuing throws, they report a
 * failure to that handler instead. execute blocks and returns JSON or null, and
 * getUrlWithQueryString appends RequestParams for the helpers that take them.
 */
package com.galsatia.hf.http

import android.content.Context
import android.text.TextUtils

import com.galsatia.hf.utils.SPUtils

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

class HttpClient {

    /**
     * This is set only by initWith. A helper used earlier throws when it reads the field: get,
     * post and request catch that and report a failure, and execute returns null.
     */
    private lateinit var okHttpClient: OkHttpClient

    fun initWith(context: Context) {
        // The cache size is 1024 * 1024 * 10 = 10,485,760 bytes.
        val client = OkHttpClient.Builder().cache(Cache(context.cacheDir, 1024 * 1024 * 10))
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val original = chain.request()
                        // The prefix test keeps the token off requests to any other host. For
                        // example, API_URL + "dashboard" gets the header, while any URL outside
                        // that prefix passes unchanged. The token is reread from SPUtils on every
                        // request, so a newly stored token applies without rebuilding the client.
                        // An empty stored value means no header is added.
                        if (original.url()?.url() != null
                                && !TextUtils.isEmpty(original.url()!!.url().toString())
                                && original.url()!!.url().toString().startsWith(HttpApi.API_URL)) {
                            val token = SPUtils[context, SPUtils.TOKEN, ""] as String
                            if (!TextUtils.isEmpty(token)) {
                                val request = chain.request().newBuilder().addHeader("X-Token", token)
                                        .build()
                                return chain.proceed(request)
                            }
                        }
                        return chain.proceed(original)
                    }
                }).build()
        okHttpClient = client
    }

    /**
     * 内部类实现单例模式
     */
    private object Holder {
        val instance = HttpClient()
    }

    companion object {
        /**
         * Both the lazy delegate and the nested object give one shared instance created on first
         * access.
         */
        val instance: HttpClient by lazy { Holder.instance }
    }

    fun client(): OkHttpClient = okHttpClient

    fun execute(url: String, params: RequestParams?): JSONObject? {
        return try {
            val fullUrl = getUrlWithQueryString(true, url, params)
            val request = Request.Builder().url(fullUrl).build()
            val response = okHttpClient.newCall(request).execute()
            // On failure the response is closed so its connection is released. On success,
            // body().string() reads and closes the body. A body that is not JSON makes JSONObject
            // throw, and the catch below turns that into null.
            if (response != null && response.isSuccessful && response.body() != null) {
                JSONObject(response.body()!!.string())
            } else {
                response?.close()
                null
            }
        } catch (ignore: Exception) {
            null
        }
    }

    fun get(url: String, params: RequestParams?, handler: AsyncHttpResponseHandler) {
        try {
            val fullUrl = getUrlWithQueryString(true, url, params)
            val request = Request.Builder().url(fullUrl).build()
            okHttpClient.newCall(request).enqueue(handler)
        } catch (e: Exception) {
            // The handler receives these codes with empty headers and body. GET failures report
            // 404 and POST or request failures report 400, even though no server reply exists.
            handler.postFailureResult(404, arrayOf(), ByteArray(0), RuntimeException(e.message))
        }
    }

    fun post(url: String, body: RequestBody, handler: AsyncHttpResponseHandler) {
        try {
            val request = Request.Builder().url(url).post(body).build()
            okHttpClient.newCall(request).enqueue(handler)
        } catch (e: Exception) {
            handler.postFailureResult(400, arrayOf(), ByteArray(0), RuntimeException(e.message))
        }
    }

    fun post(url: String, requestParams: RequestParams?, body: RequestBody, handler: AsyncHttpResponseHandler) {
        try {
            val fullUrl = getUrlWithQueryString(true, url, requestParams)
            val request = Request.Builder().url(fullUrl).post(body).build()
            okHttpClient.newCall(request).enqueue(handler)
        } catch (e: Exception) {
            handler.postFailureResult(400, arrayOf(), ByteArray(0), RuntimeException(e.message))
        }
    }

    fun request(request: Request, handler: AsyncHttpResponseHandler) {
        try {
            okHttpClient.newCall(request).enqueue(handler)
        } catch (e: Exception) {
            handler.postFailureResult(400, arrayOf(), ByteArray(0), RuntimeException(e.message))
        }
    }

    fun getUrlWithQueryString(shouldEncodeUrl: Boolean, urlin: String?, params: RequestParams?): String? {
        var url = urlin
        if (url == null) {
            return null
        }
        if (shouldEncodeUrl) {
            url = url.replace(" ", "%20")
        }
        if (params != null) {
            // Construct the query string and trim it, in case it
            // includes any excessive white spaces.
            var paramString = params.paramString.trim { it <= ' ' }
            // Only add the query string if it isn't empty and it
            // isn't equal to '?'.
            if (paramString != "" && paramString != "?") {
                val symbol = if (url.contains("?")) "&" else "?"
                url += symbol + paramString
            }
        }
        return url
    }
}
