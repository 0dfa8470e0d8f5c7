/*
 * Holds aggregate PPG counts per category, plus minimum, maximum and average heart-rate values and
 * an optional list of count items.
 */
package com.mellabex.health.entity

/**
 * ppgCountStaticList is nullable, so readers must handle null.
 */
data class TotalPPGStatistic(
    val af: Int,
    val highRate: Int,
    val irregular: Int,
    val lowRate: Int,
    val normal: Int,
    val prematureBeats: Int,
    val middlePrematureBeats: Int,
    val highPrematureBeats: Int,
    val minHr: Double,
    val maxHr: Double,
    val avgHeart: Double,
    val ppgCountStaticList: List<PpgCountItem>?
)
