/*
 * One sleep apnea reading: a record time and a single numeric value.
 */
package com.mellabex.health.entity

data class SleepApnea (
    val recordTime: Long,
    val value1: Double
)
