package com.mellabex.health.module.h5

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zenlenix.jkit.JsonKit

/**
 * The page number goes into setCurrent as a numeric JS literal.
 */
fun setCurrentPage(webView: WebView, page: Int) {
    webView.loadUrl("javascript:setCurrent(${page})")
}

fun setCurrentFamilyUserId(webView: WebView, userId: String) {
    webView.loadUrl("javascript:setCurrentUserId(${userId})")
}

/**
 * The "basic" bridge of the app's web pages: a page asks for another web page or a native screen,
 * closes itself, or has its host reload it. Calls arrive on the WebView's JS thread and are run on
 * the main thread.
 */
open class BaseJsInterface(val context: Context, val refresh: () -> Unit) {

    private val main = Handler(Looper.getMainLooper())

    /** Opens [url] in a new web screen; [params] is the JSON of H5NavigateParams. */
    @JavascriptInterface
    fun navigateToH5(url: String, title: String?, params: String?) {
        val style = params?.takeIf { it.isNotEmpty() }
            ?.let { JsonKit.getInstance().fromJson(it, H5NavigateParams::class.java).titleBarStyle }
            ?: ShowWebActivity.TITLE_BAR_NORMAL
        main.post { ShowWebActivity.loadUrl(context, url, title, style) }
    }

    /** Opens the native screen [page] names; [params] is the JSON of NativeNavigateParams. */
    @JavascriptInterface
    fun navigateToNative(page: String, params: String?) {
        val p = params?.takeIf { it.isNotEmpty() }?.let { JsonKit.getInstance().fromJson(it, NativeNavigateParams::class.java) }
        main.post {
            when (page) {
                "vipCenter" -> ShowRechargeActivity.showVipCenter(context, p?.uId)
                "article" -> p?.duid?.let { ShowWebActivity.showArticleByDuid(context, it) }
                "evaluationDetail" -> p?.let { ShowWebActivity.showEvaluationDetail(context, it.id) }
                "onlineService" -> ShowWebActivity.showOnlineService(context)
                "helpCenter" -> ShowWebActivity.showHelpCenter(context)
            }
        }
    }

    /** Reloads the page through its host. */
    @JavascriptInterface
    fun refreshPage() {
        main.post { refresh.invoke() }
    }

    /** Closes the screen that shows the page. */
    @JavascriptInterface
    fun closePage() {
        main.post { (context as? Activity)?.finish() }
    }
}
