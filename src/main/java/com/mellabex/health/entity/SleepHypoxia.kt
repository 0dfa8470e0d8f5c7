package com.mellabex.health.entity

/**
 * [value1] 血氧值
 */
data class SleepHypoxia(val recordTime: Long, val value1: Double)
