/*
 * Groups one uid's gesture samples for a date; the list may be null.
 */
package com.mellabex.health.entity

data class SleepGesturePack(
    val uid: String,
    val date: String,
    val valueList: List<SleepGesture>?
)
