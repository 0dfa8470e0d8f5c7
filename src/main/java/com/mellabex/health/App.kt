/*
 * Sets up the app's shared libraries at startup and handles the user session. doCommonInit
 * configures logging, global state, toasts, the app helper, HTTP, fragment navigation and the list
 * loading-state views, in that order. Signing in stores the user and makes their uid the current
 * family id. Signing out runs on the worker scope: it asks the server to log out, then clears the
 * push binding and stored user info and restarts the app; auth expiry shows a toast and then signs
 * out the same way. Configuration changes reapply the language setting.
 */
package com.mellabex.health

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.webkit.WebView
import com.zenlenix.jkit.AppKit
import com.zenlenix.jkit.LogKit
import com.zenlenix.jkit.ToastKit
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.GlobalVar
import com.mellabex.health.entity.User
import com.mellabex.health.loadsir.HealthDataNoContentCallback
import com.mellabex.health.loadsir.HealthDataNoDeviceCallback
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.loadsir.ListErrorCallback
import com.mellabex.health.loadsir.ListLoadingCallback
import com.mellabex.health.loadsir.NoDataAndEvaluationCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.Api
import com.mellabex.health.network.HttpKit
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.postRequest
import com.mellabex.health.push.PushManager
import com.mellabex.health.tools.LanguageKit
import com.mellabex.health.tools.showErrorToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import me.yokeyword.fragmentation.Fragmentation
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class App : CommonApp() {

    /**
     * Both scopes use a SupervisorJob, so one failed child coroutine does not cancel the others
     * launched on the same scope.
     */
    val applicationMainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val applicationWorkerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Set while a sign-out is running, so overlapping onSignOut calls, such as several
     * auth-expired responses arriving together, return early instead of repeating the logout.
     */
    var isSigningOut = false

    override fun doCommonInit() {
        enableLog()
        GlobalVar.obtain()
        ToastKit.init(this)
        AppKit.obtain().init(this)
        configHttp()
        configFragmentation()
        configLoadSir()
    }

    override fun doMainProcessInit() {
        WebView.setWebContentsDebuggingEnabled(false)
    }

    override fun enableLog() {
        System.setProperty("kotlinx.coroutines.debug", "off")
        LogKit.enableLogger(false)
    }

    override fun configHttp() {
        // A base URL given as the system property wins; otherwise the fixed default is used. It is
        // assigned before HttpKit.initialize runs below.
        Api.Url.BASE_URL = System.getProperty("health.api.baseUrl") ?: "https://api.health.example/admin"

        HttpKit.initialize(this)
    }

    override fun configFragmentation() {
        Fragmentation.builder()
            // 隐藏悬浮球 ; 其他Mode:SHAKE: 摇一摇唤出   BUBBLE：显示悬浮球
            .stackViewMode(Fragmentation.NONE)
            .debug(false)
            .handleException { it.printStackTrace() }
            .install()
    }

    private fun configLoadSir() {
        // buildDefault registers these six callbacks as LoadSir's default set for loading, error,
        // empty and no-data states.
        LoadSir.create()
            .addCallback(ListLoadingCallback())
            .addCallback(ListErrorCallback())
            .addCallback(ListEmptyCallback())
            .addCallback(HealthDataNoDeviceCallback())
            .addCallback(HealthDataNoContentCallback())
            .addCallback(NoDataAndEvaluationCallback())
            .buildDefault()
    }

    override fun onSignIn(user: User) {
        UserConfigMMKV.setUser(user)
        UserConfigMMKV.setCurrentFamilyId(user.uid)
    }

    override fun onSignOut() {
        applicationWorkerScope.launch {
            try {
                if (isSigningOut) {
                    return@launch
                }
                isSigningOut = true
                // 本地清理在请求失败时同样执行
                try {
                    // The server logout is attempted once. Whether it succeeds or throws, the same
                    // local cleanup and restart follow, so a network failure still signs the user
                    // out locally.
                    postRequest("/user/login/logout", HashMap(), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                        .toParser(object : ResultBodyParser<Any>() {})  // content可为Json , List<xxx> , String等各种类型，这里应该指定为Any
                        .await()
                    PushManager.unbindTokenOfUser()
                    UserConfigMMKV.clearUserInfo()

                    AppKit.obtain().restartApp(this@App)
                } catch (ex: Exception) {
                    PushManager.unbindTokenOfUser()
                    UserConfigMMKV.clearUserInfo()

                    AppKit.obtain().restartApp(this@App)
                }
                // The flag stays set for 200 ms after the restart call returns, so sign-out
                // requests arriving in that window are ignored.
                delay(200)
                isSigningOut = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onAuthExpired() {
        showErrorToast(R.string.auth_expired)
        onSignOut()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LanguageKit.updateLanguageSetting(this)
    }
}
