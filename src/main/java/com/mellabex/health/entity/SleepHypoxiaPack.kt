/*
 * Groups one uid's blood-oxygen samples for a date; the list may be null.
 */
package com.mellabex.health.entity

data class SleepHypoxiaPack(
    val uid: String,
    val date: String,
    val valueList: List<SleepHypoxia>?
)
