/*
 * Sends the remote shutdown command, then closes the hosting activity.
 */
package com.mellabex.health.module.device

import com.mellabex.health.module.device.l18mf5.JiAiFSeriesNetworkService

/**
 * 关机
 */
internal class L18ShutdownTask constructor(private val fragment: UserWatchInfoFragment) {

    suspend operator fun invoke() {
        JiAiFSeriesNetworkService.remoteShutdown()
        // Runs only after the suspend call returns normally.
        fragment.supportActivity.finish()
    }
}
