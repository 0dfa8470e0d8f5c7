package com.mellabex.health.entity

/**
 * 足迹
 */
data class FootPrint(
    val uid:String,
    val date:String,//日期
    val valueList:List<FootPrintList> //该日期的足迹列表
)
