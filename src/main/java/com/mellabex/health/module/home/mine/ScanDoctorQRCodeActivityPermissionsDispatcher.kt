/*
 * Runs initScanView only once the camera permission is held. If it is already granted,
 * initScanView runs at once; otherwise permission is requested with code 5. The activity forwards
 * the outcome here, and this code decides what follows.
 */
@file:JvmName("ScanDoctorQRCodeActivityPermissionsDispatcher")

package com.mellabex.health.module.home.mine

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_INITSCANVIEW = 5

private val PERMISSION_INITSCANVIEW = arrayOf(
        Manifest.permission.CAMERA)

fun ScanDoctorQRCodeActivity.initScanViewWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_INITSCANVIEW)) {
        initScanView()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_INITSCANVIEW, REQUEST_INITSCANVIEW)
    }
}

fun ScanDoctorQRCodeActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Results carrying any other request code are ignored.
    when (requestCode) {
        REQUEST_INITSCANVIEW ->
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                initScanView()
            } else {
                // When the system reports that no rationale is due, onShowRationale offers the
                // settings page; otherwise the denial is only reported. Either way the screen
                // closes.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_INITSCANVIEW)) {
                    onShowRationale()
                } else {
                    onCameraPermissionDenied()
                }
            }
    }
}
