/*
 * Shows short toasts centred on screen, either plain text or an icon above the text, from string
 * resources or ready strings. Every public entry resolves resources through the application
 * context and ends in one of two builders, both wrapped in onMainThread, so callers on any thread
 * are accepted. A call made off the main thread is posted to the shared main handler, so its toast
 * appears after the caller has returned.
 */
package com.mellabex.health.tools

import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.GlobalVar

/**
 * Toasts shown in the middle of the screen. They may be asked for from any thread; they are shown
 * on the main thread.
 */
private fun onMainThread(block: () -> Unit) {
    // On the main thread the block runs at once; from any other thread it is queued, because a
    // toast must be built on a thread with a looper.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else GlobalVar.globalMainHandler.post(block)
}

fun showCenterToast(@StringRes msgRes: Int) = showCenterToast(msgContent = CommonApp.obtain().getString(msgRes))

fun showCenterToast(msgContent: String) = onMainThread {
    Toast.makeText(CommonApp.obtain(), msgContent, Toast.LENGTH_SHORT).apply {
        setGravity(Gravity.CENTER, 0, 0)
    }.show()
}

/**
 * The JvmName keeps these receiver functions from clashing on the JVM with the top-level overloads
 * that take the same single parameter.
 */
@JvmName("showCenterToastOf")
fun Int.showCenterToast() = showCenterToast(msgRes = this)

@JvmName("showCenterToastOf")
fun String.showCenterToast() = showCenterToast(msgContent = this)

fun showErrorToast(@StringRes msgRes: Int) = showIconToast(CommonApp.obtain().getString(msgRes), R.drawable.ic_toast_error)

fun showErrorToast(msgContent: String) = showIconToast(msgContent, R.drawable.ic_toast_error)

fun showSuccessToast(@StringRes msgRes: Int) = showIconToast(msgRes, R.drawable.ic_done)

fun showIconToast(@StringRes msgRes: Int, @DrawableRes iconRes: Int) =
    showIconToast(CommonApp.obtain().getString(msgRes), iconRes)

/**
 * The icon above the text, both in the middle of the screen.
 */
private fun showIconToast(msgContent: String, @DrawableRes iconRes: Int) = onMainThread {
    val app = CommonApp.obtain()
    // Inflated without a parent, because the view becomes the toast's whole content.
    val content = LayoutInflater.from(app).inflate(R.layout.view_toast_icon, null)
    content.findViewById<ImageView>(R.id.toastIcon).setImageResource(iconRes)
    content.findViewById<TextView>(R.id.toastText).text = msgContent
    Toast(app).apply {
        // The custom view is set through the deprecated setter; the annotation only silences that
        // warning.
        @Suppress("DEPRECATION")
        view = content
        duration = Toast.LENGTH_SHORT
        setGravity(Gravity.CENTER, 0, 0)
    }.show()
}
