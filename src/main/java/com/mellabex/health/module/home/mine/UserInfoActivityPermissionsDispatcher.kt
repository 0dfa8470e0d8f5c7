/*
 * Gates photo selection on the camera and external-storage permissions. If both are held,
 * selectPhotoWithPermissionCheck calls selectPhoto at once; otherwise it requests them under
 * request code 9. The activity has to forward its permission results to onRequestPermissionsResult
 * to finish the flow.
 */
@file:JvmName("UserInfoActivityPermissionsDispatcher")

package com.mellabex.health.module.home.mine

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_SELECTPHOTO: Int = 9

private val PERMISSION_SELECTPHOTO_AVATAR: Array<String> = arrayOf("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE")

public fun UserInfoActivity.selectPhotoWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SELECTPHOTO_AVATAR)) {
        selectPhoto()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_SELECTPHOTO_AVATAR, REQUEST_SELECTPHOTO)
    }
}

public fun UserInfoActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Results for any other request code are ignored.
    when (requestCode) {
        REQUEST_SELECTPHOTO -> {
            // Photo selection goes ahead only when all the requested permissions were granted.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                selectPhoto()
            } else {
                // When the system would not show a rationale, as after the user chose not to be
                // asked again, onShowRationale runs; otherwise onPermissionDenied runs.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SELECTPHOTO_AVATAR)) {
                    onShowRationale()
                } else {
                    onPermissionDenied()
                }
            }
        }
    }
}
