/*
 * Runs a camera scanner that accepts QR, Code 128 and Code 39 codes and passes the first decoded
 * text back to the activity that started it. Camera permission comes first: doExtra goes through
 * perAlertDialog to the dispatcher, and the dispatcher calls initScanView only when access is held
 * or granted. initScanView both starts continuous decoding and creates the beep helper, and
 * barcodeResult needs both. The scanner view pauses and resumes with the activity, and it pauses
 * again on every result so that results are handled one at a time.
 */
package com.mellabex.health.module.scan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.BeepManager
import com.zenlenix.jkit.IntentKit
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.module.data.perAlertDialog
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.transparentStatusBar

class ScanGlucometerQrCodeActivity : CommonActivity(),BarcodeCallback {
    override fun setViewLayout() = R.layout.scan_glucometer_qr_code

    override fun initialize() {
        transparentStatusBar(this, false)
        findViewById<View>(R.id.appBar).setBackgroundColor(forColor(R.color.transparent))


        findViewById<ImageView>(R.id.appBarLeftButton).apply {
            setColorFilter(forColor(R.color.white))
            setBackgroundResource(R.drawable.shape_alpha_black_circle)
        }

        // Removes the library's default status prompt from the viewfinder.
        findViewById<DecoratedBarcodeView>(R.id.barcodeView).setStatusText("")
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).apply {
            setOnClickListener { onBackPressedSupport() }
        }
    }

    override fun doExtra() {
        perAlertDialog(arrayOf(Manifest.permission.CAMERA)) { initScanViewWithPermissionCheck() }
    }

    /**
     * Set only inside initScanView, which starts decoding; barcodeResult uses it and therefore
     * relies on that method having run.
     */
    private lateinit var beepManager: BeepManager
    override fun barcodeResult(result: BarcodeResult?) {
        beepManager.playBeepSoundAndVibrate()
        // Pausing first stops further results. If the text is null, scanning resumes after the
        // toast; otherwise the view stays paused while the activity finishes.
        barcodeView.pause()

        val ret = result?.result?.text
        if (ret == null) {
            showCenterToast(R.string.tip_no_result_for_scan)
            barcodeView.resume()
            return
        }

        // Returns the text with the extra key "arg1" to the caller and ends the activity.
        setResult(Activity.RESULT_OK, Intent().apply { putExtra("arg1", ret) })
        finish()
    }

    /**
     * Resolved lazily, so the lookup happens only after the layout exists.
     */
    private val barcodeView by lazy {
        findViewById<DecoratedBarcodeView>(R.id.barcodeView)
    }

    fun initScanView() {
        barcodeView.setDecoderFactory(DefaultDecoderFactory(arrayListOf(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39)))
        barcodeView.decodeContinuous(this)
        beepManager = BeepManager(this)
    }

    // 先交给扫码视图处理按键事件
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) = barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)

    /**
     * Each dialog action finishes the activity; the confirming action first opens this app's
     * settings page.
     */
    fun onShowRationale() {
        newAlertDialog(R.string.need_camera_permission, {
            IntentKit.toAppSettingPage(this@ScanGlucometerQrCodeActivity)
            finish()
        }, { finish() })
    }

    fun onCameraPermissionDenied() {
        showCenterToast(R.string.lack_of_needed_permission)
        finish()
    }

    /**
     * Sends the grant results to the dispatcher's extension overload, which picks between starting
     * the scanner, the settings dialog and the denial toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onResume() {
        super.onResume()
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }
}
