/*
 * Holds one minute of sport metrics: calories, distance, heart rate with its max and min, pause
 * time and count, steps and speed, plus start, end and record timestamps.
 */
package com.mellabex.health.entity

data class SportMinute(
    var calorie: Int,
    var distance: Int,
    var duration: Int,
    var startTime: Long,
    var endTime: Long,
    var heartRate: Int,
    var maxHeartRate: Int,
    var minHeartRate: Int,
    var minute: Int,
    var oxTime: Int,
    var pauseTime: Int,
    var pauseCount: Int,
    var recordTime: Long,
    var speed: Double,
    var sportCount: Int,
    var step: Int,
)
