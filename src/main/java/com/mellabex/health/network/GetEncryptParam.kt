/*
 * Builds GET URLs whose query is a single encrypted string. All query parameters are joined as
 * key=value pairs, passed through HttpKit.encrypt, and placed after "?" instead of a plain query.
 */
package com.mellabex.health.network

import com.zenlenix.jkit.LogKit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import rxhttp.wrapper.param.Method
import rxhttp.wrapper.param.NoBodyParam

/**
 * Get method parameter with encrypted
 */
class GetEncryptParam(url: String) : NoBodyParam(url, Method.GET) {

    override fun getHttpUrl(): HttpUrl {
        // param string
        val builder = StringBuilder()
        queryParam?.let {
            it.forEachIndexed { index, pair ->
                builder.append(pair.key)
                    .append("=")
                    .append(pair.value.toString())
                // The "&" separator follows every pair except the last, so a=1 and b=2 give
                // "a=1&b=2".
                if (it.size - 1 > index) {
                    builder.append("&")
                }
            }
        }

        // encrypt params
        val paramsString = builder.toString()
        val encryptedParams = HttpKit.encrypt(paramsString)

        LogKit.d("REQUEST_TAG", "${method.name}:$simpleUrl")
        LogKit.d("REQUEST_TAG", "paramsString:$paramsString, encryptedParams:$encryptedParams")
        LogKit.d("REQUEST_TAG", "cacheKey:${cacheKey}")

        val url: String = simpleUrl
        // With no parameters, the bare simpleUrl is used. Otherwise the encrypted text alone forms
        // the query. toHttpUrl throws if the result is not a valid HTTP URL.
        return ("$url${if (builder.isEmpty()) "" else "?$encryptedParams"}").toHttpUrl()
    }
}
