package com.mellabex.health.entity

import com.github.mikephil.charting.data.LineData

/**
 * 运动数据主页图表item数据类
 */
data class SportDiagram(
    val dataName: Int,
    val currentUnit: Int,
    var currentValue: String,
    var currentTime: String,
    var lineData: LineData?,
    val type: Int
)
