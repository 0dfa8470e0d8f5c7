/*
 * Checks camera and storage permissions before photo selection in ReportUploadFragment. Once the
 * permission result arrives, request code 3 routes it back to selectPhoto, onShowRationale or
 * onPermissionDenied.
 */
@file:JvmName("ReportUploadFragmentPermissionsDispatcher")

package com.mellabex.health.module.reportAnalyze

import permissions.dispatcher.PermissionUtils

private const val REQUEST_SELECTPHOTO = 3

private val PERMISSION_SELECTPHOTO = arrayOf("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE")

fun ReportUploadFragment.selectPhotoWithPermissionCheck() {
	if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_SELECTPHOTO)) {
		selectPhoto()
	} else {
		requestPermissions(PERMISSION_SELECTPHOTO, REQUEST_SELECTPHOTO)
	}
}

/**
 * Only REQUEST_SELECTPHOTO is handled; other request codes are ignored.
 */
fun ReportUploadFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
	when (requestCode) {
		REQUEST_SELECTPHOTO -> {
			// selectPhoto runs only when every requested permission was granted.
			if (PermissionUtils.verifyPermissions(*grantResults)) {
				selectPhoto()
			} else {
				if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SELECTPHOTO)) {
					onShowRationale()
				} else {
					onPermissionDenied()
				}
			}
		}
	}
}
