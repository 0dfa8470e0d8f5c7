/*
 * Holds a heart rate summary where any value may be absent, so callers must check each one for
 * null.
 */
package com.mellabex.health.entity

data class HeartRateSummary(
    val maxHr: Double?,
    val minHr: Double?,
    val avgHr: Double?
)
