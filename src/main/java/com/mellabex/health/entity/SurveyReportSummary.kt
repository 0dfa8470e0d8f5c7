/*
 * Wraps one page of SurveyReport records with the paging counters current, pages and total, plus a
 * hitCount flag.
 */
package com.mellabex.health.entity

data class SurveyReportSummary(
    val current: Int,
    val hitCount: Boolean,
    val pages: Int,
    val total: Int,
    val records: List<SurveyReport>
)
