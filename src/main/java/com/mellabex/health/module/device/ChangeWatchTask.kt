/*
 * Switches the bound watch to the given imei and reports the outcome.
 */
package com.mellabex.health.module.device

import com.mellabex.health.R
import com.mellabex.health.tools.showErrorToast

/**
 * 换绑手表
 */
internal class ChangeWatchTask(private val fragment: UserWatchInfoFragment, private val imei: String) {

    suspend operator fun invoke() {
        // On false the current screen stays, with only an error toast.
        if (fragment.changeBindWatch(imei)) {
            fragment.start(UserWatchResultFragment.changeSuccess())
        } else {
            showErrorToast(R.string.change_fail)
        }
    }
}
