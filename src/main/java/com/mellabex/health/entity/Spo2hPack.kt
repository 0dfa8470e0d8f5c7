/*
 * Groups a uid's readings and summary for one date; both may be null.
 */
package com.mellabex.health.entity

data class Spo2hPack(
    val uid: String,
    val date: String,
    val valueList: List<Spo2h>?,
    val summary: Spo2hStatistics?
)
