/*
 * Base Application that stores itself in a static holder on create, then runs common setup and
 * either main-process or sub-process setup, chosen by comparing the current process name with the
 * package name.
 */
package com.mellabex.health.common

import android.app.Application
import com.zenlenix.jkit.PackageKit
import com.mellabex.health.entity.User
import kotlin.jvm.JvmStatic

open class CommonApp : Application() {

    companion object {

        private var instance: CommonApp? = null

        @JvmStatic
        fun <T : CommonApp> obtain(): T = run { instance as T }

        // Without a type argument the caller gets the app as CommonApp, also as a call receiver.
        @JvmStatic
        @JvmName("obtainApp")
        fun obtain(): CommonApp = instance!!

    }

    final override fun onCreate() {
        super.onCreate()
        // Stored before any init hook runs, so the hooks can call obtain.
        instance = this
        doCommonInit()
        if (PackageKit.getCurrentProcessName(this) == packageName) { // 应用主进程
            doMainProcessInit()
        } else { // 子进程
            doSubProcessInit()
        }
    }

    open fun enableLog() { }

    open fun configHttp(){ }

    open fun configFragmentation() { }

    // 主子进程都初始化
    open fun doCommonInit(){}

    // 只在主进程初始化
    open fun doMainProcessInit(){}

    // 只在子进程初始化
    open fun doSubProcessInit(){}

    open fun onSignIn(user: User){ }

    open fun onSignOut() { }

    open fun onAuthExpired(){ }

}
