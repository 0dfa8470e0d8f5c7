/*
 * Hosts a WebView that shows either an HTML string, a URL fetched by GET, or a URL fetched by
 * POST, chosen by the fragment arguments that getFragment writes. initialize configures the view,
 * its chrome client, its navigation client and pull-to-refresh, while doExtra performs the actual
 * load. Intercepted navigations open the dialer, an installer or other apps by URI scheme, and
 * everything else is reloaded inside the same view. A file chooser request from the page keeps the
 * WebView callback in a field until the permission flow or the bottom-sheet picker answers it.
 */
package com.mellabex.health.module.h5

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zenlenix.jkit.IntentKit
import com.zenlenix.jkit.LogKit
import com.kroegerama.imgpicker.BottomSheetImagePicker
import com.kroegerama.imgpicker.ButtonType
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.module.data.perAlertDialog
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import kotlinx.android.synthetic.main.fragment_base_web_view.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class ShowWebFragment : CommonFragment(), BottomSheetImagePicker.OnImagesSelectedListener {

    /**
     * Missing arguments fall back to 0, which sends doExtra down its plain URL branch; the keys
     * here must match those written in getFragment.
     */
    private val action by lazy { arguments?.getInt("operateAction", 0) ?: 0 }
    private val loadContent by lazy { arguments?.getString("arg1") }
    private val enableRefresh by lazy { arguments?.getBoolean("arg2") ?: false }
    private val shouldOverrideUrl by lazy { arguments?.getBoolean("arg3") ?: false }
    private val extraContent by lazy { arguments?.getString("arg4") }

    /**
     * Holds the pending file-chooser answer. Every path that answers it also nulls it, so
     * whichever path runs first answers and later paths do nothing.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Only the first finished page URL is stored, and onBackPressedSupport compares it with the
     * current URL.
     */
    private var originalUrlS: String? = null
    private val imgPickerTag = "imgPickerTag"
    private var isLoaded = false

    override fun setViewLayout(): Int = R.layout.fragment_base_web_view

    override fun initialize() {
        // Registered recursively, so it also sees the picker shown in childFragmentManager. If the
        // picker's view is destroyed while an answer is still pending, the page receives null
        // instead of waiting forever.
        parentFragmentManager.registerFragmentLifecycleCallbacks(object :
            FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
                super.onFragmentViewDestroyed(fm, f)
                if (f.tag != imgPickerTag) return
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        }, true)

        baseWebView.settings.apply {
            allowFileAccess = true
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            useWideViewPort = true//自适应尺寸
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW//android 5的http和https的交互
            setGeolocationEnabled(true)
            setSupportZoom(false)
        }
        switchMode()

        // The page can call back into BaseJsInterface under the name basic, and the lambda lets
        // that object trigger a reload through doExtra.
        baseWebView.addJavascriptInterface(BaseJsInterface(getSupportActivity(), { doExtra() }), "basic")
        baseWebView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress == 100) {
                    webViewProgress.hide()
                } else {
                    webViewProgress.show()
                    // Animated setProgress exists only from API 24, and older versions assign the
                    // value directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        webViewProgress.setProgress(newProgress, true)
                    } else {
                        webViewProgress.progress = newProgress
                    }
                }

                super.onProgressChanged(view, newProgress)
            }

            // Returning true tells WebView that the app owns filePathCallback and will call it.
            // The field keeps it until one of the permission or picker callbacks answers.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                this@ShowWebFragment.filePathCallback = filePathCallback
                perAlertDialog(
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    // This is the PermissionsDispatcher wrapper, which runs openFileChooser if
                    // both permissions are granted and otherwise reaches onShowRationale or
                    // onPermissionDenied.
                    openFileChooserWithPermissionCheck()
                }
                return true
            }
        }

        baseWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return super.shouldOverrideUrlLoading(view, request)
                // Navigations whose URL contains this marker are consumed and go nowhere.
                if (uri.toString().contains("openapp.jdmobile"))
                    return true

                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is involved.
                if (uri.toString().startsWith("tel:")) {
                    val intent = Intent(Intent.ACTION_DIAL, uri)
                    startActivity(intent)
                    return true
                }

                // The match ignores case. The download is handed to another app only when an
                // activity can resolve the intent, and true is returned either way so the WebView
                // never loads it.
                if (uri.toString().contains(".apk", true)) {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    if (IntentKit.isAccessible(intent, getSupportActivity()))
                        startActivity(intent)
                    return true
                }

                if (shouldOverrideUrl) {
                    // handleByWechat loads non-weixin URLs itself and returns true, so this
                    // loadUrl runs only when the helper threw.
                    if (!handleByWechat(view, uri.toString())) {
                        view?.loadUrl(uri.toString())
                    }
                    return true
                } else {
                    // handleByAlipay returns false only on an exception, which leads to an in-view
                    // load. Otherwise the default result of the base implementation is returned.
                    return if (!handleByAlipay(view, uri.toString())) {
                        view?.loadUrl(uri.toString())
                        true
                    } else super.shouldOverrideUrlLoading(view, request)
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Every certificate error cancels the load, so pages with invalid certificates are
                // never shown.
                handler?.cancel()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only a failed main document swaps in the error page. Subresource failures go to
                // the default handling and leave the current page in place.
                if (request?.isForMainFrame == true && error != null)
                    view?.loadUrl(DEFAULT_ERROR_PAGE_PATH)
                else super.onReceivedError(view, request, error)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                webViewProgress.show()

                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                webViewProgress.hide()

                if (originalUrlS == null) {
                    originalUrlS = url
                }
                super.onPageFinished(view, url)
            }
        }

        // Scroll offsets reach the host only when it is a ShowWebActivity, and any other activity
        // ignores them.
        baseWebView.viewTreeObserver?.takeIf { it.isAlive }?.addOnScrollChangedListener {
            val activity = getSupportActivity()
            if (activity is ShowWebActivity) activity.onWebViewScroll(baseWebView.scrollY)
        }

        // Consuming the long click keeps the WebView's own long-press behaviour from starting.
        baseWebView.setOnLongClickListener { true }
        if (enableRefresh) {
            refreshLayout.setEnableRefresh(true)
            refreshLayout.setOnRefreshListener {
                doExtra()
                // The refresh indicator closes after 500 ms whether or not the reload has
                // finished.
                refreshLayout.finishRefresh(500)
            }
        }
    }

    override fun doExtra() {
        // isLoaded is set even when nothing is loaded, so a later onSupportVisible may call
        // reload. For example, action 2 with empty extraContent loads nothing.
        isLoaded = true
        if (loadContent.isNullOrEmpty())
            return

        when {
            action == 1 -> {
                LogKit.d(javaClass.simpleName, "加载富文本")
                // Action 1 treats loadContent as the HTML body itself, with the charset given as
                // the UTF-8 name.
                baseWebView.loadData(loadContent!!, "text/html", Charsets.UTF_8.name())
            }
            action == 2 -> {
                LogKit.d(javaClass.simpleName, "post请求：${loadContent}, $extraContent")
                if (!extraContent.isNullOrEmpty())
                    baseWebView.postUrl(loadContent!!, extraContent!!.toByteArray(Charsets.UTF_8))
            }
            else -> {
                LogKit.d(javaClass.simpleName, "加载url：${loadContent!!}")
                baseWebView.loadUrl(loadContent!!)
            }
        }
    }

    private fun switchMode() {
    }

    override fun onResume() {
        super.onResume()
        baseWebView?.onResume()
    }

    override fun onSupportVisible() {
        super.onSupportVisible()

        // Only content starting with one fixed report address reloads on becoming visible again,
        // and only after doExtra has run at least once. The reload is posted so it runs after the
        // current frame.
        if (isLoaded && loadContent?.startsWith("https://m.health-app.example/#/pages/family/report") == true)
            post { baseWebView.reload() }
    }

    override fun onPause() {
        super.onPause()
        baseWebView?.onPause()
    }

    override fun onDestroyView() {
        // The WebView is stopped, detached from its chrome client and destroyed before super tears
        // the view down. Errors are swallowed so that super.onDestroyView still runs.
        try {
            baseWebView?.let {
                it.stopLoading()
                it.webChromeClient = null
                it.setDownloadListener(null)
                it.destroy()
            }
        } catch (ignore: Exception) {
        }

        super.onDestroyView()
    }

    override fun onBackPressedSupport(): Boolean {
        // When the first page came from that support host and the user is still on it, back leaves
        // the screen instead of walking WebView history.
        originalUrlS?.let {
            if (it.contains("support.qq.com")) {
                if (it == baseWebView.url)
                    return super.onBackPressedSupport()
            }
        }

        return with(baseWebView) {
            // Otherwise back walks WebView history first and only closes the screen once there is
            // nothing left to go back to.
            if (canGoBack()) {
                goBack()
                true
            } else super.onBackPressedSupport()
        }
    }

    //微信唤起
    private fun handleByWechat(webView: WebView?, url: String): Boolean {
        try {
            if (url.startsWith("weixin://")) {
                val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                webView?.context?.startActivity(intent)
                return true
            }
        } catch (ex: Exception) {
            return false
        }
        // Any other URL is loaded here, which is why callers receive true.
        webView?.loadUrl(url)
        return true
    }

    //支付宝唤起
    private fun handleByAlipay(webView: WebView?, url: String): Boolean {
        try {
            if (url.startsWith("alipays://")) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (IntentKit.isAccessible(intent, getSupportActivity()))
                    startActivity(intent)
                else showCenterToast(R.string.alipay_not_install)
                return true
            }
        } catch (ex: Exception) {
            return false
        }
        webView?.loadUrl(url)
        return true
    }

    @NeedsPermission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun openFileChooser() {
        // The authority is the package name plus .fileProvider, used for photos taken with the
        // camera, so it must match a FileProvider declared for that authority.
        val picker = BottomSheetImagePicker.Builder(getSupportActivity().packageName + ".fileProvider")
            .cameraButton(ButtonType.Tile)
            .galleryButton(ButtonType.Tile)
            .columnSize(R.dimen.columnSize)
            .singleSelectTitle(R.string.choose_photo)
            .emptyText(R.string.no_content_yet)
            .loadingText(R.string.loading)
        // The tag must equal imgPickerTag so the lifecycle callback in initialize recognises this
        // picker.
        picker.show(childFragmentManager, imgPickerTag)
    }

    @OnShowRationale(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onShowRationale() {
        // The pending chooser answer is released with null before the dialog opens, so the page is
        // not left waiting while the user visits settings.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        newAlertDialog(R.string.need_camera_permission, { IntentKit.toAppSettingPage(getSupportActivity()) })
    }

    @OnPermissionDenied(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onPermissionDenied() {
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        showCenterToast(R.string.lack_of_needed_permission)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This forwards the result to the PermissionsDispatcher handler, which decides between
        // openFileChooser and the denial callbacks.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onImagesSelected(uris: List<Uri>, tag: String?) {
        // An empty selection answers null. ifEmpty then yields null, so the let block is skipped.
        // Two picked images are passed on as a two-element array.
        uris.ifEmpty {
            filePathCallback?.onReceiveValue(null)
            null
        }?.let { filePathCallback?.onReceiveValue(uris.toTypedArray()) }

        filePathCallback = null
    }

    companion object {
        //错误界面加载的html
        val DEFAULT_ERROR_PAGE_PATH = forString(R.string.no_network_html_link)

        /** * @param loadContent 加载内容，若为富文本，则为内容实体，若为url，则为对应的链接
         * @param enableRefresh 是否开启下拉刷新
         * @param shouldOverrideUrl true表示在业务内部唤起各种微信页面并保持拉起后不关闭但是跳转回来后需重新渲染h5页面，false表示在业务内部唤起支付宝仅仅唤起不关闭但是跳转回来后h5页面不需重新渲染
         * @param extraContent post请求时的content
         */
        fun getFragment(action: Int, loadContent: String? = null, enableRefresh: Boolean = false, shouldOverrideUrl: Boolean = false, extraContent: String? = null) =
            ShowWebFragment().apply {
                // Null values are still written to the bundle, so lazy reads of arg1 and arg4 see
                // null, and the boolean reads get their stored values.
                arguments = bundleOf(
                    "operateAction" to action,
                    "arg1" to loadContent,
                    "arg2" to enableRefresh,
                    "arg3" to shouldOverrideUrl,
                    "arg4" to extraContent
                )
            }
    }
}
