/*
 * One sport sample: calories, heart rate, distance and steps at recordTime.
 */
package com.mellabex.health.entity

data class ASeriesSportData(
    val calorie: Int, // 卡路里
    val recordTime: Long,
    val heartRate: Int,
    val distance: Int, //距离
    val step: Int
)
