/*
 * Wraps one page of UcData records with the total, current and pages counters.
 */
package com.mellabex.health.entity

data class UcDataRecords(
    val total: Int,
    val current: Int,
    val pages: Int,
    val records: List<UcData>
)
