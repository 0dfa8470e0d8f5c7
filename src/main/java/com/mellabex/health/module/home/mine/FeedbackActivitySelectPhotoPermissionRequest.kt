/*
 * Holds the tag of a pending photo request and turns grant, cancel or proceed into calls on the
 * activity. The activity is held only weakly, so once it is collected each call does nothing.
 */
package com.mellabex.health.module.home.mine

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest

internal class FeedbackActivitySelectPhotoPermissionRequest(
        target: FeedbackActivity, private val tag: String) : GrantableRequest {
    private val weakTarget: WeakReference<FeedbackActivity> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // request code of the photo permission request
        ActivityCompat.requestPermissions(target, PERMISSION_SELECTPHOTO, 0)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onPermissionDenied()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        // grant passes the tag captured at construction to selectPhoto.
        target.selectPhoto(tag)
    }
}
