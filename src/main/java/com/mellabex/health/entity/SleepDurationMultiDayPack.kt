/*
 * Bundles one uid's list of sleep statistics and a nullable summary for a date.
 */
package com.mellabex.health.entity

class SleepDurationMultiDayPack(
    val uid: String,
    val date: String,
    val valueList: List<SleepDurationStatistics>?,
    val summary: SleepDurationStatistics?
)
