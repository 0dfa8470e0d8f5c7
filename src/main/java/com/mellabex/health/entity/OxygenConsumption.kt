package com.mellabex.health.entity

/**
 * 耗氧
 */
data class OxygenConsumption(
    val id: Int,
    val copywriting: String
)
