/*
 * Grade counts for one time span.
 */
package com.mellabex.health.entity

/**
 * Grade counts of one measure between beginTimestamp and endTimestamp.
 */
data class RagingSummary(
    val beginTimestamp: Long,
    val endTimestamp: Long,
    val normalRiskList: List<RagingDetail>?,
    val abnormalRiskList: List<RagingDetail>?
) {
    /**
     * True only when both lists are null or empty. One non-empty list makes it false.
     */
    val isEmpty: Boolean
        get() = normalRiskList.isNullOrEmpty() && abnormalRiskList.isNullOrEmpty()
}
