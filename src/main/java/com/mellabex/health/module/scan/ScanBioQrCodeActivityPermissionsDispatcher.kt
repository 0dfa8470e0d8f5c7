/*
 * Gates the start of ScanBioQrCodeActivity's scanner on the camera permission. The check either
 * calls initScanView at once or requests the permission under request code 4. The activity's
 * permission callback then sends the results back through the two-argument
 * onRequestPermissionsResult here.
 */
@file:JvmName("ScanBioQrCodeActivityPermissionsDispatcher")

package com.mellabex.health.module.scan

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_INITSCANVIEW = 4

private val PERMISSION_INITSCANVIEW = arrayOf(Manifest.permission.CAMERA)

fun ScanBioQrCodeActivity.initScanViewWithPermissionCheck() {
  if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_INITSCANVIEW)) {
    initScanView()
  } else {
    ActivityCompat.requestPermissions(this, PERMISSION_INITSCANVIEW, REQUEST_INITSCANVIEW)
  }
}

fun ScanBioQrCodeActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) =
    when (requestCode) {
      // Only this request code is handled; any other code falls through to the empty branch.
      REQUEST_INITSCANVIEW -> if (PermissionUtils.verifyPermissions(*grantResults)) {
        initScanView()
      } else {
        // If the system would not show a rationale, the settings dialog appears; otherwise a toast
        // is shown and the screen closes.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_INITSCANVIEW)) {
          onShowRationale()
        } else {
          onCameraPermissionDenied()
        }
      }
      else -> {
      }
    }
