/*
 * Replaces the JSON body of POST and PUT params with its encrypted form. The body map is
 * serialised by JsonKit, passed through HttpKit.encrypt and sent as that Base64 text under a JSON
 * media type. A null body map becomes an empty map, so even a request with no parameters sends an
 * encrypted empty object.
 */
package com.mellabex.health.network

import com.zenlenix.jkit.JsonKit
import com.zenlenix.jkit.LogKit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import rxhttp.wrapper.param.JsonParam
import rxhttp.wrapper.param.Method

/**
 * POST and PUT parameters, sent the way DeleteEncryptParam sends DELETE ones: the JSON object
 * (nested maps and lists included) encrypted as the body.
 */
class JsonEncryptParam(url: String, method: Method) : JsonParam(url, method) {
    private val jsonMediaType = "application/json; charset=UTF-8".toMediaTypeOrNull()

    override fun getRequestBody(): RequestBody {
        val jsonParams: String = JsonKit.parseToJson(bodyParam ?: mutableMapOf<String, Any>())
        val encryptedParams = HttpKit.encrypt(jsonParams)

        LogKit.d("REQUEST_TAG", "${method.name}:$url")
        LogKit.d("REQUEST_TAG", "jsonParams:${jsonParams}, encryptedParams:$encryptedParams")
        LogKit.d("REQUEST_TAG", "cacheKey:${cacheKey}")

        return encryptedParams.toRequestBody(jsonMediaType)
    }
}
