/*
 * Hosts a recharge or VIP web page in a WebView, taking the address from the "arg1" intent extra.
 * initialize themes the screen, configures the WebView, exposes a JavaScript bridge and installs
 * clients that route links and show progress. doExtra loads the page on its first call and reloads
 * it after that, recording this in isLoadUrl. onResume reads the same flag and passes a pending
 * familyUserId to the page's callback only after a load has started. showVipCenter builds the
 * launching intent.
 */
package com.mellabex.health.module.h5

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.transparentStatusBar
import kotlinx.android.synthetic.main.activity_show_recharge_web_view.*

class ShowRechargeActivity : CommonActivity() {

    /**
     * 用户uid，回到页面时传给 H5 的 callback
     */
    var familyUserId = ""

    // Read lazily from the "arg1" extra. A missing extra gives an empty string, so the prefix
    // checks below fail and doExtra loads an empty address.
    private val url: String by lazy { intent.getStringExtra("arg1") ?: "" }
    // Set only by doExtra. While false, doExtra loads instead of reloading and onResume skips the
    // page callback.
    private var isLoadUrl = false

    override fun setViewLayout() = R.layout.activity_show_recharge_web_view
    override fun initialize() {

        // A VIP-center address switches the page and app bar to a dark scheme. showVipCenter
        // always produces such an address, with a query string appended, so the prefix test still
        // matches.
        if (url.startsWith("https://m.health-app.example/#/pages/vip/center")) {
            transparentStatusBar(false)
            rechargeWebLayout.setBackgroundColor(Color.parseColor("#FF353A53"))
            appBar.setBackgroundColor(Color.parseColor("#FF353A53"))
            appBarTitle.setTextColor(forColor(R.color.text_1_rev))
            appBarLeftButton.imageTintList =
                ColorStateList.valueOf(forColor(R.color.windowBg_1))
        }

        val webSettings = baseWebView.settings
        webSettings.apply {
            //允许访问文件
            allowFileAccess = true
            //支持js
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            //使用默认缓存策略
            cacheMode = WebSettings.LOAD_DEFAULT
            // 适应内容大小
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            //自适应屏幕
            useWideViewPort = true
            loadWithOverviewMode = true
            //允许 https 页面加载 http 资源
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            //允许地理定位（若允许，此处还需提供一定的权限升级、询问弹框、监听接口以提供给用户选择）
            setGeolocationEnabled(true)
            //关闭webview中缩放
            setSupportZoom(false)
        }

        // The bridge is exposed to page scripts as "basic". Its lambda runs doExtra, which reloads
        // once the first load has happened.
        baseWebView.addJavascriptInterface(VipJsInterface(this) {
            doExtra()
        }, "basic")

        baseWebView.webChromeClient = object : WebChromeClient() {
            //进度条
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // 优化进度条
                if (newProgress == 100) {
                    webViewProgress.hide()
                } else {
                    webViewProgress.show()
                    // The animated setProgress overload exists only from API 24, so older devices
                    // set the property directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        webViewProgress.setProgress(newProgress, true)
                    } else {
                        webViewProgress.progress = newProgress
                    }
                }
                super.onProgressChanged(view, newProgress)
            }
        }

        baseWebView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A request with no URL falls back to the default handling.
                val str = request?.url?.toString() ?: return super.shouldOverrideUrlLoading(
                    view,
                    request
                )
                return when {
                    str.startsWith("weixin://") -> {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(str)))
                        } catch (e: Exception) {
                            showCenterToast("该手机没有安装微信")
                        }
                        true
                    }
                    str.startsWith("http") || str.startsWith("https") -> {
                        // URLs containing the payment host are loaded by hand with a Referer
                        // header. Returning true keeps the WebView from also loading the same URL
                        // without the header.
                        if (str.contains("wx.tenpay.com") ) {
                            val extraHeaders = HashMap<String, String>()
                            extraHeaders["Referer"] = "https://m.health-app.example"
                            view?.loadUrl(str, extraHeaders)
                            true
                        } else {
                            false
                        }

                    }
                    else -> {
                        // Any other scheme is swallowed, so neither the WebView nor another app
                        // opens it.
                        true
                    }
                }
            }

            /**
             * 处理请求 Ssl 的返回错误
             */
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // 证书校验失败时中止加载
                handler?.cancel()
            }

            /**
             * webViewLoad错误时回调
             */
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only failures of the main frame swap in the error page. Errors on sub-resources
                // go to the default handling, and the return skips super.
                if (request?.isForMainFrame == true && error != null) {
                    //加载自定义错误页面
                    view?.loadUrl(ShowWebFragment.DEFAULT_ERROR_PAGE_PATH)
                    return
                }
                super.onReceivedError(view, request, error)
            }

            /**
             * 页面开始加载时回调
             */
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                webViewProgress.show()
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // 隐藏进度条
                webViewProgress.hide()
                super.onPageFinished(view, url)
            }
        }

        baseWebView.setOnLongClickListener {
            // Returning true consumes the long press, so the default long-press handling is
            // suppressed only on the VIP-center page.
            !url.contains("https://m.health-app.example/#/pages/vip/center")
        }

    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }

    }

    // The first call loads url and sets the flag. Every later call reloads the current page.
    override fun doExtra() {
        if (isLoadUrl) {
            baseWebView.reload()
        } else {
            baseWebView.loadUrl(url)
            isLoadUrl = true
        }
    }

    override fun onResume() {
        super.onResume()
        baseWebView?.onResume()
        if (isLoadUrl) {
            if (familyUserId.isNotEmpty()) {
                // For example, a familyUserId of "42" runs javascript:callback('42'). The value is
                // then cleared, so later resumes do not repeat the callback until a new id is
                // assigned.
                baseWebView?.evaluateJavascript("javascript:callback('$familyUserId')") {
                }
                familyUserId = ""
            }
        }
    }

    override fun onPause() {
        super.onPause()
        baseWebView?.onPause()
    }

    override fun onDestroy() {
        // The WebView stops loading and drops its chrome client and download listener before
        // destroy. Any exception is ignored, so super.onDestroy always runs.
        try {
            baseWebView?.apply {
                stopLoading()
                webChromeClient = null
                setDownloadListener(null)
                destroy()
            }
        } catch (ignore: Exception) {
        }
        super.onDestroy()
    }

    override fun onBackPressedSupport() {
        // Back first walks the WebView's own history and leaves the screen only when there is
        // none.
        if (baseWebView.canGoBack()) {
            baseWebView.goBack()
        } else {
            super.onBackPressedSupport()
        }
    }

    companion object {
        var orderId = ""
        /**
         * uid defaults to the stored user's uid. Through the string template, a null uid is
         * written into the query as the text "null".
         */
        fun showVipCenter(context: Context, uid: String? = UserConfigMMKV.user?.uid) {
            context.startActivity(Intent(context, ShowRechargeActivity::class.java).apply {
                putExtra("arg1", "https://m.health-app.example/#/pages/vip/center" + "?familyUserId=${uid}")
            })
        }
    }

}
