/*
 * Pairs an AlertConfig with L18 series device settings in one value.
 */
package com.mellabex.health.entity

data class L18TotalConfig(
    val alertConfig: AlertConfig,
    val jiAiFSeriesDeviceSettings: L18SeriesDeviceSettings
)
