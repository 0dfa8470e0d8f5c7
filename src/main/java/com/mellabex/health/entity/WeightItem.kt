/*
 * Immutable pair of a Long record time and a Double weight.
 */
package com.mellabex.health.entity

data class WeightItem(
    // 测量时间
    val recordTime: Long,
    // 体重
    val weight: Double
)
