/*
 * Groups one uid's sleep breathing samples for a date; the list may be null.
 */
package com.mellabex.health.entity

data class SleepRespiratoryRatePack(
    val uid: String,
    val date: String,
    val valueList: List<SleepRespiratoryRate>?
)
