// Stand-in for the RxHttp 2.x class that the library generates per app (rxhttp.wrapper.param.RxHttp
// and its RxHttpNoBodyParam / RxHttpJsonParam / RxHttpJsonArrayParam): builds a request from a
// Param, sends it with OkHttp under the param's cache mode and hands the answer to a parser.
package rxhttp.wrapper.param

import com.mellabex.health.network.Api
import java.io.File
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import rxhttp.IRxHttp
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.entity.Progress
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.parse.Parser

abstract class RxHttp<P : Param, R : RxHttp<P, R>> protected constructor(val param: P) : IRxHttp {

    private var assembled = false

    @Suppress("UNCHECKED_CAST")
    private val self: R get() = this as R

    fun addHeader(key: String, value: String): R = self.also { param.addHeader(key, value) }

    fun setAssemblyEnabled(enabled: Boolean): R = self.also { param.isAssemblyEnabled = enabled }

    fun setDecoderEnabled(enabled: Boolean): R = self.also { param.isDecoderEnabled = enabled }

    fun setCacheKey(cacheKey: String): R = self.also { param.cacheKey = cacheKey }

    fun setCacheMode(cacheMode: CacheMode): R = self.also { param.cacheMode = cacheMode }

    /**
     * Completes a relative url with the default domain and applies the common parameters, once
     * even when the request is sent again (repeat).
     */
    @Synchronized
    fun buildRequest(): Request {
        if (!assembled) {
            assembled = true
            if (!param.url.startsWith("http://") && !param.url.startsWith("https://")) {
                param.url = Api.Url.BASE_URL.trimEnd('/') + "/" + param.url.trimStart('/')
            }
            if (param.isAssemblyEnabled) RxHttpPlugins.onParamAssembly?.invoke(param)
        }
        return param.buildRequest()
    }

    override suspend fun <T> execute(parser: Parser<T>): T = withContext(Dispatchers.IO) {
        val request = buildRequest()
        val response = when (param.cacheMode ?: RxHttpPlugins.cacheMode) {
            // The whole body is read into memory here even without caching, while RxHttp hands the
            // live network response to the parser.
            CacheMode.ONLY_NETWORK -> readFully(send(request))
            CacheMode.ONLY_CACHE -> fromCache(request) ?: throw IOException("No cached answer for ${param.cacheKey}")
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE -> {
                val call = RxHttpPlugins.getOkHttpClient().newCall(request)
                try {
                    readFully(send(call)).also { if (it.isSuccessful) toCache(it) }
                } catch (e: IOException) {
                    if (call.isCanceled()) throw e
                    fromCache(request) ?: throw e
                }
            }
        }
        if (!response.isSuccessful) throw HttpStatusCodeException(response)
        val decoder = RxHttpPlugins.resultDecoder
        parser.onParse(
            if (param.isDecoderEnabled && decoder != null) {
                val body = response.body
                response.newBuilder().body(decoder(body!!.string()).toResponseBody(body.contentType())).build()
            } else response
        )
    }

    override suspend fun download(
        destPath: String,
        context: CoroutineContext?,
        progress: (suspend (Progress) -> Unit)?
    ): String = withContext(Dispatchers.IO) {
        send(buildRequest()).use { response ->
            if (!response.isSuccessful) throw HttpStatusCodeException(response)
            val body = response.body!!
            val total = body.contentLength()
            val file = File(destPath)
            file.parentFile?.mkdirs()
            var current = 0L
            var lastPercent = -1
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        current += count
                        val percent = if (total > 0) (current * 100 / total).toInt() else 0
                        if (progress != null && percent != lastPercent) {
                            lastPercent = percent
                            val p = Progress(percent, current, total)
                            if (context != null) withContext(context) { progress(p) } else progress(p)
                        }
                    }
                }
            }
            destPath
        }
    }

    private suspend fun send(request: Request): Response = send(RxHttpPlugins.getOkHttpClient().newCall(request))

    private suspend fun send(call: Call): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                continuation.resume(response)
            }

            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }
        })
    }

    /** The body is read into memory so that it can be stored and read again. */
    private fun readFully(response: Response): Response = response.use {
        val body = it.body
        val bytes = body?.bytes() ?: ByteArray(0)
        it.newBuilder().body(bytes.toResponseBody(body?.contentType())).build()
    }

    private fun toCache(response: Response) {
        val bytes = response.peekBody(Long.MAX_VALUE).bytes()
        RxHttpPlugins.getCache().put(param.cacheKey, bytes)
    }

    private fun fromCache(request: Request): Response? {
        val bytes = RxHttpPlugins.getCache().get(param.cacheKey) ?: return null
        // Only the body is stored, so a cached answer has no headers or content type and always
        // reads as 200. RxHttp's cache also keeps the original status line and headers.
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(200)
            .message("OK (cache)")
            .body(bytes.toResponseBody())
            .build()
    }

    /**
     * Only three factories exist here. The generated RxHttp also has postForm, postJson, putJson
     * and the other method and body pairs.
     */
    companion object {
        @JvmStatic
        fun get(url: String?): RxHttpNoBodyParam = RxHttpNoBodyParam(NoBodyParam(url ?: "", Method.GET))

        @JvmStatic
        fun postJsonArray(url: String): RxHttpJsonArrayParam =
            RxHttpJsonArrayParam(JsonArrayParam(url, Method.POST))

        @JvmStatic
        fun deleteJsonArray(url: String): RxHttpJsonArrayParam =
            RxHttpJsonArrayParam(JsonArrayParam(url, Method.DELETE))
    }
}

class RxHttpNoBodyParam(param: NoBodyParam) : RxHttp<NoBodyParam, RxHttpNoBodyParam>(param) {
    fun add(key: String, value: Any?): RxHttpNoBodyParam = also { param.add(key, value) }
}

class RxHttpJsonParam(param: JsonParam) : RxHttp<JsonParam, RxHttpJsonParam>(param) {
    fun add(key: String, value: Any?): RxHttpJsonParam = also { param.add(key, value) }

    fun addAll(map: Map<String, Any?>): RxHttpJsonParam = also { param.addAll(map) }
}

class RxHttpJsonArrayParam(param: JsonArrayParam) : RxHttp<JsonArrayParam, RxHttpJsonArrayParam>(param) {
    fun addAll(jsonElement: String): RxHttpJsonArrayParam = also { param.addAll(jsonElement) }
}
