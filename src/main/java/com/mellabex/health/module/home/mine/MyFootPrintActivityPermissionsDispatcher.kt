/*
 * Gates MyFootPrintActivity.getLocation behind the coarse location runtime permission, using
 * extension functions on that activity. getLocationWithPermissionCheck calls getLocation at once
 * when the permission is held, and otherwise asks the system with REQUEST_GETLOCATION. The
 * activity must pass its permission results to onRequestPermissionsResult, which matches that
 * request code and then calls getLocation or one of the activity's rationale or denial handlers.
 */
@file:JvmName("MyFootPrintActivityPermissionsDispatcher")

package com.mellabex.health.module.home.mine

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * Results come back tagged with this code, so it must differ from any other request code the
 * activity uses.
 */
private const val REQUEST_GETLOCATION = 2

private val PERMISSION_GETLOCATION =
        arrayOf(
                "android.permission.ACCESS_COARSE_LOCATION"
        )

fun MyFootPrintActivity.getLocationWithPermissionCheck(){
        if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETLOCATION)) {
                getLocation()
        } else
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSION_GETLOCATION,
                        REQUEST_GETLOCATION
                )
}

fun MyFootPrintActivity.onRequestPermissionsResult(
        requestCode: Int,
        grantResults: IntArray
){
        // Results carrying any other request code are ignored.
        when (requestCode) {

                REQUEST_GETLOCATION -> {
                      if (PermissionUtils.verifyPermissions(*grantResults)) {
                              getLocation()
                      } else {
                              if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETLOCATION)){
                                      onShowRationale()
                              }else
                                      onPermissionDenied()
                      }
                }
        }
}
