/*
 * Loads paged lists into a `ListAdapter` for fragments and activities. Each loader runs its
 * request through `execute` in `rxLifeScope` and writes the paging keys into the caller's params
 * map. It parses the response with `ResultBodyArrayParser`, then updates the adapter, the
 * `LoadService` status view and the `RefreshLayout` header or footer. `refresh` replaces the data
 * and clears `fieldIndex`, while `loadMore` appends the next page from a caller-supplied
 * `fieldIndex`. The remaining helpers wire retry buttons and build the same start, error and end
 * blocks for screens that call `execute` themselves.
 */
package com.mellabex.health.tools

import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.loadsir.ListErrorCallback
import com.mellabex.health.loadsir.ListLoadingCallback
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getErrorMsg
import com.mellabex.health.network.getRequest
import com.scwang.smart.refresh.layout.api.RefreshLayout
import java.util.HashMap
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

//CommonFragment 拓展
inline fun <reified T : Any> CommonFragment.refresh(
    method: String,
    params: HashMap<String, Any>,
    adapter: ListAdapter<T>,
    refreshLayout: RefreshLayout,
    loadService: LoadService<Any>,
    useCache: Boolean = true,
    pageSize: Int = 30,
    noinline onComplete: (() -> Unit)? = null
): Job {
    //标识是否成功加载过数据，防止当第一次加载数据失败时还继续回调[onComplete]
    var hasLoadSuccess = false
    // The flag is captured by the lambdas below and is set only after `await` returns, so the end
    // block can tell whether the body completed.
    return execute(rxLifeScope, {
        // The caller's params map is changed in place, so pageSize and any fieldIndex set by
        // loadMore stay in it for later calls that reuse the map; refresh drops fieldIndex.
        params["pageSize"] = pageSize
        params.remove("fieldIndex")
        // `refresh` passes `true` and the caller's `useCache` as the two flags, where `loadMore`
        // passes `false` and `false`.
        val list = getRequest(method, params, true, useCache, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE).toParser(
            object : ResultBodyArrayParser<T>() {}
        ).await()
        hasLoadSuccess = true
        adapter.setData(list)
        if (list.isNullOrEmpty()) {
            loadService.showCallback(ListEmptyCallback::class.java)
        } else {
            loadService.showSuccess()
        }
        // A full page means more may exist. For example, with `pageSize` 30, a 30-item page
        // enables load-more and a 12-item page disables it.
        refreshLayout.setEnableLoadMore(list.size == pageSize)
    }, {
        //出错
        showCenterToast(it.getErrorMsg())
        // The error view replaces whatever the `LoadService` was showing, including a list that
        // already had data.
        loadService.showCallback(ListErrorCallback::class.java)
    }, {
        //开始
        if (adapter.collection.isNullOrEmpty()) {
            // The full-screen loading view appears only for an empty list, so pulling to refresh a
            // populated list keeps it visible under the header.
            loadService.showCallback(ListLoadingCallback::class.java)
        }
    }, {
        //结束
        refreshLayout.finishRefresh()
        // The end block runs whether the body succeeded or failed, and the flag limits
        // `onComplete` to loads that got data back.
        if (hasLoadSuccess) {
            onComplete?.invoke()
        }
    })
}

inline fun <reified T : Any> CommonFragment.loadMore(
    method: String,
    params: HashMap<String, Any>,
    adapter: ListAdapter<T>,
    refreshLayout: RefreshLayout,
    fieldIndex: Long,
    pageSize: Int = 30,
    noinline onComplete: (() -> Unit)? = null
): Job {
    // Unlike `refresh`, this passes only a body and `onFinally`, and `onComplete` runs after every
    // attempt, including failed ones.
    return execute(
        rxLifeScope, {
            params["pageSize"] = pageSize
            // The caller's `fieldIndex` is written into the shared map, where a later `refresh`
            // removes it again.
            params["fieldIndex"] = fieldIndex

            val list = getRequest(method, params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE).toParser(
                object : ResultBodyArrayParser<T>() {}
            ).await()
            // An empty page leaves the adapter untouched and only marks the footer as having no
            // more data.
            if (list.isNullOrEmpty()) {
                refreshLayout.setNoMoreData(true)
            } else {
                // A full page keeps load-more on, and a shorter one ends paging. For example, with
                // `pageSize` 30, 30 items keep it on and 7 items end it.
                if (list.size == pageSize) {
                    refreshLayout.setEnableLoadMore(true)
                } else {
                    refreshLayout.setNoMoreData(true)
                }
                // New items are appended after the footer state is set, keeping earlier pages in
                // place.
                adapter.addData(list)
            }
        }, onFinally = {
            refreshLayout.finishLoadMore()
            onComplete?.invoke()
        })
}

