/*
 * Returns code, msg and converted data; with anyCode the caller must check the code itself.
 */
package com.mellabex.health.network

import com.mellabex.health.constants.Constants
import okhttp3.Response
import rxhttp.wrapper.parse.TypeParser

/**
 * Gives the whole envelope with data read as T. A code other than 200 throws: 401 as
 * SessionExpiredException, any other (unless [anyCode], for callers that check the code themselves)
 * as FailRequestException with the server's message, so a refused request is never taken for a success.
 */
abstract class ResultBodyParser<T>(private val anyCode: Boolean = false) : TypeParser<ResultBodyData<T>>() {
    override fun onParse(response: Response): ResultBodyData<T> {
        val envelope = response.readEnvelope()
        val code = envelope.codeOf()
        if (code != Constants.Network.SUCCESS && !anyCode) throw FailRequestException(envelope.msgOf() ?: "CODE:$code")
        // Null or missing data stays null here, whereas readData throws NoResultException for it.
        return ResultBodyData(envelope.codeOf(), envelope.msgOf(), envelope.dataOf()?.let { convert<T>(it, types[0]) })
    }
}
