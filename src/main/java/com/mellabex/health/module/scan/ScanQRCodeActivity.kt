/*
 * Runs a camera scanner that looks for an IMEI-like run of digits in a QR, Code 128 or Code 39
 * code and hands it back to the caller. Camera setup waits for the permission flow started in
 * doExtra. That flow ends either in initScanView or in a dialog or toast that closes the screen.
 * Each decode pauses the scanner view. It resumes when the text is missing or has no match, and a
 * match finishes the activity with RESULT_OK and the digits under "arg1".
 */
package com.mellabex.health.module.scan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.BeepManager
import com.zenlenix.jkit.IntentKit
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.bind.BindWatchActivity
import com.mellabex.health.module.data.perAlertDialog
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.transparentStatusBar
import java.util.regex.Pattern

class ScanQRCodeActivity : CommonActivity(), BarcodeCallback {

    /**
     * Read once, on first use; when it is absent, the manual-bind path falls back to the signed-in
     * user's uid.
     */
    private val familyUserId by lazy { intent.getStringExtra("arg1") }

    /**
     * Created only in initScanView, so it stays unset until the camera permission is granted.
     */
    private lateinit var beepManager: BeepManager

    override fun setViewLayout(): Int {
        return R.layout.activity_scan_qr_code
    }

    override fun initialize() {
        transparentStatusBar(false)
        findViewById<View>(R.id.appBar).setBackgroundColor(R.color.transparent.forColor())
        val leftButton = findViewById<ImageView>(R.id.appBarLeftButton)
        leftButton.setColorFilter(R.color.white.forColor())
        leftButton.setBackgroundResource(R.drawable.shape_alpha_black_circle)
        findViewById<DecoratedBarcodeView>(R.id.barcodeView).setStatusText("")
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
        findViewById<TextView>(R.id.toFindQrCode).setOnClickListener {
            ShowWebActivity.showHowToFindImei(this)
        }
        findViewById<LinearLayout>(R.id.bindManuallyLayout).setOnClickListener {
            val bindIntent = Intent(this, BindWatchActivity::class.java)
            // Passes the same "arg1" key to the bind screen, so a manual bind targets the same
            // user a scan would.
            bindIntent.putExtra("arg1", familyUserId ?: UserConfigMMKV.getUser()?.uid)
            // CLEAR_TOP reuses a BindWatchActivity already on the back stack, and finish keeps
            // this scanner from coming back on back.
            bindIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(bindIntent)
            finish()
        }
    }

    override fun doExtra() {
        perAlertDialog(arrayOf(Manifest.permission.CAMERA)) {
            initScanViewWithPermissionCheck()
        }
    }

    override fun barcodeResult(result: BarcodeResult?) {
        beepManager.playBeepSoundAndVibrate()
        //暂停
        findViewById<DecoratedBarcodeView>(R.id.barcodeView).pause()

        // A null result or null text shows a toast and resumes decoding rather than leaving the
        // camera paused.
        val text = result?.result?.text ?: kotlin.run {
            showCenterToast(R.string.tip_no_result_for_scan)
            findViewById<DecoratedBarcodeView>(R.id.barcodeView).resume()
            return
        }

        val imei = extractImei(text)
        // When no digit run of the needed length is found, the dialog's confirm action resumes
        // scanning so another code can be tried.
        if (imei.isNullOrEmpty()) {
            newAlertDialog(
                R.string.qr_code_not_supported,
                {
                    //继续
                    findViewById<DecoratedBarcodeView>(R.id.barcodeView).resume()
                },
                yesRes = R.string.i_know,
                noRes = 0
            )
            return
        } else {
            val intent = Intent()
            intent.putExtra("arg1", imei)
            // The caller gets the extracted digits under "arg1", not the full scanned text.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    fun initScanView() {
        val formats = arrayListOf(
            BarcodeFormat.QR_CODE,
            BarcodeFormat.CODE_128,
            BarcodeFormat.CODE_39
        )
        // Limits decoding to these three formats.
        findViewById<DecoratedBarcodeView>(R.id.barcodeView).decoderFactory =
            DefaultDecoderFactory(formats)
        findViewById<DecoratedBarcodeView>(R.id.barcodeView).decodeContinuous(this)
        beepManager = BeepManager(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Lets the scanner view take the key first; only keys it does not handle reach the default
        // activity handling.
        return findViewById<DecoratedBarcodeView>(R.id.barcodeView).onKeyDown(keyCode, event)
                || super.onKeyDown(keyCode, event)
    }

    fun onShowRationale() {
        // The confirm action opens the app settings page, and both actions close this screen.
        newAlertDialog(
            R.string.need_camera_permission,
            {
                IntentKit.toAppSettingPage(this)
                finish()
            },
            {
                finish()
            })
    }

    fun onCameraPermissionDenied() {
        showCenterToast(R.string.lack_of_needed_permission)
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards to the two-argument extension, which checks the request code and the grant
        // results.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    private fun extractImei(text: String): String? {
        // Finds the first run of 15 digits, extended to 17 when two more digits follow. For
        // "ID:123456789012345X" it yields 123456789012345. A 16-digit run yields its first 15
        // digits, and a run of 17 or more yields its first 17.
        val matcher = Pattern.compile("[\\d]{15}(?:[\\d]{2})?").matcher(text)
        if (matcher.find()) {
            return matcher.group()
        }
        return null
    }

    override fun onResume() {
        super.onResume()
        // Restarts the camera preview whenever the activity returns to the foreground, pairing
        // with the pause in onPause.
        findViewById<DecoratedBarcodeView>(R.id.barcodeView).resume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<DecoratedBarcodeView>(R.id.barcodeView).pause()
    }
}
