/*
 * Groups sleep apnea readings for one uid and date; the list may be null.
 */
package com.mellabex.health.entity

data class SleepApneaPack(
    val uid: String,
    val date: String,
    val valueList: List<SleepApnea>?
)
