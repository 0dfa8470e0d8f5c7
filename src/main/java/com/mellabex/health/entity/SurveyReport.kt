/*
 * Holds a survey report's fields and its list of SurveyReportItem explanations.
 */
package com.mellabex.health.entity

data class SurveyReport(
    val duid: String?,
    val isInterpret: Int,
    val pictures: String?,
    val remarks: String?,
    val uploadTime: String?,
    val explainList: List<SurveyReportItem>
)
