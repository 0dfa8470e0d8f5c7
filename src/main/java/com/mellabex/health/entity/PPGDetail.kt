/*
 * Holds one PPG result and parses its raw samples.
 */
package com.mellabex.health.entity

/**
 * One PPG measurement. ppg1 holds the raw wave samples as comma-separated integers; when
 * periodPpgList is present the period analysis is shown instead of the raw wave.
 */
data class PPGDetail(
    val periodPpgList: List<PeriodResultPpg>?,
    val ppg1: String?,
    val gradeCode: Int,
    val frequency: Int, // samples per second
    val resultDesc: String?
) {
    /**
     * Recomputed on every read. The text is split on commas, blank pieces are dropped and the rest
     * are trimmed, so "12, 15,," gives [12, 15]. A non-numeric piece throws NumberFormatException.
     */
    val ppg1Array: List<Int>
        get() = ppg1?.split(",")?.filter { it.isNotBlank() }?.map { it.trim().toInt() } ?: listOf()
}
