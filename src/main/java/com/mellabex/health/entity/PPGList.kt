package com.mellabex.health.entity

/**
 * One PPG record in a list; assessTime is also the paging key.
 */
data class PPGList(
    val pid: Long,
    val odsGroup: String?,
    val gradeCode: Int,
    val avgHeart: Double,
    val minHr: Double,
    val maxHr: Double,
    val assessTime: Long
)
