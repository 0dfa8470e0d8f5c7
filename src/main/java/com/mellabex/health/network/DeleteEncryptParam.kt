/*
 * Builds DELETE requests with an encrypted JSON body. The body parameters are serialized to JSON,
 * encrypted with HttpKit.encrypt, and sent as a string tagged with a JSON media type.
 */
package com.mellabex.health.network

import com.zenlenix.jkit.JsonKit
import com.zenlenix.jkit.LogKit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import rxhttp.wrapper.param.JsonParam
import rxhttp.wrapper.param.Method

class DeleteEncryptParam(url: String) : JsonParam(url, Method.DELETE) {
    private val jsonMediaType = "application/json; charset=UTF-8".toMediaTypeOrNull()

    override fun getRequestBody(): RequestBody {
        // With no body parameters, the JSON of an empty map is encrypted instead.
        val jsonParams: String = JsonKit.parseToJson(bodyParam ?: mutableMapOf<String, Any>())
        val encryptedParams = HttpKit.encrypt(jsonParams)

        LogKit.d("REQUEST_TAG", "${method.name}:$url")
        LogKit.d("REQUEST_TAG", "jsonParams:${jsonParams}, encryptedParams:$encryptedParams")
        LogKit.d("REQUEST_TAG", "cacheKey:${cacheKey}")

        return encryptedParams.toRequestBody(jsonMediaType)
    }
}
