/*
 * Function object that closes the fragment's progress dialog when invoked.
 */
package com.mellabex.health.module.device

internal class SetWhiteSwitchDismissProgress(private val fragment: UserWatchInfoFragment) : () -> Unit {

    override fun invoke() {
        fragment.dismissProgressDialog()
    }
}
