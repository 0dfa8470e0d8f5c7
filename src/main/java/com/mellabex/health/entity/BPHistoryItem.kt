/*
 * Holds one blood-pressure history entry; all five fields are non-null.
 */
package com.mellabex.health.entity

data class BPHistoryItem(
    val sbp: Double,
    val dbp: Double,
    val recordTime: Long,
    val measureMode: Int,
    val gradeCode: Int,
)
