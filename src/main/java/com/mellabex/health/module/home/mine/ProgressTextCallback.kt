/*
 * Shows an integer progress as the dialog text, so 42 becomes "42%".
 */
package com.mellabex.health.module.home.mine

internal class ProgressTextCallback(val activity: UserInfoActivity) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        activity.setProgressDialogText("$progress%")
    }
}
