/*
 * Binds a glucometer to a user account. The device id field is prefilled from the "arg1" extra,
 * can be replaced with the result of the QR scan screen, and is read when the bind button is
 * pressed. The id and the user id are then sent in a POST request. The user id comes from the
 * "arg2" extra, or else the selected family id from UserConfigMMKV. A progress dialog covers the
 * request, and on success a toast is shown and the screen closes.
 */
package com.mellabex.health.module.data.bloodSugar.glucometer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.ImageView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.rxLifeScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenlenix.jkit.ToastKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.scan.ScanGlucometerQrCodeActivity
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showIconToast

import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class BindGlucometerActivity : CommonActivity() {

    /**
     * Read lazily from the "arg1" extra and may be null.
     */
    private val sn: String? by lazy { intent.getStringExtra("arg1") }

    val userId by lazy { intent.getStringExtra("arg2") ?: UserConfigMMKV.getSelectedFamilyId() }

    // Fills the device id field with the serial number read from the scanned QR code
    private val scanBarCodeResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A cancelled scan leaves the current field text unchanged.
        if (it.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val result = it.data?.getStringExtra("arg1")
        // A scan that returns no "arg1" string is reported as an unsupported code instead of
        // clearing the field.
        if (result == null) showErrorToast(R.string.qr_code_not_supported)
        else findViewById<TextInputEditText>(R.id.glucometerId).setText(result)
    }

    companion object {
        /**
         * Starts the screen with no extras, so sn is null and userId falls back to the selected
         * family id.
         */
        fun show(context: Context) {
            context.startActivity(Intent(context, BindGlucometerActivity::class.java))
        }
    }

    override fun initialize() {
        setAppBarTitle(R.string.bind_device)
        findViewById<TextInputEditText>(R.id.glucometerId).setText(sn)
    }

    override fun bindEvent() {

        findViewById<ImageView>(R.id.collapseAppBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<TextInputLayout>(R.id.inputLayout).setEndIconOnClickListener {
            scanBarCodeResult.launch(Intent(this, ScanGlucometerQrCodeActivity::class.java))
        }

        findViewById<MaterialButton>(R.id.bindGlucometer).setOnClickListener {
            val imei = findViewById<TextInputEditText>(R.id.glucometerId).text.toString()
            // Only an empty id is refused here, so text made only of spaces is still sent.
            if (imei.isEmpty()) {
                ToastKit.show(R.string.plz_input_device_id)
                return@setOnClickListener
            }

            // The progress dialog shown in onStart is dismissed in onFinally.
            execute(rxLifeScope, {
                postRequest("/user/device/match", hashMapOf<String, Any?>(
                    "imei" to imei,
                    "uid" to userId
                ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(object : ResultBodyParser<Any>() {}).await()
                // These lines run only after await returns without throwing, so a failed request
                // leaves the screen open.
                showIconToast(R.string.connect_success, R.drawable.ic_done)
                finish()
            }, onError = null, onStart = { showProgressDialog(R.string.operating) }, onFinally = { dismissProgressDialog() })
        }
    }

    override fun setViewLayout() = R.layout.activity_bind_glucometer
}
