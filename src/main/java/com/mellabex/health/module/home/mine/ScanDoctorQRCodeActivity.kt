/*
 * Scans a code with the camera and binds a doctor to the signed-in user by sending that user's uid
 * to /doctor/bind. A scan is accepted only when its text is JSON whose codeType is 1 and that
 * carries a string stringParam1, which is sent as duid. A button binds without any duid. The
 * camera starts only when the permission flow in the dispatcher file calls initScanView, and from
 * then on barcodeResult receives each decode.
 */
package com.mellabex.health.module.home.mine

import android.Manifest
import android.view.KeyEvent
import androidx.lifecycle.rxLifeScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.zenlenix.jkit.IntentKit
import com.zenlenix.jkit.JsonKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.module.data.perAlertDialog
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showIconToast
import com.mellabex.health.tools.transparentStatusBar
import kotlinx.android.synthetic.main.scan_doctor_qr_code_activity.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class ScanDoctorQRCodeActivity : CommonActivity(),BarcodeCallback {
    /**
     * Created in initScanView, so barcodeResult depends on the permission flow having run first.
     */
    private lateinit var beepManager: BeepManager

    override fun setViewLayout() = R.layout.scan_doctor_qr_code_activity

    override fun initialize() {
        transparentStatusBar(this, false)
        appBar.setBackgroundColor(R.color.transparent.forColor())
        appBarLeftButton.setColorFilter(R.color.white.forColor())
        appBarLeftButton.setBackgroundResource(R.drawable.shape_alpha_black_circle)
        barcodeView.setStatusText("")
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }
        // Confirming this dialog calls bindDoctor with no duid, so the request carries only uid.
        bindManuallyLayout.setOnClickListener {
            newAlertDialog(R.string.sure_to_bind_doctor_for_you, {
                bindDoctor()
            })
        }
    }

    override fun doExtra() {
        perAlertDialog(permissions = arrayOf(Manifest.permission.CAMERA)){
            this.initScanViewWithPermissionCheck()
        }
    }

    override fun barcodeResult(result: BarcodeResult?) {
        beepManager.playBeepSoundAndVibrate()
        // Pausing first stops further decodes while this result is handled; every rejecting branch
        // below resumes the scanner, while a bind attempt leaves it paused.
        barcodeView.pause()
        if(result?.result?.text==null){
            showCenterToast(msgRes = R.string.tip_no_result_for_scan)
            barcodeView.resume()
            return
        }
        // Text that is not JSON makes the parse throw, and runCatching turns that into null, which
        // falls to the else branch.
        val tmpResultText = result.result.text.runCatching { JsonKit.getInstance().fromJson(this, HashMap::class.java) }.getOrNull()
        if(tmpResultText!=null && tmpResultText.containsKey("codeType")){
            // A number in the map is read as a Double, so a payload codeType of 1 arrives as 1.0
            // and passes, while a string "1" fails the cast, yields null and is rejected.
            if((tmpResultText["codeType"] as? Double?)?.toInt() != 1){
                showCenterToast(msgRes = R.string.tip_no_result_for_scan)
                barcodeView.resume()
                return
            }
            val duid = tmpResultText["stringParam1"] as? String?
            duid?.let {
                bindDoctor(it)
            } ?: run {
                showCenterToast(msgRes = R.string.tip_no_result_for_scan)
                barcodeView.resume()
            }
        } else {
            showCenterToast(msgRes = R.string.tip_no_result_for_scan)
            barcodeView.resume()
            return
        }
    }

    private fun bindDoctor(duid:String?=null){
        rxLifeScope.execute({
            val param = hashMapOf<String, Any>()
            // Without a signed-in user the block returns before any request, so nothing is sent
            // and finish is not reached.
            param["uid"] = UserConfigMMKV.user?.uid ?: return@execute
            // An empty duid is dropped, so it is sent the same way as a manual bind.
            duid?.takeIf { it.isNotEmpty() }?.let {
                param["duid"] = it
            }
            // The bind result always comes from the network, never from a cached response.
            val result = getRequest("/doctor/bind", param, false, false, CacheMode.ONLY_NETWORK)
                .toParser(object : ResultBodyDataParser<Boolean>() {}).await()
            if (result){
                showIconToast(R.string.bind_doctor_success, R.drawable.ic_done)
            } else {
                showErrorToast(R.string.bind_doctor_failed)
            }
            // The screen closes after either outcome, so a failed bind is not retried from here.
            finish()
        }, null, onStart = {
            showProgressDialog(R.string.operating)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    fun initScanView() {
        // Code 128 and Code 39 are decoded as well as QR, but their text binds only if it parses
        // as the expected JSON.
        barcodeView.decoderFactory = DefaultDecoderFactory(arrayListOf(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39))
        barcodeView.decodeContinuous(this)
        beepManager = BeepManager(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Keys that the scanner view consumes are not passed on to the activity.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    fun onShowRationale() {
        newAlertDialog(R.string.need_camera_permission, {
            // Confirming opens the app settings page; both choices close this screen.
            IntentKit.toAppSettingPage(this)
            finish()
        }, {
            finish()
        })
    }

    fun onCameraPermissionDenied() {
        showCenterToast(msgRes = R.string.lack_of_needed_permission)
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the dispatcher extension, which is chosen by its two-argument
        // signature.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // The camera preview follows the activity lifecycle and runs only while the activity is
        // resumed.
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }
}
