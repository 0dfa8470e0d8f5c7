package com.mellabex.health.module.h5

import android.webkit.WebView

/**
 * The page number goes into setCurrent as a numeric JS literal.
 */
fun setCurrentPage(webView: WebView, page: Int) {
    webView.loadUrl("javascript:setCurrent(${page})")
}

fun setCurrentFamilyUserId(webView: WebView, userId: String) {
    webView.loadUrl("javascript:setCurrentUserId(${userId})")
}
