/*
 * Pairs a list of weight history records with total, current and pages values.
 */
package com.mellabex.health.entity

data class WeightHistorySummary(
    val total: Int,
    val current: Int,
    val pages: Int,
    val records: List<WeightHistory>
)
