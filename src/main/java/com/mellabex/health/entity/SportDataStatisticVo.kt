/*
 * Display row for a sport figure; value2, daily flag and progress default to null, false and 0.
 */
package com.mellabex.health.entity

data class SportDataStatisticVo(
    val title: String,
    val value: String,
    val unit: String,
    val value2: String? = null,
    val isDailyStatistic: Boolean = false,
    val progress: Int = 0
)
