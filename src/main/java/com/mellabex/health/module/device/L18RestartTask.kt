/*
 * Sends the restart command through the JiAiF series network service.
 */
package com.mellabex.health.module.device

import com.mellabex.health.R
import com.mellabex.health.module.device.l18mf5.JiAiFSeriesNetworkService
import com.mellabex.health.tools.showCenterToast

/**
 * 重启设备
 */
internal class L18RestartTask {
    suspend operator fun invoke() {
        JiAiFSeriesNetworkService.reStartDevice()
        // Shown after the call returns; no result is checked.
        showCenterToast(R.string.command_sent)
    }
}
