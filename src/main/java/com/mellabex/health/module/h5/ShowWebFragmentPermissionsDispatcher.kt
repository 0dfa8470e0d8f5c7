/*
 * Lets ShowWebFragment open its file chooser only once camera and storage permissions are held. If
 * they are missing, it requests them under a private request code. The result comes back through
 * onRequestPermissionsResult, which then opens the chooser or reports the denial.
 */
@file:JvmName("ShowWebFragmentPermissionsDispatcher")

package com.mellabex.health.module.h5

import android.Manifest

import permissions.dispatcher.PermissionUtils

// 文件选择权限申请码
private const val REQUEST_OPENFILECHOOSER = 8

// 文件选择所需权限
private val PERMISSION_OPENFILECHOOSER = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

/**
 * If every permission is already held, the chooser opens at once. Otherwise the fragment requests
 * the permissions and waits for the result callback.
 */
fun ShowWebFragment.openFileChooserWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(
            requireActivity(),
            *PERMISSION_OPENFILECHOOSER
        )
    ) {
        openFileChooser()
    } else {
        requestPermissions(
            PERMISSION_OPENFILECHOOSER,
            REQUEST_OPENFILECHOOSER
        )
    }
}

fun ShowWebFragment.onRequestPermissionsResult(
    requestCode: Int,
    grantResults: IntArray
) {
    // Results with any other request code are ignored.
    when (requestCode) {
        REQUEST_OPENFILECHOOSER -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openFileChooser()
            } else {
                // When permissions are refused, the rationale check picks between onShowRationale
                // and onPermissionDenied.
                if (!(PermissionUtils.shouldShowRequestPermissionRationale(
                        this,
                        *PERMISSION_OPENFILECHOOSER
                    ))
                ) {
                    onShowRationale()
                } else {
                    onPermissionDenied()
                }
            }
        }
    }
}
