/*
 * Groups sport totals, averages and a step target as nine immutable Double values.
 */
package com.mellabex.health.entity

data class SportStatistics(
    val totalStep: Double,
    val targetStep: Double,
    val avgStep: Double,
    val sportTimes: Double,
    val totalCalorie: Double,
    val totalDistance: Double,
    val totalDuration: Double,
    val avgDistance: Double,
    val avgDuration: Double
)
