package com.mellabex.health.module.device

import com.zenlenix.jkit.ToastKit
import com.mellabex.health.R
import com.mellabex.health.module.device.mf2.MF2NetworkService
import com.mellabex.health.tools.showErrorToast

internal suspend fun UserWatchInfoFragment.sendRemoteShutdown() {
    // The service answers false when the watch's server refuses or fails the command.
    if (MF2NetworkService.remoteShutdown()) {
        ToastKit.show(R.string.command_sent)
    } else {
        showErrorToast(R.string.set_failed)
    }
}
