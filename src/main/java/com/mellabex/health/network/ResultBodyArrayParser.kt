/*
 * Reads the envelope's data as List<T> through readData's checks. T comes from the anonymous
 * subclass's type argument, types[0].
 */
package com.mellabex.health.network

import com.google.gson.reflect.TypeToken
import okhttp3.Response
import rxhttp.wrapper.parse.TypeParser

/**
 * Gives the envelope's data as a list of T.
 */
abstract class ResultBodyArrayParser<T> : TypeParser<MutableList<T>>() {
    override fun onParse(response: Response): MutableList<T> =
        response.readData(TypeToken.getParameterized(List::class.java, types[0]).type)
}
