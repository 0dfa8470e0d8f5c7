/*
 * Groups one uid's sport list and summary for one date; either may be null.
 */
package com.mellabex.health.entity

data class SportPack(
    val uid: String,
    val date: String,
    val valueList: List<Sport>?,
    val summary: SportStatistics?
)
