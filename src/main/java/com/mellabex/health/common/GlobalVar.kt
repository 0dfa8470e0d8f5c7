/*
 * Builds one lazily made instance with double-checked locking. instance is volatile and is read
 * once without the lock and again inside synchronized, so only the first caller builds it. Every
 * value is computed once in the constructor from the application context. The screen size is
 * therefore the size at first use and is not updated later.
 */
package com.mellabex.health.common

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.mellabex.health.constants.Constants
import java.io.File

/**
 * App-wide values made once from the application: the two key-value stores behind AppConfigMMKV
 * and UserConfigMMKV, the screen size and the app's folders.
 */
class GlobalVar private constructor(context: Context) {

    companion object {

        /**
         * Posts work to the main thread from any thread. It is made when the companion is first
         * used.
         */
        val globalMainHandler = Handler(Looper.getMainLooper())

        @Volatile
        private var instance: GlobalVar? = null

        /**
         * The first call builds everything from CommonApp, so it must come after CommonApp.onCreate
         * has set the instance (App.doCommonInit calls it first).
         */
        fun obtain(): GlobalVar = instance ?: synchronized(this) {
            instance ?: GlobalVar(CommonApp.obtain<CommonApp>()).also { instance = it }
        }
    }

    /**
     * App settings; kept when the user signs out.
     */
    val configMMKV: SharedPreferences = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)

    /**
     * Settings of the signed-in user; cleared on sign-out.
     */
    val userMMKV: SharedPreferences = context.getSharedPreferences("user_config", Context.MODE_PRIVATE)

    /**
     * The JvmName avoids a clash on the JVM with getScreenWith below, which would otherwise
     * compile to the same getter name.
     */
    @get:JvmName("screenWithValue")
    val screenWith: Int = context.resources.displayMetrics.widthPixels

    val screenHeight: Int = context.resources.displayMetrics.heightPixels

    /**
     * Downloaded files (the upgrade APK) go here.
     */
    val downloadPath: String = appFolder(context, Constants.Folder.DOWNLOAD)

    /**
     * Pictures copied here before they are uploaded.
     */
    val imgCachePath: String = appFolder(context, Constants.Folder.IMAGE)

    fun getScreenWith(): Int = screenWith

    private fun appFolder(context: Context, name: String): String {
        // Falls back to internal storage when getExternalFilesDir gives null, for example when
        // external storage is not available.
        val folder = File(context.getExternalFilesDir(null) ?: context.filesDir, name)
        // mkdirs also makes any missing parent folders and leaves an existing folder as it is.
        folder.mkdirs()
        return folder.absolutePath
    }
}
