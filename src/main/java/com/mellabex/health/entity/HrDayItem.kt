package com.mellabex.health.entity

/**
 * @param heartRate 心率值
 */
data class HrDayItem(val heartRate: Int, val recordDate: String?, val recordTime: String?)
