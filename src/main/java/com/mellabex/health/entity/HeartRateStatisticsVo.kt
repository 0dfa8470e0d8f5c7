/*
 * One statistic shown as a title, a value text and its unit.
 */
package com.mellabex.health.entity

data class HeartRateStatisticsVo(
    val title: String,
    val value: String,
    val unit: String
)
