/*
 * Builds and launches system intents: this app's page in settings, the page that grants the right
 * to install unknown apps, and the package installer for an APK. Every launch goes through the
 * private start, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, so an
 * application context can launch them too.
 */
package com.zenlenix.jkit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

object IntentKit {

    /** Opens this app's page in the system settings. */
    fun toAppSettingPage(context: Context) {
        start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
    }

    /** True when some activity can handle intent. */
    fun isAccessible(intent: Intent, context: Context?): Boolean =
        context != null && intent.resolveActivity(context.packageManager) != null

    fun start(context: Context, cls: Class<*>) = start(context, Intent(context, cls))

    /** Whether this app may install packages (always on before Android 8). */
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /**
     * Hands apk to the package installer through the FileProvider of authority. Without the right
     * to install, opens the settings page that grants it instead and returns false.
     */
    fun installApk(context: Context, appContext: Context, apk: File, authority: String): Boolean {
        // canInstall is always true before Android 8, so this branch is taken only on 8 and later.
        if (!canInstall(appContext)) {
            start(
                context,
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${appContext.packageName}"))
            )
            return false
        }
        // getUriForFile throws IllegalArgumentException when apk lies outside the paths configured
        // for authority.
        val uri = FileProvider.getUriForFile(appContext, authority, apk)
        // The read grant lets the installer open the content URI that the FileProvider hands out.
        start(
            context,
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        // True only means the installer was launched, not that the installation finished.
        return true
    }

    private fun start(context: Context, intent: Intent) {
        // Starting an activity from a non-Activity context without NEW_TASK throws
        // AndroidRuntimeException.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
