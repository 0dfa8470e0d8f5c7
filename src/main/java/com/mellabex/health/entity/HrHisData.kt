/*
 * Holds a nullable list of HrDayItem entries plus maxHr, minHr and recordTime.
 */
package com.mellabex.health.entity

data class HrHisData(
    val infoDayVos: List<HrDayItem>?,
    val maxHr: Int,
    val minHr: Int,
    val recordTime: String?
)
