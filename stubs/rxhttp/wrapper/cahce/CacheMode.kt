// Stand-in for RxHttp 2.x (rxhttp.wrapper.cahce.CacheMode, the package name is the library's own):
// how a request combines the network and the disk cache.
package rxhttp.wrapper.cahce

/**
 * RxHttp also has NETWORK_SUCCESS_WRITE_CACHE and READ_CACHE_FAILED_REQUEST_NETWORK, which are not
 * offered here.
 */
enum class CacheMode {
    /** Network only; nothing is read from or written to the cache. */
    ONLY_NETWORK,

    /** Cache only; no network call. A missing entry fails the request. */
    ONLY_CACHE,

    /** Network first and a successful answer is stored; when the network fails, the stored answer is used. */
    REQUEST_NETWORK_FAILED_READ_CACHE
}
