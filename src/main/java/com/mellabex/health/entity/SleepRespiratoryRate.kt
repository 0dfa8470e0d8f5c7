package com.mellabex.health.entity

/**
 * [value1] 睡眠呼吸
 */
data class SleepRespiratoryRate(val recordTime: Long, val value1: Double)
