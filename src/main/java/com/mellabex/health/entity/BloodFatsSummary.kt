package com.mellabex.health.entity

/**
 * One page of blood lipid records.
 */
data class BloodFatsSummary(
    val current: Int,
    val pages: Int,
    val records: List<BloodFatsItem>
)
