/*
 * Gates scanning on the CAMERA permission and routes the outcome back to ScanQRCodeActivity.
 * initScanViewWithPermissionCheck either starts scanning at once or asks the system. The result
 * overload then matches request code 7 and picks scanning, the settings dialog or the denial
 * toast.
 */
@file:JvmName("ScanQRCodeActivityPermissionsDispatcher")

package com.mellabex.health.module.scan

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_INITSCANVIEW = 7

private val PERMISSION_INITSCANVIEW = arrayOf(Manifest.permission.CAMERA)

fun ScanQRCodeActivity.initScanViewWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_INITSCANVIEW)) {
        initScanView()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_INITSCANVIEW, REQUEST_INITSCANVIEW)
    }
}

fun ScanQRCodeActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_INITSCANVIEW -> {
            // Scanning starts only when the grant results pass PermissionUtils.verifyPermissions.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                initScanView()
            } else {
                // When the system would not show a rationale, as after a permanent denial, the
                // dialog pointing to settings is shown; otherwise a toast closes the screen.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_INITSCANVIEW)) {
                    onShowRationale()
                } else {
                    onCameraPermissionDenied()
                }
            }
        }
    }
}
