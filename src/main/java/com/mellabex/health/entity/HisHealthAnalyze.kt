package com.mellabex.health.entity

/**
 * Health report status of one day; date is "yyyy-MM-dd", status 0-3.
 */
data class HisHealthAnalyze(
    val date: String?,
    val status: Int
)
