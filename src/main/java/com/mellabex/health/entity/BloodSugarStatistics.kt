/*
 * Counts of high, low and normal readings, plus nullable extremes and the assessment text.
 */
package com.mellabex.health.entity

data class BloodSugarStatistics(
    val highNum:Int,
    val lowNum:Int,
    val normalNum:Int,
    val maxGhb:Double?,
    val minGhb:Double?,
    val result:String //评估结果

)
