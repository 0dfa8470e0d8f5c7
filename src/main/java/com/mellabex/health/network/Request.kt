/*
 * Builds RxHttp requests on the encrypted param classes and applies the cache flags through
 * useCache. Awaitable readers are layered on top: toResultData and getList pick
 * ResultBodyDataParser or ResultBodyArrayParser, and postForResult uses ResultBodyParser with
 * anyCode so the caller sees any code. The suspend helpers send and await at once, while the
 * overloads with a required cacheMode return an IAwait for the caller to await. Every builder sets
 * a cache mode, so HttpKit's cache default never decides for them.
 */
package com.mellabex.health.network

import rxhttp.IAwait
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.Method
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpJsonParam
import rxhttp.wrapper.param.RxHttpNoBodyParam

/*
 * Requests to the server: url is a path such as "/user/login/login", completed with
 * Api.Url.BASE_URL when the request is sent. Parameters are encrypted (GetEncryptParam,
 * DeleteEncryptParam, JsonEncryptParam).
 *
 * The cache flags: with cacheValid false the cache is not used at all (network only); with it
 * true cacheMode decides. cacheKey true keys the cached answer by the url and its parameters,
 * false by the url alone (one answer per path).
 */

/** Null values are left out of the query. */
fun getRequest(
    url: String,
    paramMap: Map<String, Any?>,
    cacheKey: Boolean = true,
    cacheValid: Boolean = true,
    cacheMode: CacheMode = CacheMode.ONLY_NETWORK
): RxHttpNoBodyParam = RxHttpNoBodyParam(GetEncryptParam(url)).apply {
    paramMap.forEach { (key, value) -> if (value != null) add(key, value) }
    // Runs after the parameters are added. Their order doesn't matter to useCache, which only
    // reads url.
    useCache(url, cacheKey, cacheValid, cacheMode)
}

/**
 * Without this JvmName the extension would clash on the JVM with getRequest(String, Map, ...),
 * since both take the url as their first parameter.
 */
@JvmName("getRequestTo")
fun String.getRequest(
    paramMap: Map<String, Any?>,
    cacheKey: Boolean = true,
    cacheValid: Boolean = true,
    cacheMode: CacheMode = CacheMode.ONLY_NETWORK
): RxHttpNoBodyParam = getRequest(this, paramMap, cacheKey, cacheValid, cacheMode)

/** The JSON body keeps nested maps and lists. */
fun postRequest(
    url: String,
    paramMap: Map<String, Any?>,
    cacheKey: Boolean = true,
    cacheValid: Boolean = true,
    cacheMode: CacheMode = CacheMode.ONLY_NETWORK
): RxHttpJsonParam = RxHttpJsonParam(JsonEncryptParam(url, Method.POST)).apply {
    // Unlike getRequest, the map goes in whole; null values are not filtered here.
    param.addAll(paramMap)
    useCache(url, cacheKey, cacheValid, cacheMode)
}

/**
 * Same as postRequest but with the PUT method on JsonEncryptParam.
 */
fun putRequest(
    url: String,
    paramMap: Map<String, Any?>,
    cacheKey: Boolean = true,
    cacheValid: Boolean = true,
    cacheMode: CacheMode = CacheMode.ONLY_NETWORK
): RxHttpJsonParam = RxHttpJsonParam(JsonEncryptParam(url, Method.PUT)).apply {
    param.addAll(paramMap)
    useCache(url, cacheKey, cacheValid, cacheMode)
}

/**
 * A DELETE that still carries the map through RxHttpJsonParam; how DeleteEncryptParam sends it is
 * up to that class.
 */
fun deleteRequest(
    url: String,
    paramMap: Map<String, Any?>,
    cacheKey: Boolean = true,
    cacheValid: Boolean = true,
    cacheMode: CacheMode = CacheMode.ONLY_NETWORK
): RxHttpJsonParam = RxHttpJsonParam(DeleteEncryptParam(url)).apply {
    // Null values are not filtered here either.
    param.addAll(paramMap)
    useCache(url, cacheKey, cacheValid, cacheMode)
}

/** Answers only from the cache; with no cached answer the request fails. */
fun getCacheOnly(url: String, paramMap: Map<String, Any?>): RxHttpNoBodyParam =
    getRequest(url, paramMap, cacheMode = CacheMode.ONLY_CACHE)

/**
 * Shared by every builder. For example, cacheValid false gives ONLY_NETWORK whatever mode is
 * passed. cacheKey false sets the key to the bare path, so /a with x=1 and /a with x=2 share one
 * cached answer. cacheKey true leaves RxHttp's key, which includes the parameters.
 */
private fun RxHttp<*, *>.useCache(url: String, cacheKey: Boolean, cacheValid: Boolean, cacheMode: CacheMode) {
    setCacheMode(if (cacheValid) cacheMode else CacheMode.ONLY_NETWORK)
    if (!cacheKey) setCacheKey(url)
}

/** The envelope's data. */
inline fun <reified T> RxHttp<*, *>.toResultData(): IAwait<T> = toParser(object : ResultBodyDataParser<T>() {})

/** The envelope's data. */
inline fun <reified T> RxHttp<*, *>.getData(): IAwait<T> = toResultData()

/** The envelope's data as a list. */
inline fun <reified T> RxHttp<*, *>.getList(): IAwait<List<T>> = toParser(object : ResultBodyArrayParser<T>() {})

/** Sends a GET and gives the envelope's data. */
suspend inline fun <reified T> getData(url: String, paramMap: Map<String, Any?>): T =
    getRequest(url, paramMap).toResultData<T>().await()

/** A GET whose data comes when awaited; this form is the one that names a cache mode. */
inline fun <reified T> getData(
    url: String,
    paramMap: Map<String, Any?>,
    cacheKey: Boolean = true,
    cacheValid: Boolean = true,
    cacheMode: CacheMode
): IAwait<T> = getRequest(url, paramMap, cacheKey, cacheValid, cacheMode).toResultData()

/** A GET whose data, a list, comes when awaited. */
inline fun <reified T> getList(
    url: String,
    paramMap: Map<String, Any?>,
    cacheKey: Boolean = true,
    cacheValid: Boolean = true,
    cacheMode: CacheMode = CacheMode.ONLY_NETWORK
): IAwait<List<T>> = getRequest(url, paramMap, cacheKey, cacheValid, cacheMode).getList()

/** Sends a POST and gives the envelope's data. */
suspend inline fun <reified T> postForData(url: String, paramMap: Map<String, Any?>): T =
    postRequest(url, paramMap).toResultData<T>().await()

/** Sends a POST and gives the whole envelope, whatever its code. */
suspend inline fun <reified T> postForResult(url: String, paramMap: Map<String, Any?>): ResultBodyData<T> =
    postRequest(url, paramMap).toParser(object : ResultBodyParser<T>(anyCode = true) {}).await()

/** A POST whose envelope comes when awaited; this form is the one that names a cache mode. */
inline fun <reified T> postForResult(
    url: String,
    paramMap: Map<String, Any?>,
    cacheKey: Boolean = true,
    cacheValid: Boolean = true,
    cacheMode: CacheMode
): IAwait<ResultBodyData<T>> =
    postRequest(url, paramMap, cacheKey, cacheValid, cacheMode).toParser(object : ResultBodyParser<T>(anyCode = true) {})
