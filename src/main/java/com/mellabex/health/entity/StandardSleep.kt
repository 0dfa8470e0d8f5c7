package com.mellabex.health.entity

/**
 * 标准睡眠
 */
data class StandardSleep(
    var sleepDate: String,
    var sleepDown: Long,
    var sleepUp: Long,
    var totalSleepTime: Int,
    var lightSleepTime: Int,
    var deepSleepTime: Int,
    var remSleepTime: Int,
    var wakeTime: Int,
    var recordTime: Long,
    var sleepLine: String
)
