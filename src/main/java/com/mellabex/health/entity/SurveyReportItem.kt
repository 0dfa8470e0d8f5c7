/*
 * Holds one survey report entry as five nullable text fields: report type name, creation time,
 * explanation, pictures and sign.
 */
package com.mellabex.health.entity

data class SurveyReportItem(
    val reportTypeName: String?,
    val createTime: String?,
    val explainContent: String?,
    val pictures: String?,
    val sign: String?
)
