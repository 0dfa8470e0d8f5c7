// Stand-in for RxHttp 2.x's coroutine API (package rxhttp): IAwait, IRxHttp and the extension
// functions toParser, toStr, toClass, toDownload, await helpers tryAwait, async, repeat, timeout.
package rxhttp

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout
import rxhttp.wrapper.entity.Progress
import rxhttp.wrapper.parse.Parser
import rxhttp.wrapper.parse.SimpleParser

/**
 * A result that is fetched when awaited; each await sends the request again.
 */
interface IAwait<out T> {
    suspend fun await(): T
}

/**
 * A request that can be sent.
 */
interface IRxHttp {
    suspend fun <T> execute(parser: Parser<T>): T

    /** Writes the body to [destPath] and returns that path. */
    suspend fun download(
        destPath: String,
        context: CoroutineContext?,
        progress: (suspend (Progress) -> Unit)?
    ): String
}

fun <T> IRxHttp.toParser(parser: Parser<T>): IAwait<T> = object : IAwait<T> {
    override suspend fun await(): T = execute(parser)
}

fun IRxHttp.toStr(): IAwait<String> = toParser(SimpleParser<String>(String::class.java))

inline fun <reified T : Any> IRxHttp.toClass(): IAwait<T> = toParser(object : SimpleParser<T>() {})

/**
 * [progress] runs in [context] when one is given.
 */
fun IRxHttp.toDownload(
    destPath: String,
    context: CoroutineContext? = null,
    progress: (suspend (Progress) -> Unit)? = null
): IAwait<String> = object : IAwait<String> {
    override suspend fun await(): String = download(destPath, context, progress)
}

/**
 * Null instead of an exception; a cancelled caller is still cancelled.
 */
suspend fun <T> IAwait<T>.tryAwait(onCatch: ((Throwable) -> Unit)? = null): T? = try {
    await()
} catch (e: Throwable) {
    if (e is CancellationException && !currentCoroutineContext().isActive) throw e
    onCatch?.invoke(e)
    null
}

suspend fun <T> Deferred<T>.tryAwait(onCatch: ((Throwable) -> Unit)? = null): T? = try {
    await()
} catch (e: Throwable) {
    if (e is CancellationException && !currentCoroutineContext().isActive) throw e
    onCatch?.invoke(e)
    null
}

fun <T> IAwait<T>.async(
    scope: CoroutineScope,
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT
): Deferred<T> = scope.async(context, start) { await() }

/**
 * Sends the request up to [times] times, [period] ms apart, until [stop] accepts a result; gives
 * the last result.
 */
fun <T> IAwait<T>.repeat(
    times: Long = Long.MAX_VALUE,
    period: Long = 0,
    stop: suspend (T) -> Boolean = { false }
): IAwait<T> = object : IAwait<T> {
    override suspend fun await(): T {
        var left = times
        while (true) {
            val result = this@repeat.await()
            if (stop(result) || --left <= 0) return result
            delay(period)
        }
    }
}

/**
 * Fails with a TimeoutCancellationException when no result comes within [timeMillis] ms.
 */
fun <T> IAwait<T>.timeout(timeMillis: Long): IAwait<T> = object : IAwait<T> {
    override suspend fun await(): T = withTimeout(timeMillis) { this@timeout.await() }
}
