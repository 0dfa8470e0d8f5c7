/*
 * Sends the white switch setting to the JiAiF series service as an int.
 */
package com.mellabex.health.module.device

import com.mellabex.health.module.device.l18mf5.JiAiFSeriesNetworkService

/**
 * 设置白名单开关
 */
internal class SetWhiteSwitchTask(private val flag: Boolean) {
    suspend operator fun invoke() {
        when {
            // True maps to 1, false to 0.
            flag -> JiAiFSeriesNetworkService.setWhiteSwitch(1)
            else -> JiAiFSeriesNetworkService.setWhiteSwitch(0)
        }
    }
}
