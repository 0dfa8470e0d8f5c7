package com.mellabex.health.entity

/**
 * Zero defaults make an empty summary show 0.0 as min and max.
 */
data class BsSummary(
    // 血糖正常计数
    val bsNormal: Int = 0,

    // 低血糖计数
    val bsLow: Int = 0,

    // 高血糖计数
    val bsHigh: Int = 0,

    // 血糖最小值
    val minBs: Float = 0.0f,

    // 血糖最大值
    val maxBs: Float = 0.0f,

) {
}
