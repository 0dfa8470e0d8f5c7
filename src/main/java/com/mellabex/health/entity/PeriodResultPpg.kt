package com.mellabex.health.entity

/**
 * One analysed period of a PPG wave: hr 0 means no heart rate, periodResult 59999 an invalid
 * period, other values a grade code.
 */
data class PeriodResultPpg(
    val periodValue: List<PeriodValueItem>,
    val hr: Int,
    val periodResult: Int
)
