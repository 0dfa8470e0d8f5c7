package com.mellabex.health.network

/**
 * Gives the envelope's data as T, which may itself be generic (List<X>); the same reading as
 * ResultBodyDataParser.
 */
abstract class ResponseParser<T> : ResultBodyDataParser<T>()
