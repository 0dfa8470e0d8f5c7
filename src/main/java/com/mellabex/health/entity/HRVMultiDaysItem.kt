/*
 * Pairs one hrv reading with its time, stored as a Long.
 */
package com.mellabex.health.entity

data class HRVMultiDaysItem(
    val hrv: Double,
    val time: Long)
