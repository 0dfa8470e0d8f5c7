/*
 * Immutable record pairing a record time with minimum, average and maximum values.
 */
package com.mellabex.health.entity

data class HeartRate (val recordTime:Long, val minValue:Double,val avgValue:Double,val maxValue:Double) {
}
