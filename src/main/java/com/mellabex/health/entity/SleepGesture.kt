/*
 * One timestamped sleep gesture sample: a recordTime with a Double value.
 */
package com.mellabex.health.entity

data class SleepGesture(val recordTime: Long, val value1: Double)
