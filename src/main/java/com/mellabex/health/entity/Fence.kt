package com.mellabex.health.entity

/**
 * 电子围栏实体
 */
data class Fence(
    val createTime:String,
    val updateTime:String,
    val createUserId:String,
    val updateUserId:String,
    val duid:String,
    val mainUserId:String,
    val familyUserId:String,
    val name:String,
    val location:String,
    val lon:Double,
    val lat:Double,
    val regionRange:Int,
    val remindModel:Int,
)
