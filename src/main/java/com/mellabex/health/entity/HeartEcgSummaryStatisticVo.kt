/*
 * An immutable titled entry pairing a string key with an integer value.
 */
package com.mellabex.health.entity

data class HeartEcgSummaryStatisticVo(
    val title: String, val key: String,
    val value: Int
)
