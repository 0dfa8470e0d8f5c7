// Stand-in for RxHttp 2.x (rxhttp.wrapper.param.Param, NoBodyParam, JsonParam, JsonArrayParam): the
// parts of a request before it is sent.
package rxhttp.wrapper.param

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import rxhttp.wrapper.cahce.CacheMode

abstract class Param(url: String, val method: Method) {
    /** Relative paths are completed with the default domain when the request is sent. */
    var url: String = url

    /** The url without query parameters. */
    val simpleUrl: String get() = url

    private val headers = Headers.Builder()

    /** False keeps the common parameters of RxHttpPlugins.setOnParamAssembly off this request. */
    var isAssemblyEnabled = true

    /** False keeps RxHttpPlugins.setResultDecoder off this request's response body. */
    var isDecoderEnabled = true

    /** Null takes the mode given to RxHttpPlugins.setCache. */
    var cacheMode: CacheMode? = null

    private var customCacheKey: String? = null

    /** Names the cached answer; by default the url with its parameters in plain text. */
    var cacheKey: String
        get() = customCacheKey ?: defaultCacheKey()
        set(value) {
            customCacheKey = value
        }

    protected abstract fun defaultCacheKey(): String

    open fun getHttpUrl(): HttpUrl = url.toHttpUrl()

    open fun getRequestBody(): RequestBody? = null

    fun addHeader(key: String, value: String) {
        headers.add(key, value)
    }

    fun buildRequest(): Request = Request.Builder()
        .url(getHttpUrl())
        .method(method.name, getRequestBody())
        .headers(headers.build())
        .build()

    protected companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}

class KeyValuePair(val key: String, val value: Any?)

/**
 * Parameters go in the query string.
 */
open class NoBodyParam(url: String, method: Method) : Param(url, method) {
    var queryParam: MutableList<KeyValuePair>? = null

    fun add(key: String, value: Any?) {
        (queryParam ?: mutableListOf<KeyValuePair>().also { queryParam = it }).add(KeyValuePair(key, value))
    }

    override fun getHttpUrl(): HttpUrl = url.toHttpUrl().newBuilder().apply {
        queryParam?.forEach { addQueryParameter(it.key, it.value?.toString()) }
    }.build()

    override fun defaultCacheKey(): String =
        queryParam?.joinToString("&", "$simpleUrl?") { "${it.key}=${it.value}" } ?: simpleUrl
}

/**
 * Parameters go in a JSON object body.
 */
open class JsonParam(url: String, method: Method) : Param(url, method) {
    var bodyParam: MutableMap<String, Any?>? = null

    fun add(key: String, value: Any?) {
        (bodyParam ?: linkedMapOf<String, Any?>().also { bodyParam = it })[key] = value
    }

    fun addAll(map: Map<String, Any?>) {
        map.forEach { (key, value) -> add(key, value) }
    }

    override fun getRequestBody(): RequestBody =
        Gson().toJson(bodyParam ?: emptyMap<String, Any?>()).toRequestBody(JSON_MEDIA_TYPE)

    override fun defaultCacheKey(): String = "$url?${Gson().toJson(bodyParam ?: emptyMap<String, Any?>())}"
}

/**
 * Parameters go in a JSON array body.
 */
open class JsonArrayParam(url: String, method: Method) : Param(url, method) {
    private val jsonArray = JsonArray()

    /** A JSON array adds each of its elements; any other JSON value is added as one element. */
    fun addAll(jsonElement: String) {
        val element = JsonParser.parseString(jsonElement)
        if (element.isJsonArray) jsonArray.addAll(element.asJsonArray) else jsonArray.add(element)
    }

    override fun getRequestBody(): RequestBody = jsonArray.toString().toRequestBody(JSON_MEDIA_TYPE)

    override fun defaultCacheKey(): String = "$url?$jsonArray"
}
