// Stand-in for RxLife coroutine (com.rxlife.coroutine.RxLifeScope): a main-thread coroutine scope
// whose launch reports start, error and end to callbacks.
package com.rxlife.coroutine

import java.io.Closeable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * This scope has no lifecycle, so only close() cancels it. The library can also bind a scope to a
 * LifecycleOwner and cancel it on a lifecycle event.
 */
class RxLifeScope() : Closeable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = launch(block, null, null, null)

    /**
     * [onStart] runs first inside the coroutine and [onFinally] last, whatever happened. A failure
     * of [block] (or of a coroutine it started) goes to [onError], or is printed without one; the
     * cancellation of this scope goes to neither.
     */
    fun launch(
        block: suspend CoroutineScope.() -> Unit,
        onError: ((Throwable) -> Unit)? = null,
        onStart: (() -> Unit)? = null,
        onFinally: (() -> Unit)? = null
    ): Job = scope.launch {
        try {
            coroutineScope {
                onStart?.invoke()
                block()
            }
        } catch (e: Throwable) {
            if (e is CancellationException && !isActive) throw e
            if (onError != null) onError(e) else e.printStackTrace()
        } finally {
            onFinally?.invoke()
        }
    }

    /** Cancels every coroutine launched here; later launches are cancelled at once. */
    override fun close() {
        scope.cancel()
    }
}
