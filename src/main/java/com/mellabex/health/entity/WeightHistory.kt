package com.mellabex.health.entity

/**
 * Desc:体重历史记录
 */
data class WeightHistory(
    val pid: Long,
    val uid: String,
    val duid: String,
    val recordTime: Long,
    val weight: Double
)
