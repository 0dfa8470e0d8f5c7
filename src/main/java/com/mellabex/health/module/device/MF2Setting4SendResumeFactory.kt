package com.mellabex.health.module.device

import com.zenlenix.jkit.ToastKit
import com.mellabex.health.R
import com.mellabex.health.module.device.mf2.MF2NetworkService

internal suspend fun UserWatchInfoFragment.sendResumeFactory() {
    // The toast shows only after resumeFactory returns without throwing.
    MF2NetworkService.resumeFactory()
    ToastKit.show(R.string.command_sent)
}
