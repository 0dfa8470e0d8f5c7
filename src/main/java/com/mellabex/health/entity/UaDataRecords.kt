/*
 * Wraps one page of UaData records with the total, current and pages counters.
 */
package com.mellabex.health.entity

data class UaDataRecords(
    val total: Int,
    val current: Int,
    val pages: Int,
    val records: List<UaData>
)
