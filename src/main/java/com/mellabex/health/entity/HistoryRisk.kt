package com.mellabex.health.entity

/**
 * One risk assessment record. healthStatus is NORMAL, LOW, MIDDLE or HIGH; data is the JSON of
 * its RiskItem list, passed on to the detail screen.
 */
data class HistoryRisk(
    val pid: Long,
    val riskList: List<String>?,
    val riskInterpret: String?,
    val riskAssessmentTime: Long,
    val riskSource: Int?,
    val healthStatus: String?,
    val data: String?
)
