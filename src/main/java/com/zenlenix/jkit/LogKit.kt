/*
 * Forwards to android.util.Log unless logging has been turned off with enableLogger; the switch is
 * process-wide and starts on.
 */
package com.zenlenix.jkit

import android.util.Log

/**
 * android.util.Log that can be switched off as a whole.
 */
object LogKit {

    private var enabled = true

    fun enableLogger(enable: Boolean) {
        enabled = enable
    }

    fun d(tag: String, msg: String) {
        if (enabled) Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        if (enabled) Log.i(tag, msg)
    }

    fun e(tag: String, tr: Throwable) {
        // The throwable's message is the log text, and its stack trace follows.
        if (enabled) Log.e(tag, tr.message, tr)
    }
}

/**
 * Debug level, under the fixed tag LogKit.
 */
fun log(msg: String) = LogKit.d("LogKit", msg)
