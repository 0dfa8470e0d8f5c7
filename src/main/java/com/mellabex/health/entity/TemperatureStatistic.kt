/*
 * Keeps average, maximum and minimum temperature values without any record time.
 */
package com.mellabex.health.entity

data class TemperatureStatistic(
    val avgValue: Double,
    val maxValue: Double,
    val minValue: Double
)
