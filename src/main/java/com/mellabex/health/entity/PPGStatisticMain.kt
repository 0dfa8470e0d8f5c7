package com.mellabex.health.entity

/**
 * PPG result counts per grade.
 */
data class PPGStatisticMain(
    val normal: Int,
    val irregular: Int,
    val highRate: Int,
    val lowRate: Int,
    val prematureBeats: Int,
    val middlePrematureBeats: Int,
    val highPrematureBeats: Int,
    val af: Int
)
