/*
 * Runs selectPhoto only when the camera and storage permissions are both held. Otherwise it stores
 * a pending request carrying the tag and asks the system. The result handler then grants that
 * request or routes to onShowRationale or onPermissionDenied. PENDING_SELECTPHOTO is a single
 * file-level slot, so a second request made before the result arrives replaces the first.
 */
@file:JvmName("FeedbackActivityPermissionsDispatcher")

package com.mellabex.health.module.home.mine

import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

private const val REQUEST_SELECTPHOTO = 0

internal val PERMISSION_SELECTPHOTO: Array<String> = arrayOf("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE")

private var PENDING_SELECTPHOTO: GrantableRequest? = null

fun FeedbackActivity.selectPhotoWithPermissionCheck(tag: String) {
    if ((PermissionUtils.hasSelfPermissions(this, *PERMISSION_SELECTPHOTO))) {
        selectPhoto(tag)
    } else {
        PENDING_SELECTPHOTO = FeedbackActivitySelectPhotoPermissionRequest(this, tag)
        ActivityCompat.requestPermissions(this, PERMISSION_SELECTPHOTO, REQUEST_SELECTPHOTO)
    }
}

fun FeedbackActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_SELECTPHOTO -> {
            // Every entry in grantResults must pass before the stored tag is used.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_SELECTPHOTO?.grant()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SELECTPHOTO)) {
                    onShowRationale()
                } else {
                    onPermissionDenied()
                }
            }
            // The slot is cleared on every outcome, so a later result cannot replay an old tag.
            PENDING_SELECTPHOTO = null
        }
    }
}
