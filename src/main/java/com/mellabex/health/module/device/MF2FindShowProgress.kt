/*
 * Function object that shows the fragment's progress dialog with the operating message.
 */
package com.mellabex.health.module.device

import com.mellabex.health.R

internal class MF2FindShowProgress(private val fragment: UserWatchInfoFragment) : () -> Unit {

    override fun invoke() {
        fragment.showProgressDialog(R.string.operating)
    }
}
