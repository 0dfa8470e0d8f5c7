package com.mellabex.health.entity

/**
 * 运动目标时长与累计时长对比
 */
data class SportTargetDuration(
    val sportDuration: Int,
    val targetDuration: Int
)
