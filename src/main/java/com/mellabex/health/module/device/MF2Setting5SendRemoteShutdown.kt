package com.mellabex.health.module.device

import com.zenlenix.jkit.ToastKit
import com.mellabex.health.R
import com.mellabex.health.module.device.mf2.MF2NetworkService

internal suspend fun UserWatchInfoFragment.sendRemoteShutdown() {
    // If remoteShutdown throws, the command-sent toast is skipped.
    MF2NetworkService.remoteShutdown()
    ToastKit.show(R.string.command_sent)
}
