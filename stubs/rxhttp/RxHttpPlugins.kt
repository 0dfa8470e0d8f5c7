// Stand-in for RxHttp 2.x (rxhttp.RxHttpPlugins): the settings every request shares.
package rxhttp

import java.io.File
import okhttp3.OkHttpClient
import rxhttp.wrapper.cahce.CacheManager
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.Param

object RxHttpPlugins {
    private var okHttpClient: OkHttpClient? = null
    private var cache: CacheManager? = null

    /** Cache mode of requests that set none. */
    var cacheMode: CacheMode = CacheMode.ONLY_NETWORK
        private set

    var onParamAssembly: ((Param) -> Unit)? = null
        private set

    var resultDecoder: ((String) -> String)? = null
        private set

    fun init(client: OkHttpClient): RxHttpPlugins = apply { okHttpClient = client }

    @Synchronized
    fun getOkHttpClient(): OkHttpClient = okHttpClient ?: OkHttpClient().also { okHttpClient = it }

    /** Runs on each request whose assembly is enabled, right before it is sent. */
    fun setOnParamAssembly(onParamAssembly: ((Param) -> Unit)?): RxHttpPlugins =
        apply { this.onParamAssembly = onParamAssembly }

    /** Rewrites each response body whose decoder is enabled before it is parsed. */
    fun setResultDecoder(decoder: ((String) -> String)?): RxHttpPlugins = apply { resultDecoder = decoder }

    fun setCache(directory: File, maxSize: Long, mode: CacheMode): RxHttpPlugins = apply {
        cache = CacheManager(directory, maxSize)
        cacheMode = mode
    }

    fun getCache(): CacheManager = cache ?: throw IllegalStateException("RxHttpPlugins.setCache was not called")

    fun cancelAll() {
        getOkHttpClient().dispatcher.cancelAll()
    }
}
