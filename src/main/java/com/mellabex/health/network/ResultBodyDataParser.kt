/*
 * Parses a response through readData, with T taken from the anonymous subclass's type argument.
 */
package com.mellabex.health.network

import okhttp3.Response
import rxhttp.wrapper.parse.TypeParser

/**
 * Gives the envelope's data as T.
 */
abstract class ResultBodyDataParser<T> : TypeParser<T>() {
    override fun onParse(response: Response): T = response.readData(types[0])
}
