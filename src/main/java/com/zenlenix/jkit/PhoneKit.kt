/*
 * Reads the device's Settings.Secure ANDROID_ID.
 */
package com.zenlenix.jkit

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

object PhoneKit {

    /**
     * Silences the lint warning about reading hardware identifiers.
     */
    @SuppressLint("HardwareIds")
    fun androidId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
