package com.mellabex.health.network

import okhttp3.Response
import rxhttp.wrapper.parse.TypeParser

/**
 * Gives the whole envelope, whatever its code, with data read as T; only code 401 throws
 * (SessionExpiredException).
 */
abstract class ResultBodyParser<T> : TypeParser<ResultBodyData<T>>() {
    override fun onParse(response: Response): ResultBodyData<T> {
        val envelope = response.readEnvelope()
        return ResultBodyData(envelope.codeOf(), envelope.msgOf(), envelope.dataOf()?.let { convert<T>(it, types[0]) })
    }
}
