/*
 * One timestamped entry holding bsLow, bsNormal, bsHigh and ghb as floats, plus gradeCode.
 */
package com.mellabex.health.entity

data class BsItem(
    val recordTime:Long,
    val bsLow:Float,
    val bsNormal: Float,
    val bsHigh: Float,
    val ghb:Float,
    val gradeCode:Int,

)
