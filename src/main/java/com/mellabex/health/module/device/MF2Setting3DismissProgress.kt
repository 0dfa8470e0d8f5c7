/*
 * A callable that, when invoked, dismisses the given fragment's progress dialog.
 */
package com.mellabex.health.module.device

internal class MF2Setting3DismissProgress(
    private val fragment: UserWatchInfoFragment
) : () -> Unit {
    override fun invoke() {
        fragment.dismissProgressDialog()
    }
}
