package com.mellabex.health.entity

/**
 * One blood pressure reading (or an average). measureMode 2 = entered by hand.
 */
data class BloodPressure(
    val recordTime: Long,
    val avgDbp: Double,
    val avgSbp: Double,
    val measureMode: Int = 0
)
