/*
 * Holds the minimum, average and maximum temperature for a single recordTime.
 */
package com.mellabex.health.entity

data class Temperature(
    val recordTime: Long,
    val minValue: Double,
    val avgValue: Double,
    val maxValue: Double
)
