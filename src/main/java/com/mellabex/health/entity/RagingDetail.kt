package com.mellabex.health.entity

/**
 * Count of measurements of one grade. source 0-5: system, data, report, official, questionnaire,
 * timing classification; type 1 = PPG, 2 = ECG.
 */
data class RagingDetail(
    val gradeCode: Int,
    val count: Int,
    val source: Int?,
    val type: Int?
)
