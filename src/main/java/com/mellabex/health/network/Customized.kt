/*
 * Maps network and coroutine failures to an error code string and a user-facing message, and
 * launches coroutines that send those failures down one path. The errorCode and errorMsg
 * extensions sort a Throwable by its type. On failure, the execute helpers treat
 * SessionExpiredException the same way: they cancel all RxHttp requests and tell the app that
 * authentication expired. Other errors go to onError when one is given. The RxLifeScope variants
 * hand off to RxLifeScope.launch and show a toast by default, while the CoroutineScope variant
 * wraps the block itself and prints the stack trace by default.
 */
package com.mellabex.health.network

import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showErrorToast
import com.rxlife.coroutine.RxLifeScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.exception.ParseException

/**
 * An HTTP status failure yields its status code, a ParseException yields its own code, and any
 * other throwable yields "-1".
 */
val Throwable.errorCode: String
    get() = when (this) {
        is HttpStatusCodeException -> statusCode
        is ParseException -> errorCode
        else -> "-1"
    }

/**
 * The first matching branch wins. TimeoutCancellationException is a subclass of
 * CancellationException, so it must stay above the cancellation branch to be shown as a timeout.
 */
val Throwable.errorMsg: String
    get() = when (this) {
        is NoResultException -> forString(R.string.network_no_content)
        is SessionExpiredException -> forString(R.string.network_session_expired)
        is java.net.UnknownHostException -> forString(R.string.network_not_accessible)
        is java.net.SocketTimeoutException -> forString(R.string.network_timeout)
        is java.util.concurrent.TimeoutException -> forString(R.string.network_timeout)
        is kotlinx.coroutines.TimeoutCancellationException -> forString(R.string.network_timeout)
        is java.net.ConnectException -> forString(R.string.network_weak)
        is com.google.gson.JsonSyntaxException -> forString(R.string.network_data_parse_error)
        is java.util.concurrent.CancellationException -> forString(R.string.network_request_cancelled)
        is FailRequestException -> message ?: forString(R.string.network_request_failed)
        is ParseException -> message ?: errorCode
        is HttpStatusCodeException -> "Http status code ($statusCode)"
        else -> message ?: forString(R.string.network_request_failed)
    }

/**
 * The property getter and the top-level function below would both compile to
 * getErrorMsg(Throwable), so distinct JVM names are needed to avoid a clash.
 */
@JvmName("errorMsgOf")
fun Throwable.getErrorMsg(): String = errorMsg

@JvmName("errorMsgOfThrowable")
fun getErrorMsg(throwable: Throwable): String = throwable.errorMsg

fun RxLifeScope.execute(
    block: suspend CoroutineScope.() -> Unit,
    onError: ((Throwable) -> Unit)? = null,
    onStart: (() -> Unit)? = null,
    onFinally: (() -> Unit)? = null
): Job =
    launch(block, {
        // In-flight requests are cancelled before the app is notified that authentication has
        // expired.
        if (it is SessionExpiredException) {
            RxHttpPlugins.cancelAll()
            CommonApp.obtain().onAuthExpired()
        } else {
            // A non-null onError returns Unit, which skips the toast. An empty message becomes
            // "CODE:" plus errorCode, e.g. a ParseException with an empty message.
            onError?.invoke(it) ?: showErrorToast(it.errorMsg.ifEmpty { "CODE:${it.errorCode}" })
        }
    }, onStart, onFinally)

/**
 * With a trailing lambda the block is the one argument.
 */
fun RxLifeScope.execute(block: suspend CoroutineScope.() -> Unit): Job = execute(block, null)

/**
 * Gives Java callers a static form that takes the scope as its first argument.
 */
@JvmName("executeIn")
fun execute(
    scope: RxLifeScope,
    block: suspend CoroutineScope.() -> Unit,
    onError: ((Throwable) -> Unit)? = null,
    onStart: (() -> Unit)? = null,
    onFinally: (() -> Unit)? = null
): Job = scope.execute(block, onError, onStart, onFinally)

/**
 * The optional callbacks come in a different order here than in the RxLifeScope version, so
 * positional calls do not carry over between the two.
 */
fun CoroutineScope.execute(
    block: suspend CoroutineScope.() -> Unit,
    onStart: (() -> Unit)? = null,
    onFinally: (() -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null
): Job {
    return launch {
        try {
            // Failures of children launched inside the block surface here, so the catch below sees
            // them.
            coroutineScope {
                onStart?.invoke()
                block.invoke(this)
            }
        } catch (it: Throwable) {
            // Cancellation of this coroutine is passed on, not reported as an error.
            ensureActive()
            if (it is SessionExpiredException) {
                RxHttpPlugins.cancelAll()
                CommonApp.obtain().onAuthExpired()
            } else {
                onError?.invoke(it) ?: it.printStackTrace()
            }
        } finally {
            // Runs after success, after a handled error, and after the rethrow from ensureActive.
            onFinally?.invoke()
        }
    }
}
