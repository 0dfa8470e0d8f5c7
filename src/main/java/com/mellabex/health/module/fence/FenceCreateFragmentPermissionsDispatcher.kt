/*
 * Runs FenceCreateFragment.initMap only when fine location is granted. If it is already held,
 * initMap runs at once; if not, it is requested under REQUEST_INITMAP. The fragment must pass its
 * permission result to onRequestPermissionsResult so the map starts after the grant.
 */
package com.mellabex.health.module.fence

import permissions.dispatcher.PermissionUtils

private const val REQUEST_INITMAP = 1

private val PERMISSION_INITMAP = arrayOf("android.permission.ACCESS_FINE_LOCATION")
fun FenceCreateFragment.initMapWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this.requireActivity(), *PERMISSION_INITMAP)) {
        initMap()
    } else {
        requestPermissions(PERMISSION_INITMAP, REQUEST_INITMAP)
    }
}

/**
 * Only REQUEST_INITMAP is handled, so results for any other code are ignored.
 */
fun FenceCreateFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_INITMAP -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                initMap()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_INITMAP)) {
                    onShowRationale()
                } else {
                    onPermissionDenied()
                }
            }
        }
    }
}
