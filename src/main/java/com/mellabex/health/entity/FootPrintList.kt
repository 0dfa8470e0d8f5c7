package com.mellabex.health.entity

/**
 * 足迹中的单条定位记录
 */
data class FootPrintList(
    val uploadTime:Long,
    val recordTime:Long,
    val startTime:String?,
    val dist:String?,
    val lat:Double,
    val lon:Double,
    val measureMode:Int,
    val pro:String,
    val city:String,
    val radius:Int,
    val street:String?,
    val tag:Int,
    val endTime:String?,
    val positionType:String?,
    val pid:String?
)
