/*
 * Reads this app's version code and name, and the name of the process the code runs in.
 */
package com.zenlenix.jkit

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import androidx.core.content.pm.PackageInfoCompat

object PackageKit {

    /**
     * PackageInfoCompat merges versionCode and, from Android 9, versionCodeMajor into one long.
     */
    fun versionCode(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    /**
     * A missing versionName comes back as an empty string.
     */
    fun versionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** Name of the process this code runs in. */
    fun getCurrentProcessName(context: Context): String? {
        // Looks the current pid up in the running processes first; if it is not listed, falls back
        // to Application.getProcessName on Android 9 and later, else returns null.
        val pid = Process.myPid()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
            ?.firstOrNull { it.pid == pid }
            ?.let { return it.processName }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() else null
    }
}
