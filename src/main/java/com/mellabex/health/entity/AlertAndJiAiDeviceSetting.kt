package com.mellabex.health.entity

/**
 * 提醒设置和配置数据
 */
data class AlertAndJiAiDeviceSetting(
    val alertConfig: AlertConfig,
    val jiAiFSeriesDeviceSettings: L18DeviceSetting
)
