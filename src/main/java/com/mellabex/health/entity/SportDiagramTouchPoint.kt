package com.mellabex.health.entity

/**
 * 运动图表，触摸时数据
 */
data class SportDiagramTouchPoint(
    val value: String,
    val time: String
)
