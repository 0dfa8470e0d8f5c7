/*
 * Shows a bound glucometer's id and last update time, and unbinds it after the user confirms a
 * dialog. The values come from intent extras: the id from "arg1" (empty if absent), the time in
 * milliseconds from "arg2" (the current time if absent), and the user id from "arg3" (else the
 * selected family id). Unbinding sends a DELETE request with uid and imei, then shows a toast and
 * closes the screen.
 */
package com.mellabex.health.module.data.bloodSugar.glucometer

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import com.google.android.material.button.MaterialButton
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.deleteRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showIconToast

import rxhttp.toParser

class GlucometerInfoActivity : CommonActivity() {

    private val imei by lazy { intent.getStringExtra("arg1")?:"" }
    /**
     * If the extra is missing, the screen shows the moment it was opened as the last update.
     */
    private val updateTime by lazy { intent.getLongExtra("arg2", System.currentTimeMillis()) }
    private val userId by lazy { intent.getStringExtra("arg3") ?: UserConfigMMKV.getSelectedFamilyId() }

    companion object {
        /**
         * Passes no "arg3", so userId falls back to the selected family id.
         */
        fun show(context: Context, imei: String, updateTime: Long) {
            context.startActivity(Intent(context, GlucometerInfoActivity::class.java).apply {
                putExtra("arg1", imei)
                putExtra("arg2", updateTime)
            })
        }
    }

    override fun initialize() {
        setAppBarTitle(R.string.device_detail)
        findViewById<TextView>(R.id.glucometerId).text = imei
        // The localized label, a colon, then the time in the yyyy-MM-dd HH:mm:ss pattern.
        findViewById<TextView>(R.id.latestTime).text =
            forString(R.string.last_update) + ":" +TimeKit.toPatternString(updateTime, "yyyy-MM-dd HH:mm:ss")
    }

    override fun bindEvent() {

        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<MaterialButton>(R.id.disconnectGlucometer).setOnClickListener {
            newAlertDialog(R.string.disconnect_glucometer_confirm_tip, {
                disconnectGlucometer()
            })
        }
    }

    fun disconnectGlucometer() {
        execute(rxLifeScope, {
            deleteRequest("/user/device/removeMatch", hashMapOf(
                "uid" to userId,
                "imei" to imei
            ), false).toParser(object : ResultBodyParser<Any>() {}).await()
            // Runs only if await did not throw, so the screen stays open when the request fails.
            showIconToast(R.string.disconnect_succcess, R.drawable.ic_done)
            finish()
        }, onError = null, onStart = { showProgressDialog(R.string.operating) }, onFinally = { dismissProgressDialog() })
    }

    override fun setViewLayout() = R.layout.activity_glucometer_info
}
