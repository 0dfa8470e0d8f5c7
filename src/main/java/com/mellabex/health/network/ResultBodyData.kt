/*
 * Reads the server's JSON envelope for all parsers. readEnvelope parses the body and turns 401
 * into SessionExpiredException. codeOf, msgOf and dataOf read the fields and treat JSON null as
 * absent. convert maps the data to the target type, and readData adds the success check that the
 * data parsers rely on.
 */
package com.mellabex.health.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mellabex.health.constants.Constants
import com.zenlenix.jkit.JsonKit
import java.lang.reflect.Type
import okhttp3.Response

/**
 * The server's envelope: `{"code": Int, "msg": String?, "data": T?}`, code 200 on success.
 */
data class ResultBodyData<T>(val code: Int = 0, val msg: String? = null, val data: T? = null)

/**
 * Reads the envelope of a response; code 401 throws SessionExpiredException.
 */
internal fun Response.readEnvelope(): JsonObject {
    /**
     * A response body can be read only once. An empty body parses to JSON null, and it or any
     * non-object body makes asJsonObject throw.
     */
    val envelope = JsonParser.parseString(body?.string() ?: "").asJsonObject
    if (envelope.codeOf() == Constants.Network.TOKEN_EXPIRED) throw SessionExpiredException(envelope.msgOf())
    return envelope
}

/**
 * -1 when code is missing or JSON null, so such an envelope never counts as a success.
 */
internal fun JsonObject.codeOf(): Int = get("code")?.takeUnless { it.isJsonNull }?.asInt ?: -1

internal fun JsonObject.msgOf(): String? = get("msg")?.takeUnless { it.isJsonNull }?.asString

/** The data element, or null when absent or JSON null. */
internal fun JsonObject.dataOf(): JsonElement? = get("data")?.takeUnless { it.isJsonNull }

/**
 * Converts [element] to [type]; for String a non-string element gives its JSON text.
 */
internal fun <T> convert(element: JsonElement, type: Type): T {
    @Suppress("UNCHECKED_CAST")
    if (type == String::class.java && !(element.isJsonPrimitive && element.asJsonPrimitive.isString)) {
        // For example, data {"a":1} asked for as String gives the text {"a":1}, and 5 gives "5". A
        // string element goes through Gson instead and comes back without its quotes.
        return element.toString() as T
    }
    return JsonKit.getInstance().fromJson(element, type)
}

/**
 * The data of a successful envelope; another code throws FailRequestException with the server's
 * message, and null data NoResultException.
 */
internal fun <T> Response.readData(type: Type): T {
    val envelope = readEnvelope()
    val code = envelope.codeOf()
    // For example, code 500 with no msg throws FailRequestException with the message CODE:500.
    if (code != Constants.Network.SUCCESS) throw FailRequestException(envelope.msgOf() ?: "CODE:$code")
    return convert(envelope.dataOf() ?: throw NoResultException(), type)
}
