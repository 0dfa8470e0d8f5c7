/*
 * Holds one timestamped reading's minimum, maximum and average values.
 */
package com.mellabex.health.entity

data class Spo2h(
    val recordTime: Long,
    val minValue: Double,
    val maxValue: Double,
    val avgValue: Double
)
