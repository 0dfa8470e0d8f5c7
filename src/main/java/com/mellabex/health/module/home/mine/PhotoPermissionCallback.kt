/*
 * Ignores its Boolean argument and starts the activity's permission-checked photo selection.
 */
package com.mellabex.health.module.home.mine

internal class PhotoPermissionCallback(val activity: UserInfoActivity) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        activity.selectPhotoWithPermissionCheck()
    }
}
