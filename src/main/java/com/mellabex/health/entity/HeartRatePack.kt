/*
 * Heart rate readings together with their summary; either part may be null.
 */
package com.mellabex.health.entity

data class HeartRatePack(
    val valueList: List<HeartRate>?,
    val summary: HeartRateSummary?
)
