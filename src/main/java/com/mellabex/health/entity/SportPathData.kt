/*
 * One path point at lat and lon; recordTime defaults to creation time in epoch milliseconds.
 */
package com.mellabex.health.entity

data class SportPathData(
        var lat: Double,
        var lon: Double,
        var recordTime: Long = System.currentTimeMillis()
)