//CommonActivity 拓展
inline fun <reified T : Any> CommonActivity.refresh(
    method: String,
    params: HashMap<String, Any>,
    adapter: ListAdapter<T>,
    refreshLayout: RefreshLayout,
    loadService: LoadService<Any>,
    useCache: Boolean = true,
    pageSize: Int = 30,
    noinline onComplete: (() -> Unit)? = null
): Job {
    // This flag works the same way as in the fragment version: it is false until the request
    // returns.
    var hasLoadSuccess = false
    return execute(rxLifeScope, {
        params["pageSize"] = pageSize
        params.remove("fieldIndex")

        val list = getRequest(method, params, true, useCache, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE).toParser(
            object : ResultBodyArrayParser<T>() {}
        ).await()
        hasLoadSuccess = true
        adapter.setData(list)
        if (list.isNullOrEmpty()) {
            loadService.showCallback(ListEmptyCallback::class.java)
        } else {
            loadService.showSuccess()
        }
        refreshLayout.setEnableLoadMore(list.size == pageSize)

        // The activity version also sets the no-more-data state both ways, clearing it on a full
        // page and setting it on a short one.
        refreshLayout.setNoMoreData(list.size != pageSize)
    }, {
        showCenterToast(it.getErrorMsg())
        loadService.showCallback(ListErrorCallback::class.java)
    }, {
        if (adapter.collection.isNullOrEmpty()) {
            loadService.showCallback(ListLoadingCallback::class.java)
        }
    }, {
        refreshLayout.finishRefresh()
        if (hasLoadSuccess) {
            onComplete?.invoke()
        }
    })
}

/**
 * This mirrors the fragment `loadMore`. It sets `pageSize` and `fieldIndex`, appends non-empty
 * pages and calls `onComplete` in `onFinally` even after an error.
 */
inline fun <reified T : Any> CommonActivity.loadMore(
    method: String,
    params: HashMap<String, Any>,
    adapter: ListAdapter<T>,
    refreshLayout: RefreshLayout,
    fieldIndex: Long,
    pageSize: Int = 30,
    noinline onComplete: (() -> Unit)? = null
): Job {
    return execute(
        rxLifeScope, {
            params["pageSize"] = pageSize
            params["fieldIndex"] = fieldIndex

            val list = getRequest(method, params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE).toParser(
                object : ResultBodyArrayParser<T>() {}
            ).await()
            if (list.isNullOrEmpty()) {
                refreshLayout.setNoMoreData(true)
            } else {
                if (list.size == pageSize) {
                    refreshLayout.setEnableLoadMore(true)
                } else {
                    refreshLayout.setNoMoreData(true)
                }
                adapter.addData(list)
            }
        }, onFinally = {
            refreshLayout.finishLoadMore()
            onComplete?.invoke()
        })
}

fun LoadService<Any>.setListRetry(block: () -> Unit) {
    // Both the error and the empty views get the same handler on their `R.id.action` view, so one
    // retry block serves both states.
    setCallBack(ListErrorCallback::class.java) { _, view ->
        view.findViewById<TextView>(R.id.action).setOnClickListener {
            block()
        }
    }
    setCallBack(ListEmptyCallback::class.java) { _, view ->
        view.findViewById<TextView>(R.id.action).setOnClickListener {
            block()
        }
    }
}

/**
 * The extension function and this top-level function would both compile to a static
 * `setListRetry(LoadService, Function0)`, so the JVM name keeps their signatures apart.
 */
@JvmName("setListRetryOf")
fun setListRetry(loadService: LoadService<Any>, block: () -> Unit) = loadService.setListRetry(block)

/**
 * The blocks of [refresh] and [loadMore] for screens that run their own request through `execute`.
 * Error: toast the message and show the error view.
 */
fun refreshError(loadService: LoadService<Any>): (Throwable) -> Unit = {
    showCenterToast(it.getErrorMsg())
    loadService.showCallback(ListErrorCallback::class.java)
}

/** Start: the full-screen loading view, only while the list is empty. */
fun refreshEmpty(adapter: ListAdapter<*>, loadService: LoadService<Any>): () -> Unit = {
    if (adapter.collection.isNullOrEmpty()) {
        loadService.showCallback(ListLoadingCallback::class.java)
    }
}

/** End: stop the refresh header, telling it whether the request got through. */
fun refreshFinish(refreshLayout: RefreshLayout, hasLoadSuccess: Ref.BooleanRef): () -> Unit = {
    refreshLayout.finishRefresh(hasLoadSuccess.element)
}

/**
 * This returns the same block as `refreshFinish`, under another name.
 */
fun refreshDone(refreshLayout: RefreshLayout, hasLoadSuccess: Ref.BooleanRef) = refreshFinish(refreshLayout, hasLoadSuccess)

/** End of a load-more request: stop the footer. */
fun loadMoreFinish(refreshLayout: RefreshLayout): () -> Unit = {
    refreshLayout.finishLoadMore()
}

/**
 * This returns the same block as `loadMoreFinish`, under another name.
 */
fun loadMoreComplete(refreshLayout: RefreshLayout) = loadMoreFinish(refreshLayout)
