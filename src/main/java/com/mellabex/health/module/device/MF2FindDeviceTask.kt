package com.mellabex.health.module.device

import com.zenlenix.jkit.ToastKit
import com.mellabex.health.R
import com.mellabex.health.module.device.mf2.MF2NetworkService

private class MF2FindDeviceTask {
    suspend operator fun invoke() {
        // The toast follows the request, so a thrown error skips it.
        MF2NetworkService.findDevice()
        ToastKit.show(R.string.command_sent)
    }
}
