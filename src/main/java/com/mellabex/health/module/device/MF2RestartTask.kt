package com.mellabex.health.module.device

import com.zenlenix.jkit.ToastKit
import com.mellabex.health.R
import com.mellabex.health.module.device.mf2.MF2NetworkService

private class MF2RestartTask {
    suspend operator fun invoke() {
        // The toast is shown only after restart() returns normally.
        MF2NetworkService.restart()
        ToastKit.show(R.string.command_sent)
    }
}
