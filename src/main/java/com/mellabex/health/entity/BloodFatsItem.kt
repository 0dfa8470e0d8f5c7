package com.mellabex.health.entity

/**
 * One blood lipid record, values in mmol/L.
 */
data class BloodFatsItem(
    val duid: String,
    val recordTime: Long,
    val totalValue: Double,
    val ldlValue: Double,
    val hdlValue: Double
)
